/*
 * End-to-end tests of the story editor, each starting from the new story that EditorRun opens.
 * They cover the 30-second price area and the video quota, the playback buttons, and adding,
 * dragging, flipping, flinging, editing and deleting animations and titles. They also cover
 * recording a tmove path, hide times, remove-all and back. Smaller checks cover video length
 * limits, tmove tick spacing, cloning AniParams, and how picked and recorded Uris map to files.
 * Most steps use touch() or a button click, then draw(), so the panel's frame and posted work run
 * before the assertions read static MainPanel1 and VidUActivity fields.
 */
package com.brivetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.EditText;

import com.brivetia.component.AniParams;
import com.brivetia.component.AnimatedSprite;
import com.brivetia.component.VidUState;
import com.brivetia.component.VidUUtils;
import com.brivetia.textanimation.CustomAnimationDialog;
import com.brivetia.textanimation.TextAnimationData;
import com.brivetia.textanimation.TextAnimationEffect;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;

public class EditorTest extends EditorRun {

	@Test
	public void newStoryLoadsAVideoWithinTheQuotaAndPlaysIt() throws Exception {
		assertTrue(MainPanel1.thread.isAlive());
		draw();
		assertEquals("($0.99)", panel.msg30SecPrice);
		assertEquals("($0.99)", panel.msgWatermarkPrice);
		// A touch just inside the 30-second area leaves the quota at 18 and is30Sec false, so the
		// touch alone does not raise the limit.
		touch(MotionEvent.ACTION_DOWN, MainPanel1.vidu_30_sec_x + 5, MainPanel1.vidu_30_sec_y + 5);
		draw();
		assertEquals(18, editor.getVidUBilling().getUserQuota());
		assertFalse(editor.getVidUBilling().is30Sec());

		// At 25000 ms the video is over the 18-second quota. The error text has -QUOTA- replaced
		// by 18, and no video path is stored.
		pick(video("long.mp4", 25000));
		assertEquals(app.getString(R.string.load_video_error_length_text).replace("-QUOTA-", "18"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("", VidUActivity.session.getVideoPath());

		load(video("trip.mp4", 10000));
		assertEquals("trip.mp4", VidUActivity.session.getVideoFileName());
		ShadowVideoView player = shadowOf(panel);
		assertFalse(panel.isPlaying());
		assertTrue(MainPanel1.paused);

		editor.findViewById(R.id.play_pause_button).performClick();
		draw();
		assertTrue(panel.isPlaying());
		// While playing, fast-forward adds ff_value_when_play to the 5000 ms position, and
		// fast-back then lands at 2750.
		panel.seekTo(5000);
		editor.findViewById(R.id.ff_button).performClick();
		draw();
		assertEquals(5000 + MainPanel1.ff_value_when_play, panel.getCurrentPosition());
		editor.findViewById(R.id.fb_button).performClick();
		draw();
		assertEquals(2750, panel.getCurrentPosition());
		// Reload while playing keeps playback running and shows the restart toast.
		editor.findViewById(R.id.reload_tmove_button).performClick();
		draw();
		assertTrue(panel.isPlaying());
		assertEquals(app.getString(R.string.restart), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		// After pausing, a fast-forward starts the player again. 400 ms later it is still playing;
		// waitFor then polls until it stops and the state reads PAUSED.
		editor.findViewById(R.id.play_pause_button).performClick();
		draw();
		editor.findViewById(R.id.ff_button).performClick();
		draw();
		Thread.sleep(400);
		assertTrue("paused again only on the UI thread", panel.isPlaying());
		AccountTest.waitFor(() -> !panel.isPlaying());
		assertEquals(VidUState.PAUSED, VidUActivity.vidu_state);
	}

	@Test
	public void animationsAndTitlesAreAddedMovedFlippedFlungAndDeleted() throws Exception {
		load(video("trip.mp4", 10000));
		addAnimation(0);
		addTitle("Hello");
		// Index 0 of the opened package is Ball, and the title is added after it, so their list
		// positions follow that order.
		assertEquals(2, MainPanel1.sprites.size());
		assertEquals("Ball", MainPanel1.params.get(0).getAniName());
		assertEquals("title", MainPanel1.params.get(1).getAniType());
		assertEquals("Hello", MainPanel1.params.get(1).getText());
		draw();

		AnimatedSprite ball = MainPanel1.sprites.get(0);
		int x = ball.getXP(), y = ball.getYP();
		// A press 5 px inside the ball's corner touches only the ball. Moving the pointer by 100,
		// 40 moves the ball by the same amount, and the params' show Y follows.
		touch(MotionEvent.ACTION_DOWN, x + 5, y + 5);
		assertTrue(ball.isTouched());
		assertFalse(MainPanel1.sprites.get(1).isTouched());
		touch(MotionEvent.ACTION_MOVE, x + 105, y + 45);
		assertEquals(x + 100, ball.getXP());
		assertEquals(y + 40, (int) MainPanel1.params.get(0).getShowY());

		longPress(0);
		assertTrue(ball.getFlippedHorizontally());
		// Both fling components are scaled by the same factor: 3000 becomes speed 10 and -1500
		// becomes -5.
		panel.onFling(null, null, 3000, -1500);
		assertTrue(MainPanel1.params.get(0).getFlung());
		assertEquals(10f, ball.speed.getXv(), 0);
		assertEquals(-5f, ball.speed.getYv(), 0);

		AnimatedSprite title = MainPanel1.sprites.get(1);
		// Moves the touch from the ball to the title so that the next long press acts on the
		// title; item 0 on a title opens its text prefilled.
		MainPanel1.sprites.get(0).setTouched(false, -1, -1);
		title.setTouched(true, 1, 1);
		longPress(0);
		EditText text = (EditText) CustomAnimationDialog.okButton.getRootView().findViewById(R.id.imageText);
		assertEquals("Hello", text.getText().toString());
		text.setText("Bye");
		CustomAnimationDialog.okButton.performClick();
		assertEquals("Bye", MainPanel1.params.get(1).getText());

		title.setTouched(true, 1, 1);
		// Item 1 deletes the touched title. After one draw a single sprite and a single params
		// entry remain, so the two lists are pruned together.
		longPress(1);
		draw();
		assertEquals(1, MainPanel1.sprites.size());
		assertEquals(1, MainPanel1.params.size());

		// The flung ball stays while it is within its own size of the video area, then leaves.
		Rect area = new Rect(-ball.getSpriteWidth(), -ball.getSpriteHeight(),
				MainPanel1.vidWidth + ball.getSpriteWidth() + 1, MainPanel1.vidHeight + ball.getSpriteHeight() + 1);
		while (!ball.getDead()) {
			assertTrue(area.contains(ball.getXP(), ball.getYP()));
			draw();
		}
		// Once dead it lies outside that area, and the next draw removes it from the sprite list.
		assertFalse(area.contains(ball.getXP(), ball.getYP()));
		draw();
		assertEquals(0, MainPanel1.sprites.size());
	}

	@Test
	public void tmoveHideRemoveAllAndBackOfferSave() throws Exception {
		load(video("trip.mp4", 10000));
		addAnimation(1);
		AnimatedSprite box = MainPanel1.sprites.get(0);
		ShadowVideoView player = shadowOf(panel);
		panel.seekTo(1000);
		// Entering tmove mode at 1000 ms gives two sprite entries, although only one animation was
		// added.
		editor.findViewById(R.id.reload_tmove_button).performClick();
		draw();
		assertTrue(MainPanel1.tmove_mode);
		assertEquals(2, MainPanel1.sprites.size());
		touch(MotionEvent.ACTION_DOWN, box.getXP() + 5, box.getYP() + 5);
		// Moves happen at 1000, 1500 and 2000 ms, then the position is set to 2500. The fb click
		// ends tmove mode at 2500, which becomes both the end time and the last point's tick, even
		// though the last move came at 2000.
		for (int step = 1; step <= 3; step++) {
			touch(MotionEvent.ACTION_MOVE, box.getXP() + 25, box.getYP() + 15);
			panel.seekTo(1000 + step * 500);
		}
		editor.findViewById(R.id.fb_button).performClick();
		draw();
		AniParams moved = MainPanel1.params.get(0);
		assertFalse(MainPanel1.tmove_mode);
		assertEquals(2500, moved.getEndTMoveTime());
		assertEquals(3, moved.tmovePoints.size());
		assertEquals(1000, moved.tmovePoints.get(0).tmoveTickTime);
		assertEquals(2500, moved.tmovePoints.get(2).tmoveTickTime);

		box.setTouched(true, 1, 1);
		panel.seekTo(3000);
		// Hide for the touched sprite at 3000 ms sets its away time to that position.
		editor.findViewById(R.id.hide_endtmove_button).performClick();
		draw();
		assertEquals(3000f, moved.getAwayTime(), 0);

		RoboMenu options = new RoboMenu(editor);
		editor.onCreateOptionsMenu(options);
		// The third options item asks for confirmation; the positive button removes every sprite.
		editor.onOptionsItemSelected(options.getItem(2));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, MainPanel1.sprites.size());

		// With unsaved changes, back shows the save dialog instead of finishing the activity.
		editor.onBackPressed();
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof SaveStoryDialog);
		assertFalse(editor.isFinishing());
	}

	@Test
	public void onlyVideosWithinTheQuotaAreValid() throws Exception {
		// At an 18-second quota the cut-off lies between 18900 and 19000 ms, and 29000 passes at
		// 30. A file with no registered duration is rejected.
		assertTrue(VidUUtils.isVideoLengthValid(video("a.mp4", 18900).getPath(), 18));
		assertFalse(VidUUtils.isVideoLengthValid(video("b.mp4", 19000).getPath(), 18));
		assertTrue(VidUUtils.isVideoLengthValid(video("c.mp4", 29000).getPath(), 30));
		File unreadable = new File(app.getExternalFilesDir(null), "d.mp4");
		new FileOutputStream(unreadable).close();
		assertFalse(VidUUtils.isVideoLengthValid(unreadable.getPath(), 18));
	}

	@Test
	public void tmoveTicksSpreadEvenlyWithTheLastAtTheEnd() {
		AniParams ap = new AniParams();
		ap.addTPoint(1, 1);
		ap.addTPoint(2, 2);
		ap.addTPoint(3, 3);
		ap.setStartTMoveTime(100);
		ap.setEndTMoveTime(1100);
		// With three points from 100 to 1100, the first tick is the start and the last is the end.
		// The middle tick is 433, which is 100 + 1000 / 3 truncated, not the midpoint 600.
		ap.prepareTMove(640, 480);
		assertEquals(100, ap.tmovePoints.get(0).tmoveTickTime);
		assertEquals(433, ap.tmovePoints.get(1).tmoveTickTime);
		assertEquals(1100, ap.tmovePoints.get(2).tmoveTickTime);
	}

	@Test
	public void aCloneKeepsItsFlipsAndATitleStyleOfItsOwn() {
		AniParams title = new AniParams();
		title.setTextAnimationData(new TextAnimationData("Hi", true, false, false, 1, 2, 3, TextAnimationEffect.Glow));
		title.isFlippedVertically = true;
		title.isFlippedHorizontally = true;
		// The clone keeps both flips. Replacing the clone's text data leaves the original's text
		// and font size unchanged, and a clone of the clone carries the Stroke effect.
		AniParams copy = title.clone();
		assertTrue(copy.isFlippedVertically && copy.isFlippedHorizontally);
		copy.setTextAnimationData(new TextAnimationData("Bye", false, true, true, 4, 5, 1, TextAnimationEffect.Stroke));
		assertEquals("Hi", title.getTextAnimationData().getText());
		assertEquals(3, title.getTextAnimationData().getFontSize());
		assertEquals(TextAnimationEffect.Stroke, copy.clone().getTextAnimationData().getEffect());
	}

	@Test
	public void deadSpritesLeaveSpritesAndParamsTogetherInOneDraw() throws Exception {
		load(video("trip.mp4", 10000));
		addAnimation(0);
		addAnimation(1);
		addAnimation(2);
		// Marks the first two of three sprites dead. One draw removes them and their params at the
		// same indices, leaves Tree, and does not switch the editor to HIDE.
		MainPanel1.sprites.get(0).setDead(true);
		MainPanel1.sprites.get(1).setDead(true);
		draw();
		assertEquals(1, MainPanel1.sprites.size());
		assertEquals(1, MainPanel1.params.size());
		assertEquals("Tree", MainPanel1.params.get(0).getAniName());
		assertNotEquals(VidUState.HIDE, VidUActivity.vidu_state);
	}

	@Test
	public void eachTitleStyleChangesThePreview() throws Exception {
		load(video("trip.mp4", 10000));
		editor.findViewById(R.id.animation_launch_button).performClick();
		CustomAnimationDialog.changeTab(1);
		android.view.View tab = CustomAnimationDialog.okButton.getRootView();
		android.widget.ImageView preview = (android.widget.ImageView) tab.findViewById(R.id.imageView);
		((EditText) tab.findViewById(R.id.imageText)).setText("Hello");
		int[] controls = { R.id.imageStyleBold, R.id.imageStyleItalic, R.id.imageStyleUnderline, R.id.imageStyleGlow,
				R.id.imageTextColorSelect, R.id.imageBackgroundColorSelect, R.id.imageTextSizeSelect };
		// Every style control must change the preview bitmap. Colour pickers get a press a third
		// of the way across their field and then OK, list pickers get item 4, and plain toggles
		// are only clicked.
		for (int control : controls) {
			Bitmap before = ((android.graphics.drawable.BitmapDrawable) preview.getDrawable()).getBitmap();
			tab.findViewById(control).performClick();
			AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
			if (picker instanceof com.brivetia.textanimation.ColorPickerDialog) {
				android.view.View field = picker.findViewById(R.id.color_picker_view);
				field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, field.getWidth() / 3f, 10, 0));
				picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			} else if (picker != null && picker.getListView() != null) {
				shadowOf(picker).clickOnItem(4);
			}
			idle();
			assertFalse("control " + control, before.sameAs(((android.graphics.drawable.BitmapDrawable) preview.getDrawable()).getBitmap()));
			// Clears the latest dialog so that the next plain toggle is not taken for the previous
			// control's picker.
			ShadowAlertDialog.reset();
		}
		assertFalse(VidUActivity.tad1.isBold());
		assertEquals(com.brivetia.textanimation.TextAnimationEffect.Glow, VidUActivity.tad1.getEffect());
		assertEquals(5, VidUActivity.tad1.getFontSize());
		// OK adds the styled title as the first params entry, since no animation came before it.
		CustomAnimationDialog.okButton.performClick();
		assertEquals("Hello", MainPanel1.params.get(0).getText());
	}

	@Test
	public void theCameraRecordsIntoANewFileThatTheStoryUses() throws Exception {
		draw();
		// A touch on the camera area starts a capture with an 18-second limit, matching the quota.
		// shot_video_uri is created empty here to stand for the recording.
		touch(MotionEvent.ACTION_DOWN, MainPanel1.video_camera_x + 5, MainPanel1.video_camera_y + 5);
		Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
		assertEquals(18, camera.getIntExtra(android.provider.MediaStore.EXTRA_DURATION_LIMIT, 0));
		new FileOutputStream(MainPanel1.shot_video_uri.getPath()).close();
		// With null result data, the stored video path comes from shot_video_uri.
		editor.onActivityResult(2, Activity.RESULT_OK, null);
		assertEquals(MainPanel1.shot_video_uri.getPath(), VidUActivity.session.getVideoPath());
	}

	@Test
	public void aPickedFileUriAndARecordedContentUriGiveTheirFiles() throws Exception {
		File picked = video("picked.mp4", 5000);
		// A file Uri gives its path directly, while the content Uri below is resolved through
		// Gallery.query to its path parameter.
		editor.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertEquals(picked.getPath(), VidUActivity.session.getVideoPath());
		File recorded = video("recorded.mp4", 5000);
		editor.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.test/video/2?path=" + Uri.encode(recorded.getPath()))));
		assertEquals(recorded.getPath(), VidUActivity.session.getVideoPath());
	}
}
