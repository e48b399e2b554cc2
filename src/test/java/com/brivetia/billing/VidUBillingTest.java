/*
 * Tests VidUBilling's inventory, purchase and consume handling against the in-app billing helper's
 * test store. That store answers each listener within the call, so results are ready as soon as
 * checkInventory returns. Every test runs signed in, and the store is emptied after each test
 * because it is static. The free quota is 18. A 30-second purchase gives 30, and only if its
 * payload is the SKU, a dash and the signed-in email.
 */
package com.brivetia.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brivetia.AccountTest;
import com.brivetia.Util;
import com.brivetia.VidUMainMenu;
import com.brivetia.billing.util.IabHelper;
import com.brivetia.component.VidUUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VidUBillingTest {

	private Activity activity;

	@Before
	public void signIn() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The email set here is what purchase payloads must end with to count.
		VidUUtils.setLoginInfo(activity, "token", "ann@mail.example");
	}

	@After
	public void emptyStore() {
		// Clears every test purchase and re-enables setup, so one test's store cannot leak into
		// the next.
		IabHelper.resetTestStore(false);
	}

	private VidUBilling checked(String sku) {
		VidUBilling vb = new VidUBilling(activity);
		// With null only the base SKUs are checked; a package SKU adds that package to the query.
		vb.checkInventory(sku);
		return vb;
	}

	@Test
	public void unpaidInventoryReadsPricesAndOwnsNothing() {
		VidUBilling vb = checked(null);
		assertTrue(vb.getIsDone());
		assertFalse(vb.getIsError());
		assertEquals(18, vb.getUserQuota());
		assertFalse(vb.is30Sec());
		assertFalse(vb.isNoWatermark());
		assertEquals("$0.99", vb.get30SecPrice());
		assertEquals("$0.99", vb.getNoWatermarkPrice());

		// The purchase flow always reports a cancel, so buying ends in an error and the quota
		// stays 18.
		vb.buyPremium(VidUBilling.SKU_VIDU30SEC, null);
		assertTrue(vb.getIsError());
		assertEquals(18, vb.getUserQuota());

		VidUBilling pack = checked("premium_package_halloween");
		assertFalse(pack.isPackage());
		assertEquals("$0.99", pack.getPackagePrice());
	}

	@Test
	public void aPurchaseCountsOnlyWithThePayloadOfThisAccount() {
		// Only the first purchase carries this account's email. The second, with another account's
		// payload, is ignored.
		IabHelper.addTestPurchase(VidUBilling.SKU_VIDU30SEC, "vidu30sec-ann@mail.example");
		IabHelper.addTestPurchase(VidUBilling.SKU_VIDU_NO_WATERMARK, "vidu_no_watermark-bob@mail.example");
		VidUBilling vb = checked(null);
		assertTrue(vb.is30Sec());
		assertEquals(30, vb.getUserQuota());
		assertFalse(vb.isNoWatermark());
	}

	@Test
	public void aStoredQuotaOfThirtyCountsAsTheThirtySecondPurchase() {
		// A stored quota of 45 counts as owning the 30-second option, and the stored value is
		// kept.
		Util.setUserQuota(activity, 45);
		VidUBilling vb = checked(null);
		assertTrue(vb.is30Sec());
		assertEquals(45, vb.getUserQuota());
	}

	@Test
	public void aFailedSetupIsAnErrorWithTheFreeQuota() {
		// A failed setup sets the error flag, never marks the check done, and falls back to 18.
		IabHelper.resetTestStore(true);
		VidUBilling vb = checked(null);
		assertTrue(vb.getIsError());
		assertFalse(vb.getIsDone());
		assertEquals(18, vb.getUserQuota());
	}

	@Test
	public void consumeGivesAnOwnedPurchaseBack() {
		IabHelper.addTestPurchase(VidUBilling.SKU_VIDU_NO_WATERMARK, "vidu_no_watermark-ann@mail.example");
		// Consuming takes the purchase out of the store, so the next inventory no longer shows it
		// owned.
		new VidUBilling(activity).consume(VidUBilling.SKU_VIDU_NO_WATERMARK);
		assertFalse(checked(null).isNoWatermark());
	}

	@Test
	public void aListedTestAccountCancelsPurchasesFromTheMainMenu() {
		// This account is on the list that may cancel purchases from the main menu.
		VidUUtils.setLoginInfo(activity, "token", "tester.one@mail.example");
		IabHelper.addTestPurchase(VidUBilling.SKU_VIDU30SEC, "vidu30sec-tester.one@mail.example");
		Util.setTipBoolean(activity, "ASK_TIPS", false);
		Util.setTipBoolean(activity, "main_menu", false);
		VidUMainMenu menu = Robolectric.buildActivity(VidUMainMenu.class).setup().get();
		// Choosing the menu entry by its title must remove the 30-second purchase. The later entry
		// does the same for a package.
		AccountTest.select(menu, "CANCEL 30 SEC");
		assertFalse(checked(null).is30Sec());

		IabHelper.addTestPurchase("premium_package_weapon", "premium_package_weapon-tester.one@mail.example");
		assertTrue(checked("premium_package_weapon").isPackage());
		AccountTest.select(menu, "CANCEL PREMIUM WEAPON");
		assertFalse(checked("premium_package_weapon").isPackage());
	}
}
