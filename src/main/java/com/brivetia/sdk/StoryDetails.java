/*
 * Holds one story as the service reports it. VidUClient builds each instance from a JSON object,
 * parsing the created timestamp first. It returns instances from story lookups, updates, commits
 * and listings. There are no setters, but getCreated returns the same Date object the constructor
 * was given.
 */
package com.brivetia.sdk;

import java.util.Date;

public class StoryDetails {

	private String storyToken;
	private String name;
	private String description;
	private String storyUrl;
	private String thumbnailUrl;
	private String mediaUrl;
	private int status;
	private java.util.Date created;

	public StoryDetails(String storyToken, String name, String description, String storyUrl, String thumbnailUrl,
			String mediaUrl, int status, Date created) {
		this.storyToken = storyToken;
		this.name = name;
		this.description = description;
		this.storyUrl = storyUrl;
		this.thumbnailUrl = thumbnailUrl;
		this.mediaUrl = mediaUrl;
		this.status = status;
		this.created = created;
	}

	public String getStoryToken() {
		return storyToken;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getStoryUrl() {
		return storyUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public int getStatus() {
		return status;
	}

	public java.util.Date getCreated() {
		return created;
	}

	/**
	 * The status field holds one of these codes; READY is 100 rather than 4, so compare against
	 * the constants instead of assuming a contiguous range.
	 */
	public static final int STATUS_CREATED = 0;
	public static final int STATUS_COMMITTED = 1;
	public static final int STATUS_IN_PROGRESS = 2;
	public static final int STATUS_ERROR = 3;
	public static final int STATUS_READY = 100;

}
