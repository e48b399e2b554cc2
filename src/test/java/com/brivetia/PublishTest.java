/*
 * Tests the publishing path end to end. A two-second video is made with ffmpeg and its metadata
 * registered with Robolectric's retriever. A story is saved and published, and the test polls
 * until the publisher's in-progress flag drops. The result in the public Movies/VidU folder is
 * then checked with ffprobe, with pixel counts and with the last notification. Further tests drive
 * OverlaysHelper frame by frame over a generated four-frame strip, and check the progress
 * arithmetic of SubProgressMonitor.
 */
package com.brivetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.ListView;

import com.brivetia.component.AniParams;
import com.brivetia.publish.AsyncVidUPublisher;
import com.brivetia.publish.OverlaysHelper;
import com.brivetia.publish.PublishNotificationActivity;
import com.brivetia.publish.SubProgressMonitor;
import com.brivetia.sdk.IProgressMonitor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class PublishTest extends EditorRun {

	/**
	 * Runs an external tool and returns its merged stdout and stderr. The output is read to the
	 * end before waitFor, so a full pipe cannot stall the process. A non-zero exit fails the test
	 * and shows that output as the message.
	 */
	static String run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		StringBuilder out = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String line; (line = reader.readLine()) != null;)
			out.append(line).append('\n');
		assertEquals(out.toString(), 0, p.waitFor());
		return out.toString();
	}

	/** A real two-second blue video, with the metadata the device reports for it. */
	static File realVideo(String name) throws Exception {
		File f = new File(app.getExternalFilesDir(null), name);
		// Draws a solid blue 320x240 source at 25 fps for 2 s. The pixel format yuv420p gives a
		// plain, widely decodable stream.
		run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "color=c=blue:s=320x240:r=25", "-t", "2", "-pix_fmt", "yuv420p", f.getPath());
		// Robolectric's retriever reads no real file, so the values the app will query are
		// registered for this path. They must match what ffmpeg wrote: 2000 ms, 320x240 and no
		// rotation.
		DataSource source = DataSource.toDataSource(f.getPath());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
		return f;
	}

	/** Lets the publisher's threads and the main looper run until the publish ends, two minutes at most. */
	static void waitForPublish() throws InterruptedException {
		// 2400 polls of 50 ms give the two-minute bound. Each poll idles the main looper so that
		// work the publisher posts there can run and end the publish.
		for (int i = 0; i < 2400 && AsyncVidUPublisher.publishInProgress; i++) {
			Thread.sleep(50);
			idle();
		}
	}

	static Notification lastNotification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		java.util.List<Notification> all = shadowOf(nm).getAllNotifications();
		// Takes the most recently posted notification; with none posted, get(-1) throws.
		return all.get(all.size() - 1);
	}

	static File[] outputs() {
		File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VidU").listFiles();
		// listFiles gives null when the VidU folder does not exist yet, so callers can count on an
		// array of length 0.
		return files == null ? new File[0] : files;
	}

	/**
	 * Grabs the frame at 1 s and counts strongly red pixels over the whole frame and orange ones
	 * in a corner band. Returns {red, orange, width, height}.
	 */
	static int[] countColours(File video) throws Exception {
		File frame = new File(app.getExternalFilesDir(null), "frame.png");
		run("ffmpeg", "-y", "-v", "error", "-ss", "1", "-i", video.getPath(), "-frames:v", "1", frame.getPath());
		Bitmap b = BitmapFactory.decodeFile(frame.getPath());
		int red = 0, orange = 0;
		for (int x = 0; x < b.getWidth(); x++) {
			for (int y = 0; y < b.getHeight(); y++) {
				int c = b.getPixel(x, y);
				if (Color.red(c) > 150 && Color.blue(c) < 100 && Color.green(c) < 100)
					red++;
				// The orange band is the top 40 rows of the rightmost 99 columns. For a 320 px
				// wide frame that means x from 221 to 319.
				if (x > b.getWidth() - 100 && y < 40 && Color.red(c) > 180 && Color.green(c) > 70 && Color.blue(c) < 100)
					orange++;
			}
		}
		return new int[] { red, orange, b.getWidth(), b.getHeight() };
	}

	@Test
	public void saveAndPublishBurnsTheOverlaysAndTheLogoIntoANewVideo() throws Exception {
		saveStory(realVideo("trip.mp4"), "Trip", R.id.vidu_save_and_publish_story_button);
		assertTrue(AsyncVidUPublisher.publishInProgress);
		waitForPublish();

		// Exactly one new file must appear for one publish.
		assertEquals(1, outputs().length);
		// The csv line lists every stream. A single "video,320,240" line means the output keeps
		// the source size and has one stream.
		assertEquals("video,320,240\n", run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width,height", "-of", "csv=p=0", outputs()[0].getPath()));
		int[] seen = countColours(outputs()[0]);
		// More than 100 matching pixels must appear, so a few stray compression pixels cannot pass
		// for the overlay or the logo.
		assertTrue("the red ball shows", seen[0] > 100);
		assertTrue("the logo shows", seen[1] > 100);
		Notification done = lastNotification();
		assertTrue(done.extras.getString(Notification.EXTRA_TITLE).startsWith(app.getString(R.string.publish_complete)));

		// Publishing again from row 1 of My Stories must add a second file beside the first, not
		// replace it.
		ListView rows = myStories();
		row(rows, 1).findViewById(R.id.list_create_button).performClick();
		idle();
		waitForPublish();
		assertEquals(2, outputs().length);
	}

	@Test
	public void aStoryWhoseVideoWentMissingEndsInTheErrorNotification() throws Exception {
		File video = realVideo("gone.mp4");
		saveStory(video, "Gone", R.id.vidu_save_story_button);
		// Removing the file and clearing the registered metadata leaves the saved story pointing
		// at a video that can no longer be read. Publishing is then started directly.
		video.delete();
		ShadowMediaMetadataRetriever.reset();
		com.brivetia.component.VidUUtils.publishStory(editor, VidUActivity.session, false);
		waitForPublish();

		Notification failed = lastNotification();
		assertTrue(failed.extras.getString(Notification.EXTRA_TITLE).startsWith(app.getString(R.string.error_publishing)));
		// The failure notification's tap intent must open PublishNotificationActivity, which
		// offers a retry and a cancel.
		Intent retry = shadowOf(failed.contentIntent).getSavedIntent();
		assertEquals(PublishNotificationActivity.class.getName(), retry.getComponent().getClassName());
		Robolectric.buildActivity(PublishNotificationActivity.class, retry).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.publish_retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(app.getString(R.string.vidu_dialog_cancel_text), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The neutral choice is expected to start a chooser.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
	}

	/** A package strip of four frames, red, green, blue and white, each 10 px wide. */
	static AniParams strip(long show, long away, int timeOut) throws Exception {
		// The strip is written under packages/test in the app's external files folder.
		File folder = new File(app.getExternalFilesDir(null), "packages/test");
		folder.mkdirs();
		// The strip is 40x10, with one 10 px square per frame, drawn left to right in the order of
		// colours.
		Bitmap strip = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
		int[] colours = { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE };
		Canvas canvas = new Canvas(strip);
		for (int f = 0; f < 4; f++) {
			Paint paint = new Paint();
			paint.setColor(colours[f]);
			canvas.drawRect(f * 10, 0, f * 10 + 10, 10, paint);
		}
		FileOutputStream out = new FileOutputStream(new File(folder, "strip.png"));
		strip.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		AniParams ap = new AniParams();
		ap.setAniType("ani");
		ap.setAniPackage("test");
		ap.setAniFileName("strip.png");
		// These are four frames at a frame rate of 100. The strip is 10 percent of the frame wide
		// and high and placed at the top-left corner, from 0 percent x and 0 percent y.
		ap.setNumFrames(4);
		ap.setFrameRate(100);
		ap.setTimeOut(timeOut);
		ap.setPercentWidth(10);
		ap.setPercentHeight(10);
		ap.setShowTime(show);
		ap.setAwayTime(away);
		ap.setShowXP(0);
		ap.setShowYP(0);
		return ap;
	}

	/** The colour at (x, y) of each overlay frame, one frame for every 100 ms. */
	static int[] colours(int x, int y, int length, AniParams... params) {
		Vector<AniParams> list = new Vector<AniParams>(java.util.Arrays.asList(params));
		OverlaysHelper helper = new OverlaysHelper(app, length, 100, 100, list);
		// Frames are taken at t = 0, 100, …, length ms. For length 800 that is 9 frames.
		int[] seen = new int[length / 100 + 1];
		for (int i = 0; i < seen.length; i++)
			seen[i] = helper.getNextFrame().getPixel(x, y);
		// One more request must return null, so the helper yields exactly length / 100 + 1 frames.
		assertEquals(null, helper.getNextFrame());
		return seen;
	}

	@Test
	public void overlaysShowFromShowToAwayTimeAndStepThroughTheStrip() throws Exception {
		// Show 200 and away 700 ms with time-out 0. The overlay is absent at 100 ms, red at 200
		// ms, and advances one strip frame per 100 ms. At 600 ms it wraps back to red, and it is
		// gone again at 700 ms.
		int[] seen = colours(5, 5, 800, strip(200, 700, 0));
		assertEquals(0, seen[1]);
		assertEquals(Color.RED, seen[2]);
		assertEquals(Color.GREEN, seen[3]);
		assertEquals(Color.BLUE, seen[4]);
		assertEquals(Color.WHITE, seen[5]);
		assertEquals(Color.RED, seen[6]);
		assertEquals(0, seen[7]);
	}

	@Test
	public void aStripWithANegativeTimeOutHoldsItsLastFrame() throws Exception {
		// With away -1 and time-out -1 the strip runs red, green, blue, white by 300 ms. It then
		// stays on white through 800 ms.
		int[] seen = colours(5, 5, 800, strip(0, -1, -1));
		assertEquals(Color.WHITE, seen[3]);
		assertEquals(Color.WHITE, seen[6]);
		assertEquals(Color.WHITE, seen[8]);
	}

	@Test
	public void aFlippedOverlayWhoseImageIsGoneIsLeftOut() throws Exception {
		AniParams gone = strip(0, -1, -1);
		gone.setAniFileName("gone.png");
		gone.isFlippedHorizontally = true;
		// A frame without the overlay is 0, fully transparent. This shows a missing image is
		// dropped rather than failing the whole helper.
		assertEquals(0, colours(5, 5, 200, gone)[1]);
	}

	@Test
	public void aTmovedOverlayFollowsItsPoints() throws Exception {
		AniParams moved = strip(0, -1, -1);
		moved.addTPointFromXML(0, 0, 0);
		moved.addTPointFromXML(50, 50, 300);
		// The point (55, 55) is outside the overlay at 200 ms and covered by it at 300 ms, when
		// the second point's time is reached.
		int[] seen = colours(55, 55, 400, moved);
		assertEquals(0, seen[2]);
		assertEquals(Color.WHITE, seen[3]);
	}

	@Test
	public void aSubtaskFillsItsShareOfTheParentRange() {
		final int[] parent = { 40 };
		IProgressMonitor monitor = new IProgressMonitor() {
			public void setProgress(int p) {
				parent[0] = p;
			}

			public int getProgress() {
				return parent[0];
			}
		};
		// The subtask owns 30 points of the parent's range, starting from the parent's 40.
		SubProgressMonitor sub = new SubProgressMonitor(monitor, 30);
		sub.setProgress(50);
		// 40 + 30 × 50 / 100 = 55.
		assertEquals(55, parent[0]);
		sub.setProgress(100);
		// 40 + 30 × 100 / 100 = 70, not 55 + 30. The base stays the parent value at construction,
		// and the subtask keeps reporting its own 100.
		assertEquals(70, parent[0]);
		assertEquals(100, sub.getProgress());
	}
}
