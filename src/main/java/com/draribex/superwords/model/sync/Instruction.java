/*
 * Holds one sync step: local and remote keys, row data and the response.
 */
package com.draribex.superwords.model.sync;

public class Instruction {
	public long local_key;
	public long remote_key;
	public String[] data=null;
	public InstructionResponse response;
	public int type;
	public boolean restore_deleted;
	
}
