/*
 * Maps a remote key and a state word ("deleted", "changed" or "new") to a DServer row-state
 * constant, defaulting to not changed.
 */
package com.draribex.superwords.model.sync;

import com.draribex.superwords.DServer;

public class RemoteRowState {
	public int state = DServer.ROW_NOT_CHANGED;
	public long key = 0;
	
	public RemoteRowState(long remote_key, String state){
		this.key = remote_key;
		// Any other string, including null, leaves the state unchanged.
		if ("deleted".equals(state)){
			this.state = DServer.ROW_DELETED;
		}else if("changed".equals(state)){
			this.state = DServer.ROW_CHANGED;
		}else if ("new".equals(state)){
			this.state = DServer.ROW_ADDED;
		}
	}
}
