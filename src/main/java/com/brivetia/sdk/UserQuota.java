/*
 * Holds the account's maximum story length, read from the quota reply.
 */
package com.brivetia.sdk;

public class UserQuota {

	private int maxStoryLength;

	public UserQuota(int maxStoryLength) {
		this.maxStoryLength = maxStoryLength;
	}

	public int getMaxStoryLength() {
		return maxStoryLength;
	}
}
