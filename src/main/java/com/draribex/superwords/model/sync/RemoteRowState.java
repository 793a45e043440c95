package com.draribex.superwords.model.sync;

public class RemoteRowState {
	public int state = 0;
	public long key = 0;
	
	public RemoteRowState(long remote_key, String state){
		this.key = remote_key;
		// Any other string, including null, leaves state at 0.
		if ("deleted".equals(state)){
			this.state = 3;
		}else if("changed".equals(state)){
			this.state = 1;
		}else if ("new".equals(state)){
			this.state = 2;
		}
	}
}
