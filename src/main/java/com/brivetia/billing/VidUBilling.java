/*
 * Wraps an IabHelper to read what the user owns, to buy items and to consume them. Results are
 * recorded in flags that callers poll through getIsDone and getIsError. checkInventory resets the
 * state, sets up a new helper, and queries either the 30-second and no-watermark SKUs or the one
 * package SKU it is given; mGotInventoryListener then fills in prices, ownership and quota and
 * sets isDone. consume marks consume mode and reruns the check so the listener consumes the owned
 * item. buyPremium launches a purchase whose payload is the SKU joined to the user's email, which
 * verifyDeveloperPayload compares against later. SKU_PACKAGE and SKU_PACKAGE_NAME are static, so
 * every instance shares them.
 */
package com.brivetia.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.brivetia.R;
import com.brivetia.Util;
import com.brivetia.billing.util.IabHelper;
import com.brivetia.billing.util.IabResult;
import com.brivetia.billing.util.Inventory;
import com.brivetia.billing.util.Purchase;
import com.brivetia.billing.util.SkuDetails;
import com.brivetia.component.VidUUtils;

import java.util.ArrayList;
import java.util.List;

public class VidUBilling {

	public final static String SKU_VIDU30SEC = "vidu30sec";
	public final static String SKU_VIDU_NO_WATERMARK = "vidu_no_watermark";
	/**
	 * Overwritten by each checkInventory; null or empty selects the 30-second and no-watermark
	 * SKUs instead of a package.
	 */
	public static String SKU_PACKAGE = ""; // SET AT RUNTIME

	/**
	 * Appended to the package purchase toast; buyPremium sets it and checkInventory clears it.
	 */
	public static String SKU_PACKAGE_NAME = ""; // PROVIDED AT RUNTIME
	
	/**
	 * Public key handed to the IabHelper constructor.
	 */
	static String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	 
	// request code for the purchase flow
	public static final int PURCHASE_REQUEST_CODE = 10001;
	
	private boolean mIs30Sec = false;
	private boolean mIsNoWatermark = false;
	private boolean mIsPackage = false;
	
	/**
	 * Which SKU the next inventory result should consume; it is read only while consume is true.
	 */
	private String consume_what;
	
	/**
	 * error and isDone are the two flags callers poll; the listeners set them.
	 */
	private boolean error = false;
	private boolean isDone = false;
	/**
	 * Starts at 18 seconds, becomes 30 when the 30-second item is owned, and can be raised by a
	 * stored value of at least 30.
	 */
	private int user_quota = 18;
	/**
	 * True between consume() and the inventory result; in this mode, failures do not call
	 * setErrorReadingInventory.
	 */
	private boolean consume = false;
	
	private String sku_vidu30sec_price;
	private String sku_vidu_no_watermark_price;
	private String sku_package_price;
	
	private SkuDetails sku_vidu30sec_details = null;
	private SkuDetails sku_vidu_no_watermark_details = null;
	private SkuDetails sku_package_details = null;

	// The helper object
	private IabHelper mHelper;
	Context context;
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) { 						
				
				if (result.isFailure()) {
					
					Log.v("SC", "Error checking inventory: " + result);
					
					// In consume mode, a failure only leaves consume mode, with no error flag or
					// toast, and isDone stays false.
					if (!consume)
						setErrorReadingInventory();
					else
						consume = false;
					
				} else {
					
					Log.v("SC", "onQueryInventoryFinished GOT A RESPONSE (" + result + ").");
					
					if (Util.IsNullOrEmpty(SKU_PACKAGE)) {
						
						sku_vidu30sec_details = inventory.getSkuDetails(SKU_VIDU30SEC);
						
						sku_vidu_no_watermark_details = inventory.getSkuDetails(SKU_VIDU_NO_WATERMARK);
						
						sku_vidu30sec_price = sku_vidu30sec_details.getPrice();
						
						sku_vidu_no_watermark_price = sku_vidu_no_watermark_details.getPrice();
		            
						Purchase vidu30secPurchase = inventory.getPurchase(SKU_VIDU30SEC);
						
						// Owned only if the purchase exists and its payload matches the expected
						// SKU-and-email string.
						mIs30Sec = (vidu30secPurchase != null && verifyDeveloperPayload(vidu30secPurchase));  
						
						if (mIs30Sec) user_quota = 30;
						
						Log.v("SC", "User Has 30 sec? " + (mIs30Sec ? "YES" : "NO"));
						
						// A stored quota wins when it is at least the current quota and at least
						// 30: stored 45 gives quota 45 and the 30-second flag; stored 20 leaves
						// 18.
						if (Util.getUserQuota(context) >= user_quota && Util.getUserQuota(context) >= 30) { 
							user_quota = Util.getUserQuota(context);
							mIs30Sec = true;
						}
						
						Purchase vidunowatermarkPurchase = inventory.getPurchase(SKU_VIDU_NO_WATERMARK);
						
						mIsNoWatermark = (vidunowatermarkPurchase != null && verifyDeveloperPayload(vidunowatermarkPurchase));  
						
						Log.v("SC", "User Has no watermark? " + (mIsNoWatermark ? "YES" : "NO"));
						
					} else { // Premium Package...
						
						sku_package_details = inventory.getSkuDetails(SKU_PACKAGE);
						
						sku_package_price = sku_package_details.getPrice();
	            
						Purchase packagePurchase = inventory.getPurchase(SKU_PACKAGE);
						
						mIsPackage = (packagePurchase != null && verifyDeveloperPayload(packagePurchase));  
						
						Log.v("SC", "User Has " + SKU_PACKAGE + " " + (mIsPackage ? "YES" : "NO"));
						
					}
					
					// Consumes only when the inventory shows the item is owned; the consume call
					// is asynchronous and ends in mConsumeFinishedListener.
					if (consume) {
						
						if (consume_what.equals(SKU_VIDU30SEC)) {
							
							if (mIs30Sec) {
								
								Log.v("SC", "Consuming 30 sec...");
								
								mHelper.consumeAsync(inventory.getPurchase(SKU_VIDU30SEC), mConsumeFinishedListener);
							}
							
						} else if (consume_what.equals(SKU_VIDU_NO_WATERMARK)) {
							
							if (mIsNoWatermark) {
								
								Log.v("SC", "Consuming no watermark...");
								
								mHelper.consumeAsync(inventory.getPurchase(SKU_VIDU_NO_WATERMARK), mConsumeFinishedListener);
							}
							
						} else { // Package
							
							if (mIsPackage) {
								
								Log.v("SC", "Consuming " + SKU_PACKAGE + "...");
								
								mHelper.consumeAsync(inventory.getPurchase(SKU_PACKAGE), mConsumeFinishedListener);
							}
							
						}					
						
					}
					
					// isDone is set as soon as consumption starts, without waiting for it to
					// finish.
					consume = false;
					isDone = true;
					
				}
		}
	};
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		
	    	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	    		
	    		Log.v("SC", "Purchase finished: " + result + ", purchase: " + purchase);
	
	    		// if we were disposed of in the meantime, quit.
	    		if (mHelper == null) { error = true; return; }
	    		
	    		if (result.isFailure()) {
	    			
	    			error = true;
	    			return;
	    			
	    		}
	    		
	    		// A payload mismatch is treated like a failed purchase.
	    		if (!verifyDeveloperPayload(purchase)) {
	    			
	    			error = true;
	    			return;
	    			
	    		}
	    		
	    		isDone = true;
	    		
	    		Log.v("SC", "Purchase successful");
	    		
	    		// Any SKU other than the two fixed ones is handled as a premium package.
	    		if (purchase.getSku().equals(SKU_VIDU30SEC)) {
	    			
	    			mIs30Sec = true;
	    			user_quota = 30;
	    			
	    			Toast.makeText(context, context.getResources().getString(
		        			R.string.vidu30sec_buy_success_message), 3000).show();
	    			
	    			Log.v("SC", "Purchase success: " + SKU_VIDU30SEC);
	    			
	    		} else if (purchase.getSku().equals(SKU_VIDU_NO_WATERMARK)) {
	    			
	    			mIsNoWatermark = true;
	    			
	    			Toast.makeText(context, context.getResources().getString(
		        			R.string.vidu_no_watermark_buy_success_message), 3000).show();
	    			
	    			Log.v("SC", "Purchase success: " + SKU_VIDU_NO_WATERMARK);
	    			
	    		} else { // Premium Package
	    			
	    			mIsPackage = true;
	    			
	    			Toast.makeText(context, context.getResources().getString(
		        			R.string.vidu_premium_package_buy_success_message) +
		        			" [" + SKU_PACKAGE_NAME + "]", 3000).show();
	    			
	    			Log.v("SC", "Purchase success: " + SKU_PACKAGE);
	    			
	    		}
	    		
	    	}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	
		// Only logs the result; no flags change after consuming.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			
			Log.v("SC", "Consumption finished. Purchase: " + purchase + ", result: " + result);
	
			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;
	
	        if (result.isSuccess()) Log.v("SC", "Consumption successful. "); 
	        else Log.v("SC", "Consumption failed. ");
			
	        Log.v("SC", "End consumption flow.");
		}
	};
		
	public VidUBilling(Context context) {
		// No helper exists until checkInventory is called.
		this.context = context;
		error = false;
	}
	
	public void checkInventory(String p_package_sku) {
		
		// Every call starts from the defaults, so results from an earlier check never carry over.
		mIs30Sec = false;
		mIsNoWatermark = false;
		mIsPackage = false;
		error = false;
		isDone = false;
		user_quota = 18;
		
		SKU_PACKAGE = p_package_sku;
		SKU_PACKAGE_NAME = "";
		
		// A new helper is made on each call; callers release it with disposeIabHelper.
		mHelper = new IabHelper(context, base64EncodedPublicKey);
				
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	
		public void onIabSetupFinished(IabResult result) {
				
				if (!result.isSuccess()) {
					
					// In consume mode, a setup failure only clears consume mode, with no error
					// flag or toast.
					if (!consume)
						setErrorReadingInventory();
					
					 consume = false;
					 
					Log.v("SC", "Problem setting up In-app Billing: " + result);
					
				} else {
				
					Log.v("SC", "Setup complete (" + result.getResponse() + "), , checking inventory.");
					
					// IAB is fully set up. Now, let's get an inventory of stuff we own.
					// Querying for specific products will give us more details on these products
					
					List<String> skulist = new ArrayList<String>();
					
					if (Util.IsNullOrEmpty(SKU_PACKAGE)) {
						skulist.add(SKU_VIDU30SEC);
						skulist.add(SKU_VIDU_NO_WATERMARK);
					} else {
						skulist.add(SKU_PACKAGE);
					}
					
					// The true argument also requests SKU details, which the listener needs for
					// the prices.
					mHelper.queryInventoryAsync(true, skulist, mGotInventoryListener);
								
				}
			}
		});
	}

	/**
	 * Needs mHelper from an earlier checkInventory, and context must be an Activity because of the
	 * cast below.
	 */
	public void buyPremium(String buy_what, String pack_name) {

		error = false;
		isDone = false;
		
		if (mHelper != null) {
			// Ends any pending asynchronous operation the helper is tracking, so that the purchase
			// flow can start.
			mHelper.flagEndAsync();
		} else {
			Log.v("SC", "mHelper is null!");
		}
		
		// For example, buying vidu30sec gives "vidu30sec-" followed by the user's email, the same
		// string verifyDeveloperPayload builds.
		String purchase_key = buy_what + "-" + VidUUtils.getEmail(context);
		
		Log.v("SC", "Buying: Purchase key = " + purchase_key);

		SKU_PACKAGE_NAME = pack_name; 
		
		mHelper.launchPurchaseFlow((Activity) context, buy_what, PURCHASE_REQUEST_CODE, 
				mPurchaseFinishedListener, purchase_key);
		
	}
	
	public void consume(String consume_what) {
		
		consume = true;
		
		this.consume_what = consume_what; 
		
		// The two fixed SKUs check the standard items, and four package names check their own
		// package. Any other name only sets consume mode and starts no check.
		if (consume_what.equals(SKU_VIDU30SEC) || consume_what.equals(SKU_VIDU_NO_WATERMARK)) {
			checkInventory(null);
		} else { // Package
			
			if (consume_what.equals("premium_package_halloween"))
				checkInventory("premium_package_halloween");
			else if (consume_what.equals("premium_package_christmas"))
				checkInventory("premium_package_christmas");
			else if (consume_what.equals("premium_package_ilschool"))
				checkInventory("premium_package_ilschool");
			else if (consume_what.equals("premium_package_weapon"))
				checkInventory("premium_package_weapon");
			
		}
	}
	
	// The developer payload must match the purchase key sent with the purchase flow
	boolean verifyDeveloperPayload(Purchase p) {
		// Rebuilt from the purchase's SKU and the current email, so it matches only when both
		// match what buyPremium sent.
		String expected = p.getSku() + "-" + VidUUtils.getEmail(context);
		return expected.equals(p.getDeveloperPayload());
	}
	
	/**
	 * Sets error and clears ownership, but still applies a stored quota of at least 30, then shows
	 * a toast.
	 */
	public void setErrorReadingInventory() {
		
		mIs30Sec = false;
		mIsNoWatermark = false;
		mIsPackage = false;
		error = true;
		isDone = false;
		user_quota = 18;

		if (Util.getUserQuota(context) >= user_quota && Util.getUserQuota(context) >= 30) { 
			user_quota = Util.getUserQuota(context);
			mIs30Sec = true;
		}
		
		Toast.makeText(context, context.getResources().getString(
				R.string.vidu_inventory_reading_error), 3000).show();
	}
	
	public boolean is30Sec() {
		return mIs30Sec;
	}

	public String get30SecPrice() {
		return sku_vidu30sec_price;
	}	
	
	public boolean isNoWatermark() {
		return mIsNoWatermark;
	}
	
	public String getNoWatermarkPrice() {
		return sku_vidu_no_watermark_price;
	}	
	
	public boolean isPackage() {
		return mIsPackage;
	}
	
	public String getPackagePrice() {
		return sku_package_price;
	}	
	
	public boolean getIsError() {
		return error;
	}
	
	public boolean getIsDone() {
		return isDone;
	}
	
	/**
	 * Rechecks the stored quota on every call, so a stored value of at least 30 also sets the
	 * 30-second flag as a side effect.
	 */
	public int getUserQuota() {
		
		if (Util.getUserQuota(context) >= user_quota && Util.getUserQuota(context) >= 30) { 
			user_quota = Util.getUserQuota(context);
			mIs30Sec = true;
		}
		
		return user_quota;		
	}
	
	public IabHelper getIabHelper() {
		return mHelper;
	}
	
	public void disposeIabHelper() {
		// Setting the field to null makes a second call do nothing, and the listeners' null checks
		// stop them after disposal.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
		
	}
	
}
