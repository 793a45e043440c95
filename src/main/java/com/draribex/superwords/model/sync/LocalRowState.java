package com.draribex.superwords.model.sync;

import com.draribex.superwords.DServer;

public class LocalRowState {

	public long remote_key= 0;
	public long local_key= 0;
	public String[] data;
	public int state = DServer.ROW_NOT_CHANGED;
	
	public LocalRowState(long local_key, long remote_key,
			String stored_hash, String current_hash, String[] data) {

		// The current hash is checked first, so a row with both hashes null reads as deleted; equal
		// hashes leave it unchanged.
		if (current_hash == null){
			state = DServer.ROW_DELETED;
		}else if(stored_hash == null){
			state = DServer.ROW_ADDED;
		}else if(!stored_hash.equals(current_hash)){
			state = DServer.ROW_CHANGED;
		}
		
		this.remote_key = remote_key;
		this.local_key = local_key;
		this.data = data;
	}

}
