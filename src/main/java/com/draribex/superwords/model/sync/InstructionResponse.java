/*
 * Remote key and row data attached to an Instruction as its response.
 */
package com.draribex.superwords.model.sync;

public class InstructionResponse {
	public long remote_key= 0;
	public String[] data=null;
}
