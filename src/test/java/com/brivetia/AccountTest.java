/*
 * Runs the app's screens under Robolectric against a stub service started fresh for each test from
 * stub data and pointed at through settings. It covers the tips question and tips management, the
 * main menu options, the registration form's checks, and a register, logout, login round with the
 * quota read at the next start. Background work is driven by polling with the main looper idled in
 * between, and dialogs and toasts are read through Robolectric shadows.
 */
package com.brivetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brivetia.component.VidUUtils;
import com.brivetia.service.VidUService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private VidUService service;
	private Application app;

	@Before
	public void startService() throws Exception {
		// The last argument, 60, is what the quota check at the end of the register test expects
		// to read back.
		service = new VidUService(0, new File("stubs/vidu-service/data"), 60);
		app = RuntimeEnvironment.getApplication();
		// Storing the stub's URL in vidu_service_url makes the app's clients call the stub instead
		// of the live service.
		VidUUtils.getPreferences(app).edit().putString("vidu_service_url", service.getUrl()).commit();
	}

	@After
	public void stopService() {
		service.stop();
	}

	/** Lets the app's worker threads and the main looper run until the condition holds. */
	public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls up to 200 times with 25 ms between, about five seconds. It returns quietly on
		// timeout, so the assertion that follows is what fails.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			// Idling the main looper runs results that worker threads posted to the UI thread;
			// without it they would never appear.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static void select(VidUMainMenu menu, String title) {
		RoboMenu options = new RoboMenu(menu);
		// The menu is filled through onPrepareOptionsMenu, as the activity would do, and every
		// item whose title matches is then selected.
		menu.onPrepareOptionsMenu(options);
		for (int i = 0; i < options.size(); i++) {
			MenuItem item = options.getItem(i);
			if (item.getTitle().equals(title))
				menu.onOptionsItemSelected(item);
		}
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling after the click runs any work the button's handler posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tipsQuestionSingleTipsAndTheirManagement() {
		VidUMainMenu menu = Robolectric.buildActivity(VidUMainMenu.class).setup().get();
		// With fresh settings the main menu asks about tips as it starts; yes then shows the main
		// menu's own tip.
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.see_tips_question), shadowOf(question).getMessage());
		click(question, DialogInterface.BUTTON_POSITIVE);
		Dialog tip = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.main_menu_tip), ((TextView) tip.findViewById(R.id.one_tip_text)).getText().toString());
		tip.findViewById(R.id.hide_tip).performClick();
		// Hiding one tip turns off only that tip; my_stories stays on.
		assertFalse(Util.getTipBoolean(app, "main_menu"));
		assertTrue(Util.getTipBoolean(app, "my_stories"));

		// Hiding all tips from any tip dialog turns off every name in tips_show_names.
		new TipsDialog(menu, "load_video", -1, -1).findViewById(R.id.hide_all_tips).performClick();
		for (String name : TipsDialog.tips_show_names)
			assertFalse(Util.getTipBoolean(app, name));

		// The third menu option opens tips management, where ticking one tip turns it back on
		// without changing the others.
		select(menu, app.getString(R.string.menu3));
		Dialog management = ShadowDialog.getLatestDialog();
		((CheckBox) management.findViewById(R.id.tips_management_tmove_start_show_cb)).setChecked(true);
		management.findViewById(R.id.tips_management_save_button).performClick();
		assertTrue(Util.getTipBoolean(app, "tmove_start"));
		assertFalse(Util.getTipBoolean(app, "main_menu"));
	}

	@Test
	public void noToTheTipsQuestionTurnsEveryTipOff() {
		Robolectric.buildActivity(VidUMainMenu.class).setup();
		// Answering no turns off both the question itself and every tip.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(Util.getTipBoolean(app, "ASK_TIPS"));
		for (String name : TipsDialog.tips_show_names)
			assertFalse(Util.getTipBoolean(app, name));
	}

	@Test
	public void menuOptionsHelpAboutAndExit() {
		// Turning off the question and the main menu tip keeps any dialog from opening at start
		// and covering the menu checks.
		Util.setTipBoolean(app, "ASK_TIPS", false);
		Util.setTipBoolean(app, "main_menu", false);
		VidUMainMenu menu = Robolectric.buildActivity(VidUMainMenu.class).setup().get();
		select(menu, app.getString(R.string.menu1));
		// The help option opens a view intent, the about option a dialog, and the exit option
		// finishes the menu.
		Intent help = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		select(menu, app.getString(R.string.menu2));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		select(menu, app.getString(R.string.menu5));
		assertTrue(menu.isFinishing());
	}

	private static void fillRegistration(ViewFlipper login, String fname, String email, String password, String retype, boolean agree) {
		((TextView) login.findViewById(R.id.vidu_registration_fname)).setText(fname);
		((TextView) login.findViewById(R.id.vidu_registration_lname)).setText("Lee");
		((TextView) login.findViewById(R.id.vidu_registration_email)).setText(email);
		((TextView) login.findViewById(R.id.vidu_registration_password)).setText(password);
		((TextView) login.findViewById(R.id.vidu_registration_retype_password)).setText(retype);
		((CheckBox) login.findViewById(R.id.i_agree_cb)).setChecked(agree);
	}

	private static String submitRegistration(ViewFlipper login) throws InterruptedException {
		login.findViewById(R.id.vidu_registration_ok_button).performClick();
		// The dialog showing right after the click is taken as the progress dialog, so the wait
		// ends when a different dialog, the result, appears.
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void registrationChecksEachRuleInTurn() throws Exception {
		VidULoginActivity activity = Robolectric.buildActivity(VidULoginActivity.class).setup().get();
		ViewFlipper login = activity.findViewById(R.id.login_view);
		// Child 0 is the registration page, shown first.
		assertEquals(0, login.getDisplayedChild());

		// Each call breaks one rule in turn (blank first name, bad email, different passwords,
		// short password, agreement unchecked) and expects that rule's own message.
		fillRegistration(login, "", "ann@mail.example", "secret1", "secret1", true);
		assertEquals(app.getString(R.string.vidu_registration_login_form_blank), submitRegistration(login));
		fillRegistration(login, "Ann", "ann-at-mail", "secret1", "secret1", true);
		assertEquals(app.getString(R.string.vidu_registration_email_not_formed_well), submitRegistration(login));
		fillRegistration(login, "Ann", "ann@mail.example", "secret1", "secret2", true);
		assertEquals(app.getString(R.string.vidu_registration_form_password_not_match), submitRegistration(login));
		fillRegistration(login, "Ann", "ann@mail.example", "short", "short", true);
		assertEquals(app.getString(R.string.vidu_registration_form_password_too_short), submitRegistration(login));
		fillRegistration(login, "Ann", "ann@mail.example", "secret1", "secret1", false);
		assertEquals(app.getString(R.string.vidu_reg_blank_i_agree), submitRegistration(login));
		// No failed attempt stores a token.
		assertFalse(VidUUtils.isAuthenticated(app));
	}

	@Test
	public void registerLogOutLogInAndTheQuotaAtTheNextStart() throws Exception {
		VidULoginActivity activity = Robolectric.buildActivity(VidULoginActivity.class).setup().get();
		ViewFlipper login = activity.findViewById(R.id.login_view);
		fillRegistration(login, "Ann", "ann@mail.example", "secret1", "secret1", true);
		login.findViewById(R.id.vidu_registration_ok_button).performClick();
		// Child 2 is the account page, reached only after the service accepts the registration and
		// the login is stored.
		waitFor(() -> login.getDisplayedChild() == 2);
		assertTrue(VidUUtils.isAuthenticated(app));
		assertEquals("ann@mail.example", ((TextView) login.findViewById(R.id.vidu_account_name)).getText().toString());

		login.findViewById(R.id.log_out_btn).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.logged_out_message), ShadowToast.getTextOfLatestToast());
		assertFalse(VidUUtils.isAuthenticated(app));
		// After logout the login page, child 1, shows instead of registration, because the
		// registered flag is kept.
		assertEquals(1, login.getDisplayedChild());

		((TextView) login.findViewById(R.id.vidu_login_email)).setText("ann@mail.example");
		((TextView) login.findViewById(R.id.vidu_login_password)).setText("wrong12");
		login.findViewById(R.id.vidu_login_ok_button).performClick();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
		// A wrong password shows the service's reason phrase as the message.
		assertEquals("Unauthorized", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		((TextView) login.findViewById(R.id.vidu_login_password)).setText("secret1");
		login.findViewById(R.id.vidu_login_ok_button).performClick();
		waitFor(() -> login.getDisplayedChild() == 2);
		assertEquals("ann@mail.example", ((TextView) login.findViewById(R.id.vidu_account_name)).getText().toString());

		// Clearing the first-install flag makes the restarted splash screen skip first-launch
		// setup, so it reads the quota for the logged-in account.
		Util.setTipBoolean(app, "FIRST_INSTALL", false);
		SplashTest.launch();
		assertEquals(60, Util.getUserQuota(app));
	}
}
