/*
 * Carries a sign-in outcome, defaulting to failure, no device token and error code 0.
 */
package com.draribex.superwords.model;

public class SignInResultMessage {
	public boolean success;
	public String email;
	public String device_token;
	public int error_code;

	public SignInResultMessage(){
		this.success = false;
		this.device_token = null;
		this.error_code = 0;
	}
}
