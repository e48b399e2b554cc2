package com.brivetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.brivetia.component.VidUUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part of starting the app (mvn test -Dtest=StartApp): it launches the activity the
 * manifest names as launcher, follows each intent the app sends to the activity the manifest
 * resolves it to, and saves the last screen shown as target/start.png. With
 * -Dvidu.service=URL the app's vidu_service_url setting points at that service first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String service = System.getProperty("vidu.service");
		// Written with commit before the first activity is built, so that activity already reads
		// the new URL.
		if (service != null)
			VidUUtils.getPreferences(app).edit().putString("vidu_service_url", service).commit();

		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity shown = null;
		while (intent != null) {
			// resolveActivity gives null for an intent no activity matches, and then this line
			// throws.
			String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
			shown = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
			intent = null;
			for (int i = 0; i < 100 && intent == null; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
				intent = shadowOf(app).getNextStartedActivity();
			}
		}
		View screen = shown.getWindow().getDecorView();
		// The size comes from the w800dp-h480dp-land qualifiers. NATIVE graphics mode makes draw
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Relative to the working directory, the project root under mvn.
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Shown: " + shown.getClass().getName() + ", saved target/start.png");
	}
}
