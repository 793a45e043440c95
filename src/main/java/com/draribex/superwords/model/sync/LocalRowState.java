package com.draribex.superwords.model.sync;

public class LocalRowState {

	public long remote_key= 0;
	public long local_key= 0;
	public String[] data;
	public int state = 0;
	
	public LocalRowState(long local_key, long remote_key,
			String local_hash, String remote_hash, String[] data) {

		// Remote hash is checked first, so a row with both hashes null gets 3; equal hashes leave
		// 0.
		if (remote_hash == null){
			state = 3;
		}else if(local_hash == null){
			state = 2;
		}else if(!local_hash.equals(remote_hash)){
			state = 1;
		}
		
		this.remote_key = remote_key;
		this.local_key = local_key;
		this.data = data;
	}

}
