/*
 * Checks that story drafts persist and that My Stories acts on them. One draft is saved, reloaded
 * and compared field by field with the editor's shared static state: MainPanel1.params, sprites
 * and video size, and VidUActivity.session. My Stories must then play, edit, copy and delete rows.
 * Going back and discarding must leave the saved files untouched. The editor fields are rebuilt by
 * hand after each new activity, because the inherited helpers use them.
 */
package com.brivetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.brivetia.component.AniParams;
import com.brivetia.component.StoryEditorSession;
import com.brivetia.component.UIStory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class StoriesTest extends EditorRun {

	@Test
	public void everyFieldOfADraftComesBack() throws Exception {
		String path = saveStory(video("trip.mp4", 10000), "Trip", R.id.vidu_save_story_button);
		// The copy is independent of the static list, so later changes to that list cannot alter
		// what is compared.
		Vector<AniParams> saved = new Vector<AniParams>(MainPanel1.params);
		List<AniParams> loaded = items(path);
		assertEquals(saved.size(), loaded.size());
		for (int i = 0; i < saved.size(); i++) {
			AniParams a = saved.get(i), b = loaded.get(i);
			assertEquals(a.getAniType(), b.getAniType());
			assertEquals(a.getAniPackage(), b.getAniPackage());
			assertEquals(a.getAniFileName(), b.getAniFileName());
			assertEquals(a.getAniIcoFileName(), b.getAniIcoFileName());
			assertEquals(a.getAniName(), b.getAniName());
			assertEquals(a.getNumFrames(), b.getNumFrames());
			assertEquals(a.getFrameRate(), b.getFrameRate());
			assertEquals(a.getTimeOut(), b.getTimeOut());
			assertEquals(a.getAniKeywords(), b.getAniKeywords());
			assertEquals(a.getPercentWidth(), b.getPercentWidth());
			assertEquals(a.getPercentHeight(), b.getPercentHeight());
			assertEquals(a.getShowTime(), b.getShowTime(), 0);
			assertEquals(a.getAwayTime(), b.getAwayTime(), 0);
			// The draft holds pixel positions while the loaded item holds percents of the video
			// size. They are converted before comparing, within 0.01.
			assertEquals(a.getShowXInPercent(a.getShowX(), MainPanel1.vidWidth), b.getShowXP(), 0.01);
			assertEquals(a.getShowYInPercent(a.getShowY(), MainPanel1.vidHeight), b.getShowYP(), 0.01);
			assertEquals(a.getFlung(), b.getFlung());
			// Flip state lives on the sprites, so the sprite at the same index is the reference.
			assertEquals(MainPanel1.sprites.get(i).getFlippedHorizontally(), b.isFlippedHorizontally);
			assertEquals(MainPanel1.sprites.get(i).getFlippedVertically(), b.isFlippedVertically);
			assertEquals(a.getText(), b.getText());
			assertEquals(a.getTextAnimationDataString(), b.getTextAnimationDataString());
			assertEquals(a.tmovePoints.size(), b.tmovePoints.size());
			for (int p = 0; p < a.tmovePoints.size(); p++) {
				// For each move point only the X percent and the tick time are compared.
				assertEquals(a.getTMoveXInPercent(a.tmovePoints.get(p).tmovePosX, MainPanel1.vidWidth), b.tmovePoints.get(p).tmovePosXP, 0.01);
				assertEquals(a.tmovePoints.get(p).tmoveTickTime, b.tmovePoints.get(p).tmoveTickTime);
			}
		}
		// At least the first item is flipped, so a true flag is tested, not only the default.
		assertTrue(loaded.get(0).isFlippedHorizontally);

		// Reopening the folder through a fresh session must restore the name, the description, the
		// video and the last-save stamp.
		StoryEditorSession again = new StoryEditorSession(app, path, false);
		assertEquals("Trip", again.getStoryName());
		assertEquals("At sea", again.getStoryDescription());
		assertEquals(VidUActivity.session.getVideoPath(), again.getVideoPath());
		assertEquals("trip.mp4", again.getVideoFileName());
		assertEquals(VidUActivity.session.getStoryLastSave(), again.getStoryLastSave());
		assertEquals(path, again.loadPropertiesForStory(path + "/story.properties").getAssetsPath());
	}

	@Test
	public void myStoriesPlaysEditsCopiesAndDeletes() throws Exception {
		String first = saveStory(video("trip.mp4", 10000), "Trip", R.id.vidu_save_story_button);
		closeEditor();
		openNewStory();
		load(video("walk.mp4", 8000));
		addAnimation(2);
		// Back press opens the save dialog; saving through it finishes the editor and leaves a
		// second story folder.
		editor.onBackPressed();
		SaveStoryDialog save = (SaveStoryDialog) ShadowDialog.getLatestDialog();
		((TextView) save.findViewById(R.id.vidu_story_title)).setText("Walk");
		save.findViewById(R.id.vidu_save_story_button).performClick();
		assertTrue(editor.isFinishing());
		String second = VidUActivity.session.getAssetsPath();
		assertNotEquals(first, second);

		ListView rows = myStories();
		// Walk, saved last, is listed above Trip.
		assertEquals("Walk", ((TextView) row(rows, 1).findViewById(R.id.story_name)).getText().toString());
		assertEquals("Trip", ((TextView) row(rows, 2).findViewById(R.id.story_name)).getText().toString());

		rows.performItemClick(null, 2, 0);
		Intent play = shadowOf(app).getNextStartedActivity();
		// Tapping a row plays the story in player-only mode.
		assertEquals(1, play.getIntExtra("playeronly", 0));

		row(rows, 2).findViewById(R.id.list_edit_button).performClick();
		Intent edit = shadowOf(app).getNextStartedActivity();
		closeEditor();
		// The editor is rebuilt from the edit intent and the shared fields are reset to it. The
		// Trip draft's four sprites, text, flip and move points must come back.
		controller = Robolectric.buildActivity(VidUActivity.class, edit).setup();
		editor = controller.get();
		panel = (MainPanel1) ((android.view.ViewGroup) editor.findViewById(R.id.main_layout)).getChildAt(0);
		idle();
		draw();
		assertEquals(4, MainPanel1.sprites.size());
		assertEquals("Hello", MainPanel1.params.get(1).getText());
		assertTrue(MainPanel1.sprites.get(0).getFlippedHorizontally());
		assertEquals(2, MainPanel1.params.get(2).tmovePoints.size());

		row(rows, 2).findViewById(R.id.list_edit_as_new_button).performClick();
		closeEditor();
		controller = Robolectric.buildActivity(VidUActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		editor = controller.get();
		panel = (MainPanel1) ((android.view.ViewGroup) editor.findViewById(R.id.main_layout)).getChildAt(0);
		idle();
		draw();
		// Edit-as-new gives a copy with a new name prefix and its own folder, holding the same
		// four sprites.
		assertTrue(VidUActivity.session.getStoryName().startsWith(app.getString(R.string.copy_at)));
		assertNotEquals(first, VidUActivity.session.getAssetsPath());
		assertEquals(4, MainPanel1.sprites.size());

		row(rows, 1).findViewById(R.id.list_delete_button).performClick();
		// Confirming deletion removes Walk's folder from storage, and the list then reports 2
		// rows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(second).exists());
		assertEquals(2, rows.getAdapter().getCount());
	}

	@Test
	public void discardingOnBackLeavesTheSavedStoryAsItWas() throws Exception {
		String path = saveStory(video("trip.mp4", 10000), "Trip", R.id.vidu_save_story_button);
		int saved = items(path).size();
		addAnimation(2);
		editor.onBackPressed();
		SaveStoryDialog save = (SaveStoryDialog) ShadowDialog.getLatestDialog();
		save.findViewById(R.id.vidu_cancel_button).performClick();
		assertTrue(editor.isFinishing());
		// After cancel the item count and the story name match the saved state, so the two added
		// animations were never written.
		assertEquals(saved, items(path).size());
		UIStory story = new StoryEditorSession(app).loadPropertiesForStory(path + "/story.properties");
		assertEquals("Trip", story.getStoryName());
	}
}
