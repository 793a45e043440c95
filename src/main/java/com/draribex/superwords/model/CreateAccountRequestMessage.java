/*
 * Fields of an account creation request; each starts as null until set.
 */
package com.draribex.superwords.model;

public class CreateAccountRequestMessage {
	
	public String username = null;
	public String email = null;
	public String password = null;
	
	public String lang = null;
}
