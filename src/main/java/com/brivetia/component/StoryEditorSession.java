/*
 * Holds the state of one story being edited: its asset folder under the app's external files
 * directory, the video it is built on, and a name, description and last-save time in milliseconds.
 * Each story lives in its own subfolder holding story.properties and story.local.xml. The
 * properties file stores the fields under keys S01 to S06, by default as hex text produced by
 * PropStr. The constructors either start a new folder or load an existing folder's properties. The
 * listing methods scan every subfolder of the main directory for a properties file to rebuild
 * UIStory objects.
 */
package com.brivetia.component;

import android.content.Context;
import android.util.Log;

import com.brivetia.R;
import com.brivetia.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;


public class StoryEditorSession {
	private String videoPath;
	private String assetsPath;
	private String xmlPath;
	private String videoFileName;
	private String StoryName = "";
	private String StoryDescription = "";
	/**
	 * Decimal millisecond text; "0" stands for never saved.
	 */
	private String StoryLastSave = "0";
	private boolean EditAsNew = false;
	/**
	 * Directory, ending in a separator, that every story folder sits directly under.
	 */
	private String mainAssetsPath;
    Context context;
    /**
     * Chooses the stored format for every field; loading must use the same setting as saving or
     * the stored values will not parse.
     */
    private boolean do_encrypt = true;
    
	public StoryEditorSession(Context context){
		this.context = context;
		Calendar c = Calendar.getInstance();
		// Calendar.set with year through minute leaves seconds and milliseconds at the current
		// time's values, so the resulting folder name can differ between calls.
		c.set(2012, 0, 0, 0, 0);
        mainAssetsPath = context.getExternalFilesDir(null) + File.separator;
        assetsPath =context.getExternalFilesDir(null) + File.separator  + c.getTimeInMillis();
		videoPath = "";
		xmlPath = assetsPath + File.separator + "story.local.xml";
		videoFileName = "";
		StoryName = "";
		StoryDescription = "";
		StoryLastSave = "0";
		EditAsNew = false;
	}

	/**
	 * Loads story.properties from the given folder. If that fails, the returned UIStory holds
	 * empty strings, so the session starts with no name, video or description.
	 */
	public StoryEditorSession(Context context, String p_assets_path, boolean edit_as_new) {
        this.context = context;
        mainAssetsPath = context.getExternalFilesDir(null) + File.separator;
        assetsPath = p_assets_path;
        UIStory story = loadPropertiesForStory(assetsPath + File.separator + "story.properties");
        videoPath = story.getVideoPath();

        xmlPath = assetsPath + File.separator + "story.local.xml";
        videoFileName = story.getVideoFileName();
        StoryName = story.getStoryName();
        StoryDescription = story.getStoryDescription();
        StoryLastSave = story.getLastSaveDateTime();
        EditAsNew = edit_as_new;
    }

    public String getMainAssetsPath() {
        return mainAssetsPath;
    }

    /**
     * mkdirs returns false both when the folder already exists and on failure, so false alone does
     * not mean the folder is missing.
     */
    public boolean createAssetsPath() {
        return (new File(assetsPath).mkdirs());
    }

	public String getAssetsPath(){
		return assetsPath;
	}

    /**
     * Gives the story a fresh folder named by the current time in milliseconds. Call setNewXmlPath
     * afterwards, since xmlPath is derived from assetsPath and is not updated here.
     */
    public void setNewAssetsPath() {
        assetsPath = getMainAssetsPath() + Calendar.getInstance().getTimeInMillis();
    }
    public void setNewXmlPath() {
        xmlPath = assetsPath + File.separator + "story.local.xml";
    }

    public boolean getEditAsNew(){
        return EditAsNew;
    }

    public String getVideoPath(){
		return videoPath;
	}
    /**
     * Example: "/sdcard/Movies/trip.mp4" gives videoFileName "trip.mp4"; a path with no separator
     * is used whole, and a null path throws NullPointerException. The story name is derived from
     * the file name only while none has been set.
     */
    public void setVideoPath(String p_video_path) {
        videoPath = p_video_path;
        if (videoPath.contains(File.separator)) {
            videoFileName = videoPath.substring(videoPath.lastIndexOf(File.separator) + 1);
        } else {
            videoFileName = videoPath;
        }
        if ("".equals(StoryName)){
            StoryName = Util.removeExtension(videoFileName);
        }
    }

    public String getXmlPath() {
		return xmlPath;
	}

	public String getVideoFileName() {
		return videoFileName;
	}

	/**
	 * With no name set, falls back to the video file name passed through Util.removeExtension.
	 */
	public String getStoryName() {
		if ((StoryName != null) && !StoryName.isEmpty()){
			return StoryName;
		} else {
	        return Util.removeExtension(videoFileName);			
		}
	}
	public void setStoryName(String p_story_name) {
		this.StoryName = p_story_name;
	}

	public String getStoryDescription() {
		if ((StoryDescription != null) && (StoryDescription != "")){
			return StoryDescription;
		} else {
			return "";			
		}
	}
	public void setStoryDescription(String p_story_desc) {
		this.StoryDescription = p_story_desc;
	}
	public String getStoryLastSave() {
		return StoryLastSave;
	}
	public void setStoryLastSave(long millisec) {
		this.StoryLastSave = "" + millisec;
	}

	@Override
	public String toString() {
		return String.format("videoPath: %s, assetsPath: %s", getVideoPath(), getAssetsPath());
	}

	/**
	 * Makes sure the folder exists, then writes a UIStory built from this session's current values
	 * to story.properties inside it; the log line appears only when the folder was newly created.
	 */
	public void savePropertiesForThisStory() {
		if ( createAssetsPath() )
		{
			Log.v("AM","Created q for");
		}
        String file_name = getAssetsPath() + File.separator + "story.properties";
        UIStory copyOfStory = new UIStory(getStoryName(), getStoryDescription(), getVideoPath(), getAssetsPath(), getStoryLastSave());
        doActualSave(copyOfStory, file_name);
	}

    /**
     * Writes into the given story's own assets folder, which must already exist; unlike the
     * no-argument form, this one does not create it.
     */
    public void savePropertiesForThisStory(UIStory p_story) {
        String file_name = p_story.getAssetsPath() + File.separator + "story.properties";
        UIStory copyOfStory = new UIStory(p_story.getStoryName(), p_story.getStoryDescription(), p_story.getVideoPath(), p_story.getAssetsPath(), p_story.getLastSaveDateTime());
        doActualSave(copyOfStory, file_name);
    }

    /**
     * Any exception, including a failed file open, is printed and swallowed, so callers get no
     * signal that saving failed.
     */
    private void doActualSave(UIStory p_copy_of_story, String p_props_file) {
        Properties prop = new Properties();
        try {
            PropStr ps = new PropStr();

            // each encrypted value is stored as the hex parameter (32 chars) followed by the hex cipher text
            String encrypted = PropStr.bytesToHex(ps.ept(p_copy_of_story.getStoryName()));
            // The parameter is read right after each ept call and prefixed to that value's cipher
            // text; loadPropertiesForStory splits the two at character 32.
            if (do_encrypt) {prop.setProperty("S01", PropStr.bytesToHex(ps.getVParam()) + encrypted );}
            else { prop.setProperty("S01", p_copy_of_story.getStoryName());}
            encrypted = PropStr.bytesToHex(ps.ept(p_copy_of_story.getStoryDescription()));
            if (do_encrypt) {prop.setProperty("S02",PropStr.bytesToHex(ps.getVParam()) + encrypted);}
            else {prop.setProperty("S02",p_copy_of_story.getStoryDescription());}
            encrypted = PropStr.bytesToHex(ps.ept(p_copy_of_story.getVideoFileName()));
            if (do_encrypt) {prop.setProperty("S03",PropStr.bytesToHex(ps.getVParam()) + encrypted);}
            else {prop.setProperty("S03",p_copy_of_story.getVideoFileName());}
            encrypted = PropStr.bytesToHex(ps.ept(p_copy_of_story.getVideoPath()));
            if (do_encrypt) {prop.setProperty("S04",PropStr.bytesToHex(ps.getVParam()) + encrypted);}
            else {prop.setProperty("S04",p_copy_of_story.getVideoPath());}
            encrypted = PropStr.bytesToHex(ps.ept(p_copy_of_story.getAssetsPath()));
            if (do_encrypt) {prop.setProperty("S05",PropStr.bytesToHex(ps.getVParam()) + encrypted);}
            else {prop.setProperty("S05",p_copy_of_story.getAssetsPath());}
            encrypted = PropStr.bytesToHex(ps.ept(p_copy_of_story.getLastSaveDateTime()));
            if (do_encrypt) {prop.setProperty("S06",PropStr.bytesToHex(ps.getVParam()) + encrypted);}
            else {prop.setProperty("S06",p_copy_of_story.getLastSaveDateTime());}

            // FileOutputStream replaces any existing file, and the finally block closes it even if
            // store throws.
            FileOutputStream file_os = new FileOutputStream(p_props_file);
            try {
                // The header comment is a localized prefix plus this session's story name, which
                // for the UIStory overload can differ from the saved story's name.
                prop.store(file_os, context.getResources().getString(R.string.vidu_save_properties_for_this_story) + getStoryName());
            } finally {
                file_os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts from an all-empty story and fills it field by field. A missing key makes getProperty
     * return null and the following substring throw; the catch below keeps whatever fields were
     * set before that point.
     */
    public UIStory loadPropertiesForStory(String path) {
	    UIStory story = new UIStory("","","","","");

		try {
    		InputStream is = new BufferedInputStream(new FileInputStream(path));
    		Properties prop = new Properties();
    		try {
    			prop.load(is);
    		} finally {
    			is.close();
    		}

            PropStr ps = new PropStr();
            String decrypted;
            if (do_encrypt) {
                // Everything after the first 32 characters is the cipher text and the first 32 are
                // the parameter; the decrypted text is trimmed before use.
                decrypted = new String(ps.dpt(prop.getProperty("S01").substring(32), prop.getProperty("S01").substring(0,32)));
                story.setStoryName(decrypted.trim());
            }
            else { story.setStoryName(prop.getProperty("S01"));}

            if (do_encrypt) {
                decrypted = new String(ps.dpt(prop.getProperty("S02").substring(32), prop.getProperty("S02").substring(0,32)));
                story.setStoryDescription(decrypted.trim());
            }
            else { story.setStoryDescription(prop.getProperty("S02"));}

            if (do_encrypt) {
	            decrypted = new String(ps.dpt(prop.getProperty("S04").substring(32),prop.getProperty("S04").substring(0,32)));
                story.setVideoPath(decrypted.trim());
            }
            else { story.setVideoPath(prop.getProperty("S04"));}
            // S03 is not read: the file name is recomputed from the loaded path, and the thumbnail
            // is generated from that path.
            story.setVideoFileName();
            story.setVideoThumb();

            if (do_encrypt) {
                decrypted = new String(ps.dpt(prop.getProperty("S05").substring(32), prop.getProperty("S05").substring(0,32)));
                story.setAssetsPath(decrypted.trim());
            }
            else { story.setAssetsPath(prop.getProperty("S05"));}

            // A missing S06 loads as last save 0. A value that is not a decimal number throws in
            // parseLong and is caught below.
            if ( prop.getProperty("S06") == null )
            {
                story.setLastSaveDateTime(0);
            }
            else
            {
                if (do_encrypt) {
                    decrypted = new String(ps.dpt(prop.getProperty("S06").substring(32), prop.getProperty("S06").substring(0,32)));
                    story.setLastSaveDateTime(Long.parseLong(decrypted.trim()));
                }
                else { story.setLastSaveDateTime(Long.parseLong(prop.getProperty("S06")));}
            }
        } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
            e.printStackTrace();
        }

        return story;
	}

    /**
     * Returns on the first subfolder holding a story.properties file; a missing or unreadable main
     * folder, where listFiles gives null, returns false.
     */
    public boolean atLeastOneStory(){

        // get the main assets dir (externalFilesDir)
        File mainDir = new File(mainAssetsPath);
        File[] dir_files = mainDir.listFiles();
        if ((dir_files == null) || (dir_files.length == 0)){
            return  false;
        }
        for(File f : dir_files){
            if (f.isDirectory()){
                String properties_path = f.getPath() + File.separator +"story.properties";
                File properties_file = new File(properties_path);
                if (properties_file.exists()){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads every subfolder's properties file; one that fails part-way still contributes a story
     * holding the fields read so far.
     */
    public ArrayList<UIStory> createStoryList() {
        ArrayList<UIStory> stories = new ArrayList<UIStory>();
        // get the main assets dir (externalFilesDir)
        File mainDir = new File(mainAssetsPath);
        // listFiles() returns null if the directory does not exist; there are no stories then.
        if (!mainDir.isDirectory()) {
            return stories;
        }
        for(File f : mainDir.listFiles()){
            if (f.isDirectory()){
                String properties_path = f.getPath() + File.separator +"story.properties";
                File properties_file = new File(properties_path);
                if (properties_file.exists()){
                    UIStory story = loadPropertiesForStory(properties_file.getPath());
                    stories.add(story);
                }
            }
        }

        // newest first
        Collections.sort(stories, new Comparator<UIStory>() {
            public int compare(UIStory s1, UIStory s2) {

                // Orders by the last-save text, descending: "1700" sorts before "1600".
                return (s2.getLastSaveDateTime().compareToIgnoreCase(s1.getLastSaveDateTime()));
            }
        });
        return stories;
    }
}
