/*
 * Launches the app's launcher activity, Splash, and checks what the first run and later runs do.
 * launch taps the splash and polls until the next activity intent is known. The first test expects
 * the default package to be unpacked into the external files folder, the first-install flag to be
 * cleared and the stored quota to become 18. The second expects no unpacking once that flag is
 * already false.
 */
package com.brivetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	/** Runs the launcher as the host would, until the activity it opens next is known. */
	static Intent launch() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Splash splash = (Splash) Robolectric.buildActivity(Splash.class, launcher).setup().get();
		// A single ACTION_DOWN at (1, 1), as a tap on the splash.
		splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Intent next = null;
		// The loop waits at most 100 × 50 ms = 5 s, idling the main looper each time, and returns
		// null if nothing was started.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(app).getNextStartedActivity();
		}
		return next;
	}

	@Test
	public void firstLaunchUnzipsTheDefaultPackageAndOpensTheMainMenu() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Util.setUserQuota(app, 45);

		Intent next = launch();

		assertEquals("com.brivetia.ENTERAPP", next.getAction());
		// The custom ENTERAPP action must resolve through the manifest to the main menu.
		assertEquals(VidUMainMenu.class.getName(), app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
		File json = new File(app.getExternalFilesDir(null), "packages/default/_package.json");
		// Unpacking may finish after the intent is sent, so the file is polled for up to 5 s.
		for (int i = 0; i < 100 && !json.exists(); i++)
			Thread.sleep(50);
		assertTrue(json.exists());
		assertTrue(new File(json.getParentFile(), "ball.png").exists());
		assertFalse(Util.getTipBoolean(app, "FIRST_INSTALL"));
		// A stored quota of 45 comes back as 18 after the first launch.
		assertEquals(18, Util.getUserQuota(app));
	}

	@Test
	public void laterLaunchesLeaveTheDeletedDefaultPackageAlone() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Util.setTipBoolean(app, "FIRST_INSTALL", false);

		launch();

		assertFalse(new File(app.getExternalFilesDir(null), "packages/default").exists());
	}
}
