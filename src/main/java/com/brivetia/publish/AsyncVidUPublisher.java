/*
 * Renders a story into a video file in the background and reports its progress in a notification.
 * onPreExecute sets publishInProgress and builds an ongoing notification. doInBackground holds a
 * partial wake lock and runs its steps in order. It makes a temp directory named by the start time
 * and reads the video's duration, size and rotation to get the overlay size and the ffmpeg filter.
 * It loads animation parameters from story.local.xml, renders overlay PNG frames, copies the logo
 * and license from assets, and runs ffmpeg through LoadJNI on another thread. Errors are recorded
 * through setError, and onPostExecute posts the final notification, which opens either the output
 * file or an error screen.
 */
package com.brivetia.publish;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.netcompss.loader.LoadJNI;
import com.brivetia.R;
import com.brivetia.component.AniParams;
import com.brivetia.component.UIStory;
import com.brivetia.component.VidUUtils;
import com.brivetia.sdk.IProgressMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

public class AsyncVidUPublisher extends AsyncTask<Void, Integer, Void> {
	/**
	 * These are compared against the rotation metadata string, which gives the angle in degrees.
	 */
	private static final String ROTATION_270 = "270";
	private static final String ROTATION_180 = "180";
	private static final String ROTATION_90 = "90";
	/**
	 * Videos wider than this are scaled down to this width and keep their aspect ratio.
	 */
	public static final int MAX_FRAME_WIDTH = 854;
	/**
	 * Static flag that is true from onPreExecute until onPostExecute.
	 */
	public static boolean publishInProgress = false;
	/**
	 * Each overlay frame covers 100 ms of video. This value drives the frame-count estimate and
	 * the setpts scale.
	 */
	public static final int OVERLAY_FRAME_DURATION_MS = 100;
	/**
	 * Each publisher keeps the logo file of its own watermark setting.
	 */
	private String logoOverlayFileName;

	private NotificationManager vidu_notificationManager;
	private NotificationCompat.Builder vidu_notification = null;
	/**
	 * The start time names the temp directory and, cast to int, is the notification id used by
	 * every notify and cancel call.
	 */
	long timeUploadStarted = System.currentTimeMillis();

	private UIStory storyToPublish;
	private File destination;
	private boolean vidu_no_watermark;
	private File tempDir;
	private int videoLength;
	private int overlayWidth;
	private int overlayHeight;
	/**
	 * Built by readVideoMetadata and spliced into the ffmpeg filter, so that method must run
	 * before generateOutput.
	 */
	private String videoRotateAndScaleFilter;
	private Context appContext;

	private Context getApplicationContext() {
		return appContext;
	}

	private Resources getResources() {
		return getApplicationContext().getResources();
	}

	public AsyncVidUPublisher(Context appContext, UIStory storyToPublish, File destination, boolean vidu_no_watermark) {
		this.appContext = appContext;
		this.storyToPublish = storyToPublish;
		this.destination = destination;
		this.vidu_no_watermark = vidu_no_watermark;
		if(vidu_no_watermark){
		    logoOverlayFileName = "logo_overlay2.png";
		}
		else{
		    logoOverlayFileName = "logo_overlay.png";			
		}
	}
	
	/**
	 * The builder is not posted here. The first post comes from onProgressUpdate when
	 * doInBackground reports 0.
	 */
	@Override
	protected void onPreExecute() {
		publishInProgress = true;
		
		vidu_notification = new NotificationCompat.Builder(
				getApplicationContext())
				.setContentTitle(
						getResources().getString(R.string.publish_story))
						.setSmallIcon(R.drawable.notification_icon).setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_launcher))
						.setTicker(
								getResources().getString(R.string.publish_story))
								.setAutoCancel(false).setOngoing(true);
		vidu_notificationManager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Passes a value on only when it changes, and at most once every 500 ms unless it is 100
		// or more, so the final 100 is never dropped.
		IProgressMonitor progressMonitor = new IProgressMonitor() {

			private int progress = -1;

			@Override
			public void setProgress(int progress) {
				if (progress != this.progress) {
					long currentTimeMillis = System.currentTimeMillis();
					if (progress >= 100
							|| currentTimeMillis - lastProgressUpdate >= 500) {
						this.progress = progress;
						lastProgressUpdate = currentTimeMillis;
						publishProgress(progress);
					}
				}
			}

			private long lastProgressUpdate = 0;

			@Override
			public int getProgress() {
				return progress;
			}
		};
		// Goes out at once: progress starts at -1 and lastProgressUpdate at 0, so both checks
		// pass.
		progressMonitor.setProgress(0);
		PowerManager powerManager = (PowerManager) getApplicationContext()
				.getSystemService(Context.POWER_SERVICE);
		// Keeps the CPU running with the screen off during the encode. The finally block releases
		// it.
		final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
		Log.d("SC", "Acquire wake lock");
		wakeLock.acquire();
		try {
			createTempDir(); 
			readVideoMetadata(); 
			Vector<AniParams> aniParams = loadStoryXml(); 
			// The overlay frames take a weight of 20 and the encode a weight of 79 of the overall
			// progress.
			createOverlayFrames(videoLength, overlayWidth, overlayHeight, aniParams, new SubProgressMonitor(progressMonitor, 20)); 
			copyFileFromAssets(logoOverlayFileName); 
			copyFileFromAssets("ffmpeglicense.lic");
			generateOutput(videoLength,  new SubProgressMonitor(progressMonitor, 79)); 
		} catch (Throwable e) {
			Log.e("SC", "PUBLISH - Exception", e);
			setError(getResources().getString(R.string.publish_error), e);
		} finally {
			if (tempDir != null && tempDir.exists()) {
		    	// When an error was recorded, .log files are kept so the error screen can reach
		    	// vk.log.
		    	removeTempFiles(vidu_publish_error);
		    }
			
			progressMonitor.setProgress(100);
			if (wakeLock.isHeld()) {
				wakeLock.release();
			} else {
				Log.i("SC", "Wake lock is already released, doing nothing");
			}
		}
		return null;
	}

	private void createTempDir() {
		// The temp directory sits under the story's assets path and is named by the start time in
		// milliseconds.
		tempDir = new File( new File(storyToPublish.getAssetsPath()), String.valueOf(timeUploadStarted));
		tempDir.mkdirs();
	}

	/**
	 * When logs are kept the directory is not empty, so the final delete leaves it in place.
	 */
	private void removeTempFiles(boolean keepLogs) {
		File[] children = tempDir.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++)
				if (!keepLogs || !children[i].getName().endsWith(".log"))
					children[i].delete();
		}
		tempDir.delete();
	}

	/**
	 * Lets checked exceptions escape undeclared. A missing metadata value makes parseInt throw,
	 * which the caller's catch records.
	 */
	@SneakyThrows
	private void readVideoMetadata() {
		// Kept final so each branch must assign these exactly once, including rotation on the
		// pre-17 path.
		final int width, height;
		final String rotation;
		
		MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
		try {
			metaRetriever.setDataSource(storyToPublish.getVideoPath());
			// Duration in milliseconds.
			videoLength = Integer.parseInt(metaRetriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			width = Integer
					.parseInt(metaRetriever
							.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			height = Integer
					.parseInt(metaRetriever
							.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			if (Build.VERSION.SDK_INT >= 17) {
				rotation = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			} else {
				// No rotation metadata: treat a portrait frame as rotated by 90 degrees
				Bitmap videoFrame = metaRetriever.getFrameAtTime();
				if (videoFrame.getHeight() > videoFrame.getWidth()) {
					rotation = ROTATION_90;
				} else {
					rotation = null;
				}
			}
		} finally {
			metaRetriever.release();
		}

		int scaledWidth = width; 
		int scaledHeight = height; 
		// Example: 1920x1080 gives scaledHeight = 1080*854/1920 = 480 after integer division, so
		// the overlay is 854x480.
		if(scaledWidth > MAX_FRAME_WIDTH) {
			scaledHeight = (scaledHeight*MAX_FRAME_WIDTH)/scaledWidth;
			scaledWidth = MAX_FRAME_WIDTH;
		}
		// For a 90 or 270 rotation the overlay takes swapped dimensions, e.g. 480 wide by 854
		// high. ffmpeg's transpose turns the frame, then the height is set to scaledWidth and the
		// width comes from the display aspect ratio rounded down to even.
		if (ROTATION_90.equals(rotation)) {
			overlayWidth = scaledHeight;
			overlayHeight = scaledWidth;
			videoRotateAndScaleFilter = "transpose=1,scale=trunc(oh*dar/2)*2:" + scaledWidth;
		} else if (ROTATION_270.equals(rotation)) {
			overlayWidth = scaledHeight;
			overlayHeight = scaledWidth;
			videoRotateAndScaleFilter = "transpose=2,scale=trunc(oh*dar/2)*2:" + scaledWidth;
		} else if (ROTATION_180.equals(rotation)) {
			overlayWidth = scaledWidth;
			overlayHeight = scaledHeight;
			videoRotateAndScaleFilter = "rotate=PI,scale=" + scaledWidth + ":trunc(ow/dar/2)*2";
		} else {
			overlayWidth = scaledWidth;
			overlayHeight = scaledHeight;
			videoRotateAndScaleFilter = "scale=" + scaledWidth + ":trunc(ow/dar/2)*2";
		}
	}

	private Vector<AniParams> loadStoryXml() {
		final Vector<AniParams> aniParams = new Vector<AniParams>();
		VidUUtils.loadStoryXMLItems(
			storyToPublish.getAssetsPath() + File.separator + "story.local.xml",
			new VidUUtils.LoadStoryXmlItemsCallbackFunctions() {
				
				@Override
				public void setTMove(AniParams ap, String[] tmoves) {
					// Reads the values as (x, y, third) triples, parsing the third as float and
					// then truncating it to int. One or two trailing values are ignored: a length
					// of 7 reads indices 0-2 and 3-5 only.
					for (int tm = 0; tm + 2 < tmoves.length; tm += 3) {
						ap.addTPointFromXML(Float
								.parseFloat(tmoves[tm]), Float
								.parseFloat(tmoves[tm + 1]), (int) Float
								.parseFloat(tmoves[tm + 2]));							
					}
				}
				
				@Override
				public void setLocStart(AniParams ani, float showx, float showy) {
					// not used
				}
				
				@Override
				public void addAniParam(AniParams ap) {
					aniParams.add(ap);
				}
			});
		return aniParams;
	}

	/**
	 * Writes frame-00000.png, frame-00001.png and so on, which match the %05d input pattern in the
	 * ffmpeg command. Example: videoLength 60000 estimates 601 frames, so after 301 frames
	 * progress is 50.
	 */
	private void createOverlayFrames(int videoLength, int videoWidth, int videoHeight, Vector<AniParams> aniParams, SubProgressMonitor progressMonitor) throws IOException {
		OverlaysHelper overlaysHelper = new OverlaysHelper(getApplicationContext(), videoLength, videoWidth, videoHeight, aniParams);
		int framesGenerated = 0;
		int approxFrameCount = (videoLength / OVERLAY_FRAME_DURATION_MS) + 1;
		Bitmap bitmap;
		while ((bitmap = overlaysHelper.getNextFrame()) != null) {
			FileOutputStream fos = new FileOutputStream(new File(tempDir, String.format("frame-%05d.png", framesGenerated)));
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
				fos.flush();
			} finally {
				fos.close();
			}
			++framesGenerated;
			progressMonitor.setProgress((framesGenerated * 100) / approxFrameCount);
		}
	}

	/**
	 * The file is placed in tempDir under the same name, which is the directory passed to vk.run
	 * and where the command looks for the logo.
	 */
	private void copyFileFromAssets(String fileName) throws IOException {
		InputStream is = getApplicationContext().getAssets().open(fileName);
		FileOutputStream fos = new FileOutputStream(new File(tempDir, fileName));
		try {
			VidUUtils.copyFile(is, fos);
			fos.flush();
		} finally {
			is.close();
			fos.close();
		}
	}

	/**
	 * Runs the encode on its own thread while this thread ticks once per second and reports
	 * elapsed time against the estimate. For example, 300 ticks against 600 s reports 50, and the
	 * value is capped at 100 while the encode is still running.
	 */
	private void generateOutput(int videoLength, SubProgressMonitor progressMonitor) throws InterruptedException {
		final AtomicBoolean generateOutputDone = new AtomicBoolean(false);
		int counter = 0;
		// Estimated encode time is videoLength/100 seconds, for example 60000 ms gives 600 s; a
		// video shorter than 100 ms counts as 1 s.
		int approxExecutionTimeSec = Math.max(1, videoLength / 100);
		new Thread(new Runnable() {
			public void run() {
				try {
					// Failures here are recorded through setError, because the outer catch in
					// doInBackground never sees exceptions from this thread.
					generateOutput();
				} catch (Throwable e) {
					setError(getResources().getString(R.string.publish_error), e);
				} finally {
					// Set on every path, and polled once per second by the loop below.
					generateOutputDone.set(true);
				}
			}
		}).start();
		while (!generateOutputDone.get()) {
			Thread.sleep(1000);
			counter++;
			progressMonitor.setProgress(Math.min(100, (counter * 100)/ approxExecutionTimeSec));
		}
		progressMonitor.setProgress(100);
	}
	
	/**
	 * overlayPtsScale is (100/1000)*25 = 2.5. An image-sequence input is read by default at 25
	 * fps, so multiplying its timestamps by 2.5 stretches each overlay frame from 40 ms to 100 ms.
	 */
	private void generateOutput() {
		LoadJNI vk = new LoadJNI();
		float overlayPtsScale = (OVERLAY_FRAME_DURATION_MS / 1000f) * 25;
		String[] complexCommand = {
				"ffmpeg", "-y",
				"-i", storyToPublish.getVideoPath(),
				"-i", tempDir.getPath() + "/frame-%05d.png",		// Use 5 digit as main image input (to be overlaid on video)
				"-i", tempDir.getPath() + "/" + logoOverlayFileName,	
				"-filter_complex", "[0:v]" + videoRotateAndScaleFilter +
								   "[v1];" +
							"[1:0]setpts=" + String.valueOf(overlayPtsScale) + "*PTS[ovr];" +
							"[v1][ovr]overlay=0:0[v2];" +
							"[v2][2:0]overlay=main_w-overlay_w:0",
				"-r", "25",					// The output frame rate
				"-b:v", "990k",				// The output video bit rate
				"-vcodec", "libx264",		// Optional also to use -vcodec copy to copy from input
				"-profile:v", "baseline",	// Baseline H.264 profile
				"-pix_fmt", "yuv420p",		// Optional
				"-acodec", "copy",          // copy audio
				destination.getPath() };
		// tempDir is passed as the working directory, and the error bundle later points at vk.log
		// in this same directory.
		vk.run(complexCommand, tempDir.getPath(), getApplicationContext());
	}
	
	/**
	 * Written by setError from either thread, then read in doInBackground's finally block and in
	 * onPostExecute.
	 */
	private boolean vidu_publish_error;
	private Throwable vidu_publish_exception;
	private String pubErrorDialogText;
	
	/**
	 * A later call replaces the text and exception from an earlier one.
	 */
	private void setError(String errorDialogText, Throwable e) {
		vidu_publish_error = true;
		vidu_publish_exception = e;
		pubErrorDialogText = errorDialogText;
	}

	@Override
	protected void onPostExecute(Void _no_need) {

		publishInProgress = false;

		PendingIntent contentIntent;
		String msgTitle;
		String msgText;

		if (!vidu_publish_error) {
			// On success the notification opens the output with a viewer chosen by MIME type, and
			// the media scanner broadcast registers the new file.
			Uri uri = Uri.fromFile(destination);

			Intent intentView = new Intent(Intent.ACTION_VIEW);
			intentView.setDataAndType(uri, VidUUtils.getMimeType(destination.getPath()));
			// The request code comes from the current time, so each publish gets a distinct
			// PendingIntent.
			contentIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), intentView, 0);
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			mediaScanIntent.setData(uri);
			getApplicationContext().sendBroadcast(mediaScanIntent);

			msgTitle = getResources().getString(R.string.publish_complete)
					+ " [" + storyToPublish.getStoryName() + "]";
			msgText = getResources().getString(R.string.publish_complete_notes);
			vidu_notification
					.setSmallIcon(R.drawable.notification_icon_done);
		} else {

			Intent intentError = new Intent(getApplicationContext(),
					PublishNotificationActivity.class);
			// Gives the error screen the assets path, the log path, the stack trace when one
			// exists, and the watermark setting.
			Bundle b = new Bundle();
			b.putString("assetspath", storyToPublish.getAssetsPath());
			if (tempDir != null) {
			}
			b.putString("vk_log", new File(tempDir, "vk.log").getPath());
			if (vidu_publish_exception != null) {
				b.putString("error", Log.getStackTraceString(vidu_publish_exception));
			}
			b.putBoolean("vidu_no_watermark", vidu_no_watermark);
			intentError.putExtras(b);
			contentIntent = PendingIntent.getActivity(getApplicationContext(),
					(int) System.currentTimeMillis(), intentError, 0);

			msgTitle = getResources().getString(R.string.error_publishing) + " ["
					+ storyToPublish.getStoryName() + "]";
			msgText = pubErrorDialogText;
			vidu_notification.setSmallIcon(R.drawable.notification_icon_error);
		}

		// The final notification becomes dismissible and no longer ongoing, and setProgress(0, 0,
		// false) removes the progress bar.
		vidu_notification = vidu_notification.setContentIntent(contentIntent);
		vidu_notification.setTicker(msgTitle);
		vidu_notification.setContentTitle(msgTitle);
		vidu_notification.setContentText(msgText);
		vidu_notification.setAutoCancel(true);
		vidu_notification.setOngoing(false);
		vidu_notification.setProgress(0, 0, false);
		// Cancelling before notifying with the same id replaces the ongoing progress notification.
		vidu_notificationManager
				.cancel((int) timeUploadStarted);
		vidu_notificationManager.notify((int) timeUploadStarted,
				vidu_notification.build());
	}

	@Override
	protected void onProgressUpdate(Integer... prg) {
		// Only the first value is used. The text joins the publishing string, the percentage and
		// the story name.
		Integer mainProgress = prg[0];

		vidu_notification.setContentText(getResources().getString(
				R.string.publishing)
				+ " " + mainProgress + "% ["
				+ storyToPublish.getStoryName() + "]");
		vidu_notification.setProgress(100, mainProgress, false);
		vidu_notificationManager.notify((int) timeUploadStarted,
				vidu_notification.build());
	}

}
