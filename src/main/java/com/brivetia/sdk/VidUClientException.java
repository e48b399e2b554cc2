package com.brivetia.sdk;

/**
 * A call the service answered with a status other than 200.
 */
public class VidUClientException extends Exception {

	private static final long serialVersionUID = 1L;

	private int statusCode;
	private String reasonPhrase;

	public VidUClientException(int statusCode, String reasonPhrase) {
		// The message holds the status and then the phrase, such as "401 Unauthorized".
		// getReasonPhrase gives the phrase alone.
		super(statusCode + " " + reasonPhrase);
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}
}
