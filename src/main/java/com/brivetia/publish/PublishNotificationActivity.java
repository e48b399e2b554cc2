/*
 * Offers to retry publishing a story whose properties sit in the assets folder named by the
 * launching intent. If that file exists, a dialog asks the user to retry or cancel, or to send an
 * issue report when an error extra is present. Every choice, and a cancel by back-press, goes
 * through onDialogClosed, which finishes the activity. A missing file finishes it at once.
 */
package com.brivetia.publish;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.brivetia.R;
import com.brivetia.component.StoryEditorSession;
import com.brivetia.component.UIStory;
import com.brivetia.component.VidUUtils;

import java.io.File;

public class PublishNotificationActivity extends Activity {
	StoryEditorSession editorSession;
	String propertiesPath;
	UIStory storyToPublish;
	private boolean vidu_no_watermark =false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.vidu_publish_retry);
		Bundle b = getIntent().getExtras();

		// All three strings come from intent extras. A null error hides the report button, and a
		// null vk_log leaves the report without an attachment.
		final String assetsPath = b.getString("assetspath");
		final String vk_log = b.getString("vk_log");
		final String error = b.getString("error");
		vidu_no_watermark = b.getBoolean("vidu_no_watermark");
		// The story is reloaded from its saved properties rather than passed in the intent.
		propertiesPath = assetsPath + File.separator + "story.properties";
		File file = new File(propertiesPath);

		if (file.exists()) {

			editorSession = new StoryEditorSession(this);
			storyToPublish = editorSession
					.loadPropertiesForStory(propertiesPath);
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle(getResources().getString(R.string.publish_story));
			dialog.setMessage(String.format(
					getResources().getString(R.string.publish_retry_question_format),
					storyToPublish.getStoryName()));
			dialog.setCancelable(true);
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.publish_retry),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, int which) {
							onDialogClosed(true, storyToPublish);
						}
					});
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getResources().getString(R.string.vidu_dialog_cancel_text),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, int which) {
							onDialogClosed(false, null);
						}
					});
			if (error != null) {
				dialog.setButton(AlertDialog.BUTTON_NEUTRAL,
						getString(R.string.publish_report_issue),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, int which) {
								onDialogClosed(false, null);
								reportAnIssue(error, vk_log);
							}
						});
			}
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onDialogClosed(false, null);
				}
			});
			dialog.setIcon(R.drawable.ic_launcher);
			dialog.show();
		} else {
			onDialogClosed(false, null);
		}
	}

	/**
	 * Publishes only when the retry button was chosen, passing along the watermark flag read from
	 * the intent, then finishes in every case.
	 */
	protected void onDialogClosed(boolean result, UIStory storyToPublish) {
		if (result) {
			VidUUtils.publishStory(this, storyToPublish,vidu_no_watermark);
		}
		finish();
	}

	/**
	 * Builds a mail draft with the app version, the device maker and model, and the error text. It
	 * attaches the log file when a path was given and the file exists, and a chooser lets the user
	 * pick the mail app.
	 */
	private void reportAnIssue(String error, String vk_log) {
		String version = "unknown";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			// If the package lookup fails, the version stays "unknown".
			version = String.format("%s (%s)", pInfo.versionName, pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}

		String message = String.format(
				"Version: %s\nModel: %s, %s\nError:\n\n%s",
				version,
				Build.MANUFACTURER,
				Build.MODEL,
				error);

		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		sendIntent.setData(Uri.fromParts("mailto", "issues@reports.example", null));
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "ERROR REPORT");
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		if (vk_log != null) {
			File logFile = new File(vk_log);
			if (logFile.exists()) {
				sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
			}
		}
		startActivity(Intent.createChooser(sendIntent, getString(R.string.publish_report_issue)));
	}
}
