package com.draribex.superwords.model;

/**
 * Email (or user name) and password typed on the sign-in screen.
 */
public class LoginCredentials {
	private final String email;
	private final String password;

	public LoginCredentials(String email, String password) {
		this.email = email;
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}
}
