/*
 * Base for the editor tests: each test begins with a new VidUActivity opened with the newstory
 * extra. Before the activity is built, tips are switched off, default.zip is unzipped into
 * packages/default, and one fake content provider is registered under two authorities. Helpers
 * then drive the editor as a user would. video() makes an empty file and registers a duration for
 * it, pick() and load() pass it through onActivityResult, and draw() renders one panel frame and
 * drains the main looper. Later steps read static fields such as MainPanel1.sprites and params, so
 * helpers must run in story order, with load before any animation is added.
 */
package com.brivetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.view.View;
import android.widget.TextView;

import com.brivetia.component.AniParams;
import com.brivetia.component.Unzip;
import com.brivetia.component.VidUUtils;
import com.brivetia.textanimation.CustomAnimationDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The editor as a user meets it: a new story opened from the main menu, with the device's gallery,
 * media metadata and player played by Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public abstract class EditorRun {

	/** The device's gallery: one video row for each picked Uri, its path in the DATA column. */
	public static class Gallery extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
			cursor.addRow(new Object[] { uri.getQueryParameter("path") });
			return cursor;
		}

		/** The media scanner's answer for a file the camera is to record into. */
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			// Builds a Uri of the same shape that query() decodes, so a later query on the
			// returned Uri gives arg back as the path.
			android.os.Bundle scanned = new android.os.Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media.test/video/2?path=" + Uri.encode(arg)));
			return scanned;
		}

		/**
		 * Every Uri is reported as an mp4 video, whatever it names.
		 */
		public String getType(Uri uri) {
			return "video/mp4";
		}

		/**
		 * Writes are not supported: insert returns null, and delete and update report zero rows.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static Application app;
	ActivityController<VidUActivity> controller;
	VidUActivity editor;
	/**
	 * The first child of main_layout. The tests pass it to shadowOf as a ShadowVideoView, so it is
	 * a VideoView subclass whose player state Robolectric keeps.
	 */
	MainPanel1 panel;

	/** A video file of the given length, as the device's media metadata reports it. */
	static File video(String name, int lengthMs) throws Exception {
		File f = new File(app.getExternalFilesDir(null), name);
		new FileOutputStream(f).close();
		// The file holds no data; its length comes only from the duration string, in milliseconds,
		// registered for its path with the shadow retriever.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(f.getPath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + lengthMs);
		return f;
	}

	static void quietTips() {
		// Turns off every tip named in tips_show_names so that no tip dialog appears and becomes
		// the latest dialog that longPress and the tests pick up.
		for (String name : TipsDialog.tips_show_names)
			Util.setTipBoolean(app, name, false);
	}

	@Before
	public void openNewStory() throws Exception {
		app = RuntimeEnvironment.getApplication();
		quietTips();
		new Unzip("default.zip", app.getExternalFilesDir(null) + "/packages/default/", true, app).unzip();
		// The same provider class is registered under both media.test, which the Uris built by
		// pick() and call() use, and media.
		Robolectric.setupContentProvider(Gallery.class, "media.test");
		Robolectric.setupContentProvider(Gallery.class, "media");
		// setup() takes the activity through create, start and resume before any helper touches
		// its views.
		controller = Robolectric.buildActivity(VidUActivity.class, new Intent(app, VidUActivity.class).putExtra("newstory", 1)).setup();
		editor = controller.get();
		panel = (MainPanel1) ((ViewGroup) editor.findViewById(R.id.main_layout)).getChildAt(0);
		idle();
	}

	@After
	public void closeEditor() {
		controller.pause().stop().destroy();
	}

	static void idle() {
		// Robolectric's main looper is paused, so posted UI work such as dialogs, toasts and state
		// changes runs only when this drains the queue.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void draw() {
		// Drawing into a bitmap the size of the panel runs one frame of the panel's own drawing
		// code; the tests rely on that frame to move sprites and drop dead ones.
		panel.draw(new Canvas(Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888)));
		idle();
	}

	void pick(File video) {
		// The file path travels as the path query parameter, which Gallery.query returns in the
		// _data column.
		Intent data = new Intent().setData(Uri.parse("content://media.test/video/1?path=" + Uri.encode(video.getPath())));
		editor.onActivityResult(1, Activity.RESULT_OK, data);
		idle();
	}

	/** Picks the video, lets the panel load it and the player report it prepared, then pauses. */
	void load(File video) {
		pick(video);
		draw();
		// The shadow player never prepares on its own, so its prepared listener is called by hand.
		// The play/pause click that follows leaves the video paused, which EditorTest asserts
		// right after load.
		shadowOf(panel).getOnPreparedListener().onPrepared(null);
		editor.findViewById(R.id.play_pause_button).performClick();
		draw();
	}

	void touch(int action, float x, float y) {
		// Both the down time and the event time are zero, and the event goes straight to
		// onTouchEvent without passing through view dispatch.
		panel.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	void addAnimation(int index) {
		// The first click on item 0 opens the first local package, replacing the grid with that
		// package's animations; the second click then picks the animation at index among them.
		editor.findViewById(R.id.animation_launch_button).performClick();
		CustomAnimationDialog.gv_local.performItemClick(null, 0, 0);
		CustomAnimationDialog.gv_local.performItemClick(null, index, 0);
		idle();
	}

	void addTitle(String text) {
		editor.findViewById(R.id.animation_launch_button).performClick();
		// The text field is reached through the OK button's root view, because the dialog's views
		// are exposed only as static fields.
		CustomAnimationDialog.changeTab(1);
		((EditText) CustomAnimationDialog.okButton.getRootView().findViewById(R.id.imageText)).setText(text);
		CustomAnimationDialog.okButton.performClick();
		idle();
	}

	void longPress(int item) {
		// A null event is passed in. The panel's action list appears as the latest alert dialog,
		// and the given item is clicked on it.
		panel.onLongPress(null);
		AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(actions).clickOnItem(item);
		idle();
	}

	/** A story with a flipped animation, a title and a tmove'd animation, saved by the given button. */
	String saveStory(File video, String title, int button) throws Exception {
		load(video);
		addAnimation(0);
		// Item 0 on the ball that was just added flips it horizontally.
		longPress(0);
		addTitle("Hello");
		// This animation becomes entry 2 in both sprites and params, after the ball and the title.
		addAnimation(1);
		panel.seekTo(1000);
		editor.findViewById(R.id.reload_tmove_button).performClick();
		draw();
		// Kept before recording so that the final assertion reads this same params object.
		AniParams box = MainPanel1.params.get(2);
		// The down press and the move at 1000 ms, then a second move at 2000 ms, record two tmove
		// points; the fb click ends tmove mode.
		touch(MotionEvent.ACTION_DOWN, MainPanel1.sprites.get(2).getXP() + 5, MainPanel1.sprites.get(2).getYP() + 5);
		touch(MotionEvent.ACTION_MOVE, MainPanel1.sprites.get(2).getXP() + 45, MainPanel1.sprites.get(2).getYP() + 25);
		panel.seekTo(2000);
		touch(MotionEvent.ACTION_MOVE, MainPanel1.sprites.get(2).getXP() + 45, MainPanel1.sprites.get(2).getYP() + 25);
		editor.findViewById(R.id.fb_button).performClick();
		draw();
		assertEquals(2, box.tmovePoints.size());

		RoboMenu options = new RoboMenu(editor);
		editor.onCreateOptionsMenu(options);
		// The second options item opens the save dialog; the cast below fails if a different
		// dialog appears.
		editor.onOptionsItemSelected(options.getItem(1));
		SaveStoryDialog save = (SaveStoryDialog) ShadowDialog.getLatestDialog();
		((TextView) save.findViewById(R.id.vidu_story_title)).setText(title);
		((TextView) save.findViewById(R.id.vidu_story_description)).setText("At sea");
		// The button decides which save action runs; whichever it is, save_required must end up
		// cleared.
		save.findViewById(button).performClick();
		assertFalse(MainPanel1.save_required);
		return VidUActivity.session.getAssetsPath();
	}

	/**
	 * Reads story.local.xml under assetsPath and collects, in order, every AniParams passed to
	 * addAniParam.
	 */
	static List<AniParams> items(String assetsPath) {
		final List<AniParams> items = new ArrayList<AniParams>();
		VidUUtils.loadStoryXMLItems(assetsPath + "/story.local.xml", new VidUUtils.LoadStoryXmlItemsCallbackFunctions() {
			public void setTMove(AniParams ap, String[] tmoves) {
				// tmoves is a flat array of x, y, tick triples. The bound length - 1 leaves out a
				// trailing odd entry: with 7 entries, triples start at indices 0 and 3 and the
				// seventh entry is skipped. The tick is parsed as a float and truncated, so
				// "1500.0" becomes 1500.
				for (int tm = 0; tm < tmoves.length - 1; tm += 3)
					ap.addTPointFromXML(Float.parseFloat(tmoves[tm]), Float.parseFloat(tmoves[tm + 1]), (int) Float.parseFloat(tmoves[tm + 2]));
			}

			// Start locations are not used by the callers and are dropped.
			public void setLocStart(AniParams ap, float showx, float showy) {
			}

			public void addAniParam(AniParams ap) {
				items.add(ap);
			}
		});
		return items;
	}

	/** My stories, once its list has been read. */
	ListView myStories() throws InterruptedException {
		ActivityController<VidUMyStories> list = Robolectric.buildActivity(VidUMyStories.class).setup();
		ListView rows = list.get().getListView();
		// Polls through AccountTest.waitFor until the adapter has more than one row, because the
		// list is not yet filled when setup() returns.
		AccountTest.waitFor(() -> rows.getAdapter().getCount() > 1);
		return rows;
	}

	static View row(ListView rows, int position) {
		// Passes no recycled view, so each call inflates a new row.
		return rows.getAdapter().getView(position, null, rows);
	}
}
