package com.brivetia;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

import com.brivetia.component.VidUUtils;

/**
 * Static helpers over the shared preferences from VidUUtils, plus filename parsing.
 */
public class Util {

	public static void Log(String text) {

		// Logging is switched off by this local flag, so calls to Log write nothing.
		boolean do_log = false;
		if (do_log)
			android.util.Log.v("SC", text);

	}

    public static boolean checkEmailFormat(String pe){
        return Patterns.EMAIL_ADDRESS.matcher(pe).matches();
    }

	public static String getVidUServiceURL(Context cntxt) {
	    return VidUUtils.getPreferences(cntxt).getString("vidu_service_url", "http://service.example");
	}

	public static String getVidUAuth(Context cntxt) {
	    return VidUUtils.getPreferences(cntxt).getString("vidu_auth_token", "");
	}

	public static boolean getVidURegistered(Context cntxt) {
	    return VidUUtils.getPreferences(cntxt).getBoolean("vidu_registered", false);
	}

	public static int getUserQuota(Context cntxt) {
	    // 18 is the default quota when none has been stored yet, matching the fallbacks in Splash.
	    return VidUUtils.getPreferences(cntxt).getInt("vidu_q", 18);
	}
	
	public static void setUserQuota(Context context, int user_quota) {
	    SharedPreferences settings = VidUUtils.getPreferences(context);
	    SharedPreferences.Editor editor = settings.edit();

	    editor.putInt("vidu_q", user_quota);
	    // commit writes synchronously, so a value read right after this call sees the new quota.
	    editor.commit();
	}
	
	public static boolean IsNullOrEmpty(String value) {
		if ((value == null) || (value.length() == 0)) {
			return true;
		}
		return false;
	}

	public static boolean getTipBoolean(Context cntxt, String what_tip) {
	    // Defaults to true, so any tip that was never set is shown.
	    return com.brivetia.component.VidUUtils.getPreferences(cntxt)
	    		.getBoolean(what_tip, true);

	}
	
	public static void setTipBoolean(Context cntxt, String what_tip, boolean action) {

		SharedPreferences tips = com.brivetia.component.VidUUtils.getPreferences(cntxt);
	    SharedPreferences.Editor editor = tips.edit();

	    editor.putBoolean(what_tip, action);
	    editor.commit();
	    
	}
	
    /**
     * The Unix Separator character.
     */
    private static final char DIRECTORY_SEPARATOR = '/';
    /**
     * The extension separator character.
     */
    private static final char EXTENSION_SEPARATOR = '.';

    /**
     * Removes the extension from a filename.
     * <p>
     * This method returns the part of the filename before the last dot.
     * There must be no '/' after the dot.
     * <pre>
     * foo.txt      --> foo
     * a/b/c.jpg    --> a/b/c
     * a/b/c        --> a/b/c
     * a.b/c        --> a.b/c
     * </pre>
     *
     * @param filename  the filename to query, null returns null
     * @return the filename minus the extension
     */
    public static String removeExtension(String filename) {
        if (filename == null) {
            return null;
        }
        int index = indexOfExtension(filename);
        if (index == -1) {
            return filename;
        } else {
            return filename.substring(0, index);
        }
    }

    /**
     * Returns the extension of a filename, including the leading dot.
     * <p>
     * There must be no '/' after the dot.
     * <pre>
     * foo.txt      --> ".txt"
     * a/b/c.jpg    --> ".jpg"
     * a/b/c        --> "a/b/c"
     * a.b/c        --> "a.b/c"
     * </pre>
     *
     * @param filename the filename to retrieve the extension of.
     * @return the extension of the file, the filename itself if none exists, or {@code null}
     * if the filename is {@code null}.
     */
    public static String getExtension(String filename) {
        if (filename == null) {
            return null;
        }
        int index = indexOfExtension(filename);
        if (index == -1) {
            return filename;
        } else {
            return filename.substring(index);
        }
    }

    /**
     * Returns the index of the extension separator character.
     * <p>
     * This method returns the index of the last dot.
     * There must be no directory separator after the dot.
     *
     * @param filename  the filename to find the last path separator in, null returns -1
     * @return the index of the last extension separator character, or -1 if there is no such character
     */
    public static int indexOfExtension(String filename) {

        if (filename == null) {
            return -1;
        }
        // A dot before the last slash belongs to a directory name, so for "a.b/c" the dot at 1 is
        // before the slash at 3 and -1 is returned. A name with no dot and no slash gives -1 vs
        // -1, which also returns -1.
        int extensionPos = filename.lastIndexOf(EXTENSION_SEPARATOR);
        int lastDirSeparator = filename.lastIndexOf(DIRECTORY_SEPARATOR);
        return lastDirSeparator > extensionPos ? -1 : extensionPos;
    }
}
