/*
 * Holds one saved story: name, description, video path, asset folder and last-save time as decimal
 * millisecond text, plus a file name and thumbnail derived from the video path. The constructor
 * derives both at creation. After changing the path through setVideoPath, callers must call
 * setVideoFileName and setVideoThumb themselves to keep them in step.
 */
package com.brivetia.component;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.Serializable;

public class UIStory implements Serializable {
	
	private static final long serialVersionUID = 1L;

    private String lastSaveDateTime  = "";
    private String story_name;
    private String story_description;
    private String videoPath;
    private Bitmap videoThumb;
    private String videoFileName;
    private String assetsPath;
    private boolean shareOnFaceBook;
    private int id;

    /**
     * videoPath must be assigned before setVideoFileName runs, and a null path throws
     * NullPointerException there; the thumbnail is decoded on the calling thread during
     * construction.
     */
    public UIStory(String name, String description, String videoPath, String assetsPath, String lastSave) {
        this.story_name = name;
        this.story_description = description;
        this.videoPath = videoPath;
        setVideoFileName();
        this.assetsPath = assetsPath;
        this.lastSaveDateTime = lastSave;
        setVideoThumb();
    }
    
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	public String getStoryName() {
        return story_name;
    }

    public void setStoryName(String p_name) {
        story_name = p_name;
    }

    public String getStoryDescription() {
        return story_description;
    }

    public void setStoryDescription(String p_desc) {
        story_description = p_desc;
    }

    public String getVideoPath() {
        return videoPath;
    }
    public void setVideoPath(String p_vid_path) {
        videoPath = p_vid_path;
    }

    public Bitmap getVideoThumb() {
        return videoThumb;
    }

    /**
     * Decoding errors, including running out of memory, are logged and leave the previous
     * thumbnail in place, which for a new object is null.
     */
    public void setVideoThumb() {
        try {
            videoThumb = ThumbnailUtils.createVideoThumbnail(getVideoPath(),
                    MediaStore.Images.Thumbnails.MINI_KIND);
        } catch (OutOfMemoryError e ) {
            Log.v("SC", "Error getting thumbnail VM ran out of memory");
        } catch (Exception e) {
            Log.v("SC", "Error getting thumbnail general error");
        }
    }

    public String getVideoFileName() {
        return videoFileName;
    }

    /**
     * Example: "/a/b/clip.mp4" gives "clip.mp4"; a path without a separator is used as is.
     */
    public void setVideoFileName() {
        if (videoPath.contains(File.separator)) {
            videoFileName = videoPath.substring(videoPath.lastIndexOf(File.separator) + 1);
        } else {
            videoFileName = videoPath;
        }
    }

    public String getAssetsPath() {
        return assetsPath;
    }

    public void setAssetsPath(String p_assets_path) {
        assetsPath = p_assets_path;
    }
    public boolean isShareOnFaceBook() {
		return shareOnFaceBook;
	}

	public String getLastSaveDateTime() {
	    return lastSaveDateTime;
	}
	/**
	 * Stored as decimal text, so 42 becomes "42"; ordering elsewhere compares these strings.
	 */
	public void setLastSaveDateTime(long millisec) {
	    this.lastSaveDateTime = "" + millisec;
	}

    @Override
    public String toString() {
        return String.format("id: %s, vide: %s, lastSavedTime: %s", getId(), getVideoFileName(), getLastSaveDateTime());
    }

    /**
     * Recursively removes the whole assets folder, including story.properties, so the story drops
     * out of later listings.
     */
    public void delete() {
        VidUUtils.deleteDirRecursive(new File(getAssetsPath() + File.separator));
    }
}
