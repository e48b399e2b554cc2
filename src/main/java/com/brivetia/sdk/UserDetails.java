/*
 * Holds the four account fields the account endpoint returns; only the email can be read back.
 */
package com.brivetia.sdk;

/**
 * Account details returned by the account endpoint.
 */
public class UserDetails {

	private String firstName;
	private String lastName;
	private String email;
	private String username;

	public UserDetails(String firstName, String lastName, String email, String username) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.username = username;
	}

	public String getEmail() {
		return email;
	}
}
