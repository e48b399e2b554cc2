/*
 * Tests the package dialog against a VidUService serving the stubs data folder; its URL is written
 * to preferences before any activity is built. openPackages opens the dialog from the main menu's
 * settings button and waits until the dialog shows and its wait dialog has closed, because gallery
 * content loads asynchronously. The tests browse, open and delete the local package, list, buy and
 * download service packages, download with an icon file absent, switch tabs, check icon cache
 * freshness, and check the download offer on a new story. After each test the current service
 * stops and the billing test store is reset.
 */
package com.brivetia;

import static com.brivetia.AccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivetia.billing.util.IabHelper;
import com.brivetia.component.Unzip;
import com.brivetia.component.VidUUtils;
import com.brivetia.service.VidUService;
import com.brivetia.textanimation.CustomAnimationDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PackagesTest {

	private VidUService service;
	private Application app;

	@Before
	public void installDefaultPackage() throws Exception {
		service = new VidUService(0, new File("stubs/vidu-service/data"), 60);
		app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the URL is in place before any dialog reads it.
		VidUUtils.getPreferences(app).edit().putString("vidu_service_url", service.getUrl()).commit();
		Util.setTipBoolean(app, "ASK_TIPS", false);
		Util.setTipBoolean(app, "main_menu", false);
		new Unzip("default.zip", app.getExternalFilesDir(null) + "/packages/default/", true, app).unzip();
	}

	@After
	public void stopService() {
		service.stop();
		IabHelper.resetTestStore(false);
	}

	/** The main menu with its packages dialog open, once the dialog has shown. */
	private VidUMainMenu openPackages() throws InterruptedException {
		VidUMainMenu menu = Robolectric.buildActivity(VidUMainMenu.class).setup().get();
		menu.findViewById(R.id.settings_button).performClick();
		// Both conditions must hold, because the dialog can be showing while its wait dialog still
		// covers it.
		waitFor(() -> VidUMainMenu.customAnimationDialog.isShowing() && !CustomAnimationDialog.customAnimationWaitDialog.isShowing());
		return menu;
	}

	private static String label(GridView grid, int position) {
		// Builds a fresh cell for the position and reads the text of its ani_name label.
		return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.ani_name)).getText().toString();
	}

	@Test
	public void localGalleryOpensBacksAndDeletesAPackage() throws Exception {
		openPackages();
		GridView local = CustomAnimationDialog.gv_local;
		// Two local entries: the Default package and a second entry with an empty label, which the
		// next test clicks to reach the service gallery.
		assertEquals(2, local.getAdapter().getCount());
		assertEquals("Default", label(local, 0));
		assertEquals("", label(local, 1));

		// Opening the package lists three animations with Ball first, and back restores the two
		// package entries.
		local.performItemClick(null, 0, 0);
		assertEquals(3, local.getAdapter().getCount());
		assertEquals("Ball", label(local, 0));
		CustomAnimationDialog.back_to_local_gallery.performClick();
		assertEquals(2, local.getAdapter().getCount());

		local.performItemClick(null, 0, 0);
		// The delete confirmation's positive button removes the packages/default folder and its
		// entry.
		CustomAnimationDialog.delete_package.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, local.getAdapter().getCount());
		assertFalse(new File(app.getExternalFilesDir(null), "packages/default").exists());
	}

	@Test
	public void serviceGalleryDownloadsAFreePackageAndOffersThePremiumOne() throws Exception {
		openPackages();
		CustomAnimationDialog.gv_local.performItemClick(null, 1, 0);
		GridView service = CustomAnimationDialog.gv_vidutv;
		// The service lists two packages; the first carries a $- label, and the second shows an
		// icon.
		assertEquals(2, service.getAdapter().getCount());
		assertEquals("$-Halloween", label(service, 0));
		assertNotNull(((ImageView) service.getAdapter().getView(1, null, service).findViewById(R.id.ani_ico)).getDrawable());
		assertNotNull(VidUUtils.returnIconPathIfCurrent("sea", app, "2026-12-01T10:00:00", true, ""));

		service.performItemClick(null, 0, 0);
		// The download button's tag is set once the selected package's details have loaded. This
		// package offers a purchase at $0.99, and clicking it changes neither the label nor the
		// installed packages.
		waitFor(() -> CustomAnimationDialog.download_package.getTag() != null);
		assertEquals("$0.99-" + app.getString(R.string.buy_package) + " [halloween]", CustomAnimationDialog.download_package.getText().toString());
		CustomAnimationDialog.download_package.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("$0.99-" + app.getString(R.string.buy_package) + " [halloween]", CustomAnimationDialog.download_package.getText().toString());
		assertFalse(VidUUtils.packageExists("halloween", app));

		CustomAnimationDialog.back_to_gallery.performClick();
		// Cleared by hand so that the next wait sees the second package's details rather than the
		// tag left from the first.
		CustomAnimationDialog.download_package.setTag(null);
		service.performItemClick(null, 1, 0);
		waitFor(() -> CustomAnimationDialog.download_package.getTag() != null);
		assertEquals(2, service.getAdapter().getCount());
		assertEquals(app.getString(R.string.download_package) + " [sea]", CustomAnimationDialog.download_package.getText().toString());
		CustomAnimationDialog.download_package.performClick();
		// Waits until sea is installed and the main menu grid shows three entries with Sea second;
		// five animations are then counted across the package folders.
		waitFor(() -> VidUUtils.packageExists("sea", app) && VidUMainMenu.gridview1.getAdapter().getCount() == 3);
		assertEquals("Sea", label(VidUMainMenu.gridview1, 1));
		assertEquals(5, VidUUtils.populateDownloadedAnimationsFromJSONFilesInsidePackagesFolders(app));
	}

	@Test
	public void aPackageWithAnIconMissingStillDownloadsItself() throws Exception {
		File sea = new File(java.nio.file.Files.createTempDirectory("data").toFile(), "sea");
		sea.mkdirs();
		// Copies every file of the sea stub except wave_ico.png into a temporary folder, and the
		// service is restarted on that folder.
		for (File f : new File("stubs/vidu-service/data/sea").listFiles())
			if (!f.getName().equals("wave_ico.png"))
				java.nio.file.Files.copy(f.toPath(), new File(sea, f.getName()).toPath());
		service.stop();
		service = new VidUService(0, sea.getParentFile(), 60);
		VidUUtils.getPreferences(app).edit().putString("vidu_service_url", service.getUrl()).commit();
		openPackages();
		CustomAnimationDialog.gv_local.performItemClick(null, 1, 0);
		CustomAnimationDialog.gv_vidutv.performItemClick(null, 0, 0);
		waitFor(() -> CustomAnimationDialog.download_package.getTag() != null);
		CustomAnimationDialog.download_package.performClick();
		waitFor(() -> VidUUtils.packageExists("sea", app));
		assertTrue(VidUUtils.packageExists("sea", app));
	}

	@Test
	public void aDialogWithoutTheLocalTabSwitchesBetweenItsTabs() throws Exception {
		VidUMainMenu menu = openPackages();
		// Builds a second dialog with other options; switching its tabs must still end with the
		// wait dialog closed.
		new CustomAnimationDialog(menu, 600, 400, null, 0, false, true, true);
		CustomAnimationDialog.changeTab(1);
		CustomAnimationDialog.changeTab(0);
		waitFor(() -> !CustomAnimationDialog.customAnimationWaitDialog.isShowing());
	}

	@Test
	public void iconCacheAnswersOnlyWhileCurrent() throws Exception {
		JSONObject gallery = new JSONObject("{\"packages\":[{\"packageName\":\"sea\",\"updated\":\"1\"}]}");
		VidUUtils.writeJSONToCache("sea", true, app, gallery);
		// A cached gallery JSON alone gives no icon. Once a PNG is saved, the path is returned
		// only while the requested updated value matches the cached one: 1 does, 2 does not.
		assertNull(VidUUtils.returnIconPathIfCurrent("sea", app, "1", true, ""));
		VidUUtils.saveBitmapToPNG(android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888), app, "sea", true, "");
		assertNotNull(VidUUtils.returnIconPathIfCurrent("sea", app, "1", true, ""));
		assertNull(VidUUtils.returnIconPathIfCurrent("sea", app, "2", true, ""));

		// For a package's own items the icon name must also match: fish_ico.png is found,
		// wave_ico.png is not.
		VidUUtils.writeJSONToCache("sea", false, app, new JSONObject("{\"updated\":\"1\",\"items\":[]}"));
		VidUUtils.saveBitmapToPNG(android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888), app, "sea", false, "fish_ico.png");
		assertTrue(VidUUtils.returnIconPathIfCurrent("sea", app, "1", false, "fish_ico.png").endsWith("fish_ico.png"));
		assertNull(VidUUtils.returnIconPathIfCurrent("sea", app, "2", false, "fish_ico.png"));
		assertNull(VidUUtils.returnIconPathIfCurrent("sea", app, "1", false, "wave_ico.png"));
	}

	@Test
	public void newStoryWithFewAnimationsOffersADownloadFirst() {
		VidUMainMenu menu = Robolectric.buildActivity(VidUMainMenu.class).setup().get();
		// With only the default package installed, New story asks about downloading first;
		// declining still starts VidUActivity with newstory set to 1.
		menu.findViewById(R.id.new_story_button).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.ask_download), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent editor = shadowOf(app).getNextStartedActivity();
		assertEquals(VidUActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(1, editor.getIntExtra("newstory", 0));
	}
}
