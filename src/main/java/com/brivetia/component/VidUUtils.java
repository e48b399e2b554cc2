/*
 * Gathers static helpers that the screens share. They keep no state of their own beyond what they
 * read and write in the default shared preferences, in files under the app's external files folder
 * and shared Movies folder, and in the static VidUActivity.animations list. setLoginInfo stores
 * the login in preferences, isAuthenticated and createVidUClient read the token back, and
 * promptLogout removes it. Each package lives in packages/NAME with a _package.json that the
 * populate method loads into the shared list. The service's JSON and icons are cached under cache/
 * and checked by their "updated" stamp. A story round-trips through story.local.xml, with
 * positions written as percent of the frame and read back through the callback interface.
 */
package com.brivetia.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.brivetia.MainPanel1;
import com.brivetia.R;
import com.brivetia.Util;
import com.brivetia.VidUActivity;
import com.brivetia.publish.AsyncVidUPublisher;
import com.brivetia.sdk.VidUClient;
import com.brivetia.textanimation.TextAnimationData;
import com.brivetia.textanimation.TextAnimationEffect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

/**
 * Static helpers shared by the screens: settings and login state, the package folders and the
 * service's icon cache, the story XML, and starting a publish.
 */
public class VidUUtils {

	/**
	 * The manifest that marks a folder under packages as a package; the populate method and
	 * packageExists both look for it.
	 */
	private static final String PACKAGE_JSON = "_package.json";
	/**
	 * The name of the cached service response inside each cache folder.
	 */
	private static final String CACHE_JSON = "_cache.json";

	/**
	 * Called by the XML loader for each item of story.local.xml, in the order setLocStart,
	 * setTMove (only for an item with a tmove), addAniParam.
	 */
	public interface LoadStoryXmlItemsCallbackFunctions {
		/**
		 * Gets the item's "tmove" attribute split on commas, as a flat run of x-percent,
		 * y-percent, tick triples; it is not called when the attribute is empty.
		 */
		void setTMove(AniParams ap, String[] tmoves);

		/**
		 * Gets the item's position as read, in percent of the frame rather than in pixels.
		 */
		void setLocStart(AniParams ap, float showx, float showy);

		/**
		 * Called last for each item, after its fields, position and moves are set.
		 */
		void addAniParam(AniParams ap);
	}

	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Logged in means only that a non-empty token is stored; the token is not checked with the
	 * service here.
	 */
	public static boolean isAuthenticated(Context context) {
		return !Util.IsNullOrEmpty(Util.getVidUAuth(context));
	}

	public static VidUClient createVidUClient(Context context) {
		// Reads the URL and token from settings at call time, so a client made before a login or
		// logout keeps the values from then.
		return new VidUClient(Util.getVidUServiceURL(context), Util.getVidUAuth(context));
	}

	public static void setLoginInfo(Context context, String auth_token, String email) {
		// commit writes synchronously, so a following isAuthenticated already sees the token.
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putString("vidu_auth_token", auth_token);
		editor.putString("vidu_email", email);
		editor.putBoolean("vidu_registered", true);
		editor.commit();
	}

	public static String getEmail(Context context) {
		// Gives "" when no one is logged in.
		return getPreferences(context).getString("vidu_email", "");
	}

	/**
	 * The account is named by its email.
	 */
	public static String getAccountName(Context context) {
		return getEmail(context);
	}

	/**
	 * Asks before logging out; yes forgets the token and email, keeps the registered flag so the
	 * login page shows next, and runs onLoggedOut when given.
	 */
	public static void promptLogout(final Context context, final Runnable onLoggedOut) {
		new AlertDialog.Builder(context)
				.setMessage(context.getResources().getString(R.string.vidu_dialog_logout_question))
				.setPositiveButton(context.getResources().getString(R.string.vidu_dialog_yes_text), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = getPreferences(context).edit();
						editor.remove("vidu_auth_token");
						editor.remove("vidu_email");
						editor.commit();
						Toast.makeText(context, context.getResources().getString(R.string.logged_out_message), Toast.LENGTH_SHORT).show();
						if (onLoggedOut != null)
							onLoggedOut.run();
					}
				})
				.setNegativeButton(context.getResources().getString(R.string.vidu_dialog_no_text), null).show();
	}

	/**
	 * Shows a message dialog on the UI thread, so it may be called from a worker thread.
	 */
	public static void alert(final Activity host, final String title, final String message) {
		// The dialog is built inside the posted Runnable because dialogs must be created on the UI
		// thread.
		host.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(host).setTitle(title).setMessage(message)
						.setPositiveButton(host.getResources().getString(R.string.vidu_dialog_ok_text), null).show();
			}
		});
	}

	public static ProgressDialog showProgressDialog(Context context, String title, String message) {
		// The final true makes the dialog indeterminate: it shows a spinner with no progress
		// value.
		return ProgressDialog.show(context, title, message, true);
	}

	private static File packagesFolder(Context context) {
		// Every package folder is a child of this folder; the populate method lists it and
		// packageExists looks inside it.
		return new File(context.getExternalFilesDir(null), "packages");
	}

	/**
	 * Fills VidUActivity.animations from every packages/NAME/_package.json and returns how many
	 * animations there are.
	 */
	public static int populateDownloadedAnimationsFromJSONFilesInsidePackagesFolders(Context context) {
		// Cleared first, so each call replaces the list rather than adding to it; with no packages
		// folder the list stays empty and 0 is returned.
		VidUActivity.animations.clear();
		File[] folders = packagesFolder(context).listFiles();
		if (folders == null)
			return 0;
		for (File folder : folders) {
			// The try wraps each folder on its own, so a bad package skips only the rest of that
			// package. Animations of it read before the failing entry stay in the list, and plain
			// files in packages are skipped as well.
			try {
				JSONObject pkg = new JSONObject(readText(new File(folder, PACKAGE_JSON)));
				JSONArray anis = pkg.getJSONArray("animations");
				for (int i = 0; i < anis.length(); i++) {
					JSONObject a = anis.getJSONObject(i);
					Animation ani = new Animation();
					ani.setAniName(a.getString("aniName"));
					ani.setAniFileName(a.getString("aniFileName"));
					ani.setAniIcoFileName(a.getString("aniIcoFileName"));
					ani.setAniType(a.getString("aniType"));
					ani.setNumFrames(a.getInt("numFrames"));
					ani.setPercentWidth(a.getInt("percentWidth"));
					ani.setPercentHeight(a.getInt("percentHeight"));
					ani.setFrameRate(a.getInt("frameRate"));
					ani.setTimeOut(a.getInt("timeOut"));
					// aniKeywords is the one optional field and reads "" when absent; any other
					// missing field throws and ends this package.
					ani.setAniKeywords(a.optString("aniKeywords"));
					// The folder name is the package id; its display name comes from the
					// manifest's "name".
					ani.setAniPackage(folder.getName());
					ani.setAniPackageFriendlyName(pkg.getString("name"));
					VidUActivity.animations.add(ani);
				}
			} catch (Exception e) {
				// a folder without a readable _package.json is not a package
			}
		}
		return VidUActivity.animations.size();
	}

	/**
	 * "my_package" reads "My Package"; the Get More row's "ZZZ" has no name.
	 */
	public static String GetFriendlyPackageName(String package_name) {
		// The "ZZZ" check comes first, so that row never gets a name built from its letters.
		if ("ZZZ".equals(package_name))
			return "";
		StringBuilder sb = new StringBuilder();
		// Empty words are skipped, so "my__package" and "_my_package" also give "My Package"; only
		// the first letter of each word changes, so "my_PKG" gives "My PKG".
		for (String word : package_name.split("_")) {
			if (word.length() > 0)
				sb.append(sb.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		return sb.toString();
	}

	public static boolean packageExists(String package_name, Context context) {
		// Only a folder holding a _package.json counts as a package; an empty or half-deleted
		// folder does not.
		return new File(new File(packagesFolder(context), package_name), PACKAGE_JSON).exists();
	}

	public static boolean deletePackage(StoryEditorSession session, String package_name) {
		// getMainAssetsPath() is joined straight to "packages", so it has to end in a separator.
		return deleteDirRecursive(new File(session.getMainAssetsPath() + "packages" + File.separator + package_name));
	}

	public static boolean deleteDirRecursive(File dir) {
		// For a plain file listFiles gives null, so the file itself is just deleted.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children)
				deleteDirRecursive(child);
		}
		// Children go first because a folder that is not empty can't be deleted. The result is for
		// the top folder alone, and it is false when any child remained.
		return dir.delete();
	}

	/**
	 * The service's JSON and icons are cached in cache/gallery for the gallery, and in
	 * cache/NAME for one package.
	 */
	private static File cacheFolder(String package_name, boolean is_gallery, Context context) {
		// For example the gallery uses cache/gallery, and package "abc" uses cache/abc, in the
		// external files folder.
		return new File(new File(context.getExternalFilesDir(null), "cache"), is_gallery ? "gallery" : package_name);
	}

	public static boolean cacheJSONExists(String package_name, boolean is_gallery, Context context) {
		return new File(cacheFolder(package_name, is_gallery, context), CACHE_JSON).exists();
	}

	public static void writeJSONToCache(String package_name, boolean is_gallery, Context context, JSONObject jso) throws IOException {
		File folder = cacheFolder(package_name, is_gallery, context);
		// mkdirs creates cache/ as well when needed; an existing _cache.json is overwritten whole.
		folder.mkdirs();
		FileOutputStream fos = new FileOutputStream(new File(folder, CACHE_JSON));
		fos.write(jso.toString().getBytes("UTF-8"));
		fos.close();
	}

	private static File cachedIcon(String package_name, boolean is_gallery, String icon_name, Context context) {
		// Gallery icons are one per package and named NAME.png, so icon_name is ignored there; a
		// package's own icons keep their icon_name.
		return new File(cacheFolder(package_name, is_gallery, context), is_gallery ? package_name + ".png" : icon_name);
	}

	public static void saveBitmapToPNG(Bitmap bm, Context context, String package_name, boolean is_gallery, String icon_name) throws IOException {
		File icon = cachedIcon(package_name, is_gallery, icon_name, context);
		icon.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(icon);
		// PNG is lossless, so the quality value 100 is ignored by the compressor.
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
	}

	/**
	 * The cached icon's path while the cached JSON has the same "updated" as the service gives
	 * now (for the gallery, that package's entry), else null.
	 */
	public static String returnIconPathIfCurrent(String package_name, Context context, String updated, boolean is_gallery, String icon_name) {
		try {
			// A missing file, bad JSON or missing key is caught below and gives null, so the
			// caller fetches the icon again.
			JSONObject cached = new JSONObject(readText(new File(cacheFolder(package_name, is_gallery, context), CACHE_JSON)));
			String cached_updated = null;
			if (is_gallery) {
				JSONArray packages = cached.getJSONArray("packages");
				// If the package appears more than once the last entry wins. If it is absent,
				// cached_updated stays null and the equals below fails.
				for (int i = 0; i < packages.length(); i++) {
					if (packages.getJSONObject(i).getString("packageName").equals(package_name))
						cached_updated = packages.getJSONObject(i).getString("updated");
				}
			} else {
				cached_updated = cached.getString("updated");
			}
			File icon = cachedIcon(package_name, is_gallery, icon_name, context);
			// The stamp has to match and the icon file has to exist; a current JSON with a deleted
			// icon still gives null.
			if (updated.equals(cached_updated) && icon.exists())
				return icon.getPath();
		} catch (Exception e) {
			// no usable cache
		}
		return null;
	}

	private static String readText(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		// Sizes the buffer from the file's length and reads until it is full, then decodes the
		// whole file as UTF-8.
		byte[] data = new byte[(int) file.length()];
		int read = 0;
		while (read < data.length)
			read += fis.read(data, read, data.length - read);
		fis.close();
		return new String(data, "UTF-8");
	}

	/**
	 * A video is valid when its length in whole seconds is within the quota; one whose length
	 * can't be read is not.
	 */
	public static boolean isVideoLengthValid(String video_path, int quota_seconds) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(video_path);
			// A file without a duration makes extractMetadata give null, and parseLong then
			// throws, which the catch turns into false.
			long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			// Integer division truncates, so with a quota of 60, 60999 ms gives 60 and is valid,
			// while 61000 ms gives 61 and is not.
			return duration / 1000 <= quota_seconds;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				// release is in finally so the retriever is freed on both paths; its own failure
				// is ignored.
				retriever.release();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The shared Movies/VidU folder, where recorded and published videos go.
	 */
	private static File moviesFolder() {
		// This is the public Movies folder, so these videos stay when the app is removed.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VidU");
	}

	/**
	 * A new file in the shared Movies/VidU folder for the camera to record into.
	 */
	public static Uri getOutputMediaFile() {
		File folder = moviesFolder();
		// Returns null when the folder can't be made, so callers have to check before handing the
		// Uri to the camera.
		if (!folder.isDirectory() && !folder.mkdirs())
			return null;
		// The name carries the current time in milliseconds, so two recordings in the same
		// millisecond would share a file.
		return Uri.fromFile(new File(folder, "VID_" + System.currentTimeMillis() + ".mp4"));
	}

	/**
	 * Writes story.local.xml with every item of the editor, in percent of the frame, after
	 * storing name, description and save time in the session and writing story.properties.
	 * With new_folder the story is first given a folder of its own.
	 */
	public static void saveXMLforStory(String title, String description, StoryEditorSession session, Context context,
			boolean write_properties, Vector<AniParams> params, Vector<AnimatedSprite> sprites, boolean new_folder) {
		if (new_folder) {
			// The new paths are set before anything is written, so properties and XML both go to
			// the new folder.
			session.setNewAssetsPath();
			session.setNewXmlPath();
		}
		session.setStoryName(title);
		session.setStoryDescription(description);
		// The save time is stored in milliseconds since the epoch.
		session.setStoryLastSave(Calendar.getInstance().getTimeInMillis());
		// The folder has to exist before story.properties and story.local.xml can be written into
		// it.
		session.createAssetsPath();
		if (write_properties)
			session.savePropertiesForThisStory();
		// Positions are stored as percent of this frame size, so a story saved on one screen size
		// places its items at the same relative spots on another.
		int w = MainPanel1.vidWidth, h = MainPanel1.vidHeight;
		try {
			FileOutputStream fos = new FileOutputStream(session.getXmlPath());
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(fos, "UTF-8");
			xml.startDocument("UTF-8", true);
			xml.startTag(null, "story");
			for (int i = 0; i < params.size(); i++) {
				AniParams ap = params.get(i);
				xml.startTag(null, "item");
				xml.attribute(null, "type", ap.getAniType());
				xml.attribute(null, "package", ap.getAniPackage());
				xml.attribute(null, "file", ap.getAniFileName());
				xml.attribute(null, "icon", ap.getAniIcoFileName());
				xml.attribute(null, "name", ap.getAniName());
				xml.attribute(null, "frames", "" + ap.getNumFrames());
				xml.attribute(null, "framerate", "" + ap.getFrameRate());
				xml.attribute(null, "timeout", "" + ap.getTimeOut());
				xml.attribute(null, "keywords", ap.getAniKeywords());
				xml.attribute(null, "width", "" + ap.getPercentWidth());
				xml.attribute(null, "height", "" + ap.getPercentHeight());
				xml.attribute(null, "show", "" + ap.showTime);
				xml.attribute(null, "away", "" + ap.awayTime);
				xml.attribute(null, "x", "" + ap.getShowXInPercent(ap.getShowX(), w));
				xml.attribute(null, "y", "" + ap.getShowYInPercent(ap.getShowY(), h));
				xml.attribute(null, "flung", "" + ap.getFlung());
				// Flip flags come from the sprite at the same index, so params and sprites are
				// expected to be parallel; an index past the sprites' end writes false.
				xml.attribute(null, "fv", "" + (i < sprites.size() && sprites.get(i).getFlippedVertically()));
				xml.attribute(null, "fh", "" + (i < sprites.size() && sprites.get(i).getFlippedHorizontally()));
				// A null text is written as "", because the serializer needs a value for every
				// attribute.
				xml.attribute(null, "text", ap.getText() == null ? "" : ap.getText());
				xml.attribute(null, "tad", ap.getTextAnimationDataString());
				StringBuilder tmove = new StringBuilder();
				// An end time of -1 means the item has no moves, and the attribute is then written
				// empty. For example, two points give "x1,y1,t1,x2,y2,t2", with x and y in percent
				// and t the tick time unchanged.
				if (ap.getEndTMoveTime() != -1) {
					for (AniParams.tmovePoint p : ap.tmovePoints) {
						tmove.append(tmove.length() > 0 ? "," : "").append(ap.getTMoveXInPercent(p.tmovePosX, w)).append(",")
								.append(ap.getTMoveYInPercent(p.tmovePosY, h)).append(",").append(p.tmoveTickTime);
					}
				}
				xml.attribute(null, "tmove", tmove.toString());
				xml.endTag(null, "item");
			}
			xml.endTag(null, "story");
			xml.endDocument();
			fos.close();
		} catch (IOException e) {
			// Only the XML write is caught here; by then the session already holds the new name
			// and save time, and story.properties may already be written.
			Toast.makeText(context, context.getResources().getString(R.string.vidu_save_error), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reads story.local.xml back into AniParams, one callback round per item. A missing file
	 * gives no items.
	 */
	public static void loadStoryXMLItems(String xml_path, LoadStoryXmlItemsCallbackFunctions callbacks) {
		try {
			InputStream is = new FileInputStream(xml_path);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
				// Every event except the start of an item tag is skipped, so the outer story tag
				// and end tags are ignored.
				if (ev != XmlPullParser.START_TAG || !"item".equals(parser.getName()))
					continue;
				AniParams ap = new AniParams();
				ap.setAniType(parser.getAttributeValue(null, "type"));
				ap.setAniPackage(parser.getAttributeValue(null, "package"));
				ap.setAniFileName(parser.getAttributeValue(null, "file"));
				ap.setAniIcoFileName(parser.getAttributeValue(null, "icon"));
				ap.setAniName(parser.getAttributeValue(null, "name"));
				// A missing or non-numeric attribute throws here and ends the whole read; items
				// already handed to the callbacks stay delivered.
				ap.setNumFrames(Integer.parseInt(parser.getAttributeValue(null, "frames")));
				ap.setFrameRate(Integer.parseInt(parser.getAttributeValue(null, "framerate")));
				ap.setTimeOut(Integer.parseInt(parser.getAttributeValue(null, "timeout")));
				ap.setAniKeywords(parser.getAttributeValue(null, "keywords"));
				ap.setPercentWidth(Integer.parseInt(parser.getAttributeValue(null, "width")));
				ap.setPercentHeight(Integer.parseInt(parser.getAttributeValue(null, "height")));
				ap.setShowTime(Long.parseLong(parser.getAttributeValue(null, "show")));
				ap.setAwayTime(Long.parseLong(parser.getAttributeValue(null, "away")));
				ap.setFlung(Boolean.parseBoolean(parser.getAttributeValue(null, "flung")));
				ap.isFlippedVertically = Boolean.parseBoolean(parser.getAttributeValue(null, "fv"));
				ap.isFlippedHorizontally = Boolean.parseBoolean(parser.getAttributeValue(null, "fh"));
				String tad = parser.getAttributeValue(null, "tad");
				if (!Util.IsNullOrEmpty(tad)) {
					// "tad" holds seven comma-separated fields: fields 0 to 2 are integers, 3 to 5
					// booleans, and 6 an effect name. They are passed on in the order 4, 3, 5, 0,
					// 1, 2, 6.
					String[] t = tad.split(",");
					ap.setTextAnimationData(new TextAnimationData(parser.getAttributeValue(null, "text"), Boolean.parseBoolean(t[4]),
							Boolean.parseBoolean(t[3]), Boolean.parseBoolean(t[5]), Integer.parseInt(t[0]), Integer.parseInt(t[1]),
							Integer.parseInt(t[2]), TextAnimationEffect.valueOf(t[6])));
				}
				// The text is set whether or not it has text animation data.
				ap.setText(parser.getAttributeValue(null, "text"));
				float x = Float.parseFloat(parser.getAttributeValue(null, "x"));
				float y = Float.parseFloat(parser.getAttributeValue(null, "y"));
				// The percent values are stored on the item and also handed to setLocStart, which
				// receives them before any moves are set.
				ap.setShowXP(x);
				ap.setShowYP(y);
				callbacks.setLocStart(ap, x, y);
				String tmove = parser.getAttributeValue(null, "tmove");
				// The split array has a length that is a multiple of three when the attribute was
				// written by saveXMLforStory.
				if (!Util.IsNullOrEmpty(tmove))
					callbacks.setTMove(ap, tmove.split(","));
				callbacks.addAniParam(ap);
			}
			is.close();
		} catch (Exception e) {
			// A missing file also ends up here, as FileNotFoundException, so no items are
			// delivered and only a verbose log line remains.
			android.util.Log.v("SC", "Story XML not read: " + e);
		}
	}

	/**
	 * Opens a saved story in the editor, or a copy of it with edit_as_new.
	 */
	public static void editStory(Activity activity, UIStory story, boolean edit_as_new) {
		Intent i = new Intent(activity, VidUActivity.class);
		// The flags go as ints 0 or 1, not booleans, so the editor reads them as ints.
		i.putExtra("newstory", 0);
		i.putExtra("assetspath", story.getAssetsPath());
		i.putExtra("playeronly", 0);
		i.putExtra("edit_as_new", edit_as_new ? 1 : 0);
		activity.startActivity(i);
	}

	public static boolean publishStory(Context context, StoryEditorSession session, boolean vidu_no_watermark) {
		// Loads the story's own story.properties into a UIStory and hands that on to the overload
		// below.
		return publishStory(context, session.loadPropertiesForStory(session.getAssetsPath() + File.separator + "story.properties"), vidu_no_watermark);
	}

	/**
	 * Starts rendering the story into Movies/VidU, one publish at a time.
	 */
	public static boolean publishStory(Context context, UIStory story, boolean vidu_no_watermark) {
		// The flag is static on the publisher, so only one publish runs in the whole app; a second
		// request shows a toast and returns false.
		if (AsyncVidUPublisher.publishInProgress) {
			Toast.makeText(context, context.getResources().getString(R.string.publish_in_progress), Toast.LENGTH_LONG).show();
			return false;
		}
		File folder = moviesFolder();
		folder.mkdirs();
		// Named by the current time in milliseconds.
		File destination = new File(folder, "VidU_" + System.currentTimeMillis() + ".mp4");
		// The application context keeps the background task from holding the calling activity,
		// which may close first.
		new AsyncVidUPublisher(context.getApplicationContext(), story, destination, vidu_no_watermark).execute();
		return true;
	}

	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int n;
		// Copies in 4096-byte chunks until read gives -1; neither stream is closed here, so the
		// caller owns both.
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
	}

	public static String getMimeType(String path) {
		// Gives null when the extension has no known type, or when the path has none.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
	}
}
