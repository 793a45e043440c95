/*
 * Outcome of account creation: success flag, email, device token, and an error code that defaults
 * to 0.
 */
package com.draribex.superwords.model;

public class CreateAccountResponseMessage {
	public boolean success = false;
	public String email = null;
	public String device_token = null;
	public int error_code = 0; 
}
