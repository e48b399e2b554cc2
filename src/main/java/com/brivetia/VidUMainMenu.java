/*
 * Runs the app's main menu screen. onCreate sets the layout, offers the tips flow and wires four
 * buttons: new story, saved stories, an animation dialog and the options menu. The options menu is
 * rebuilt each time it is prepared, and onOptionsItemSelected matches items by their title text,
 * so the titles added and the titles checked must stay in step. A billing object made in onCreate
 * is shared with onActivityResult for purchase results and released in onDestroy. The static
 * context, dialog and grid fields set here are also used by the static newStory, which either asks
 * about downloading packages or opens the story editor directly.
 */
package com.brivetia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.brivetia.billing.VidUBilling;
import com.brivetia.component.Animation;
import com.brivetia.component.StoryEditorSession;
import com.brivetia.component.VidUUtils;
import com.brivetia.packages.OneAniTextAndImageAdapterLocalGallery;
import com.brivetia.packages.OneAniTextAndImageAdapterLocalOnePackage;
import com.brivetia.textanimation.CustomAnimationDialog;

import java.util.Calendar;

public class VidUMainMenu extends Activity {

	/**
	 * Screen size read once in onCreate and passed to the tips dialog, including from the ask-tips
	 * button callbacks.
	 */
	private int scwidth;
	private int scheight;
	/**
	 * Static reference to the instance that ran onCreate most recently; the dialog callbacks use
	 * it as their Context.
	 */
	public static Context thisContext = null;

	/**
	 * Replaced each time the settings button or the download prompt builds a new animation dialog;
	 * gridview1 holds that dialog's grid so its click listener can swap adapters on it.
	 */
	public static CustomAnimationDialog customAnimationDialog;
	public static GridView gridview1;
	
	Button my_stories_button = null;
	/**
	 * Created once per onCreate; getVidUBilling exposes it, and onActivityResult passes purchase
	 * results to its helper.
	 */
	private VidUBilling vb;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		vb = new VidUBilling(this);
		
		thisContext = this;

		Display display = getWindowManager().getDefaultDisplay();
		scwidth = display.getWidth();
		scheight = display.getHeight();
		
		//check if tips dialogs should be pulled every time
		setContentView(R.layout.vidu_main_menu);
		// ASK_TIPS still set means the user has not been asked yet, and both answers clear it, so
		// the question appears only once. Yes then shows the main menu tips if their own flag is
		// on. No also clears every name in tips_show_names, switching all tips off. Once the
		// question is settled, the main menu tips still appear whenever their flag is set.
		if(Util.getTipBoolean(this, "ASK_TIPS")){
			final AlertDialog alertDialog = new AlertDialog.Builder(thisContext).create();
			alertDialog.setTitle(thisContext.getResources().getString(R.string.tips_dialog_title));
			alertDialog.setMessage(thisContext.getResources().getString(R.string.see_tips_question));

			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE
				, thisContext.getResources().getString(R.string.vidu_dialog_yes_text)
				, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
						Util.setTipBoolean(thisContext, "ASK_TIPS", false);
						if(Util.getTipBoolean(thisContext, "main_menu"))
							new TipsDialog(thisContext, "main_menu", scwidth, scheight);
					}
				});
	   
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE
				, thisContext.getResources().getString(R.string.vidu_dialog_no_text)
				, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
						Util.setTipBoolean(thisContext, "ASK_TIPS", false);
						for(int i = 0; i < TipsDialog.tips_show_names.length; i++)
							Util.setTipBoolean(thisContext, TipsDialog.tips_show_names[i], false);
					}
				});
			
			alertDialog.show();
		}else if(Util.getTipBoolean(thisContext, "main_menu")){
			new TipsDialog(thisContext, "main_menu", scwidth, scheight);
		}

		// The layout is set above before any button is looked up, because findViewById searches
		// the current content view.
		final Button new_story_button = (Button) findViewById(R.id.new_story_button);

		new_story_button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				newStory(thisContext);
			}
		});
		
		my_stories_button = (Button) findViewById(R.id.my_stories_button);

		my_stories_button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Opens the stories screen through an action string rather than a class, with the
				// extra newstory set to 1.
				Intent i = new Intent("com.brivetia.VIDUMYSTORIES");
				i.putExtra("newstory", 1);
				startActivity(i);
			}
		});

		final Button settings_button = (Button) findViewById(R.id.settings_button);
		
		settings_button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				// The size is read again at click time, so it reflects the current orientation
				// rather than the one seen in onCreate.
				Display display = getWindowManager().getDefaultDisplay();
				int swidth = display.getWidth();
                int sheight = display.getHeight();
				
					customAnimationDialog = new CustomAnimationDialog(thisContext, swidth, sheight, null, 0, true, true, false);
				
				// gv_local is a static field read right after the dialog is built, so the listener
				// attaches to whatever grid that field holds at this moment.
				gridview1 = CustomAnimationDialog.gv_local;

				gridview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				 	@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				 		
						// With no_tap set, the position indexes one_package_animations and the
						// tapped animation's file name is read. Otherwise the position indexes the
						// package list. The name ZZZ switches the dialog to tab 1. Any other name
						// replaces the grid's adapter with that package's animations, and an empty
						// name becomes default.
						if(OneAniTextAndImageAdapterLocalGallery.no_tap){
							Animation tad = OneAniTextAndImageAdapterLocalOnePackage.one_package_animations.get(position);
		
							String aniCode = tad.getAniFileName();
							
						}else{
							
							String p_name = OneAniTextAndImageAdapterLocalGallery.packages.get(position);
							if(p_name.equals("ZZZ")){
								CustomAnimationDialog.changeTab(1);
							}else{
								
								if(p_name == null || p_name.isEmpty()){
									p_name = "default";
								}
								gridview1.setAdapter(new OneAniTextAndImageAdapterLocalOnePackage(thisContext, p_name, false));
							}
						}
					}
				});					
			}
		});

		final Button help_button = (Button) findViewById(R.id.help_button);
		
		help_button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Calls this class's override below, which adjusts the screen size class before
				// the framework opens the menu.
				openOptionsMenu();
			}
		});
	}
	
	/**
	 * If the size class is above large, screenLayout is set to large only for the framework call
	 * and then restored. For example, on an xlarge screen the masked value is 4, above LARGE's 3,
	 * so the swap happens. While the call runs, the whole screenLayout value is replaced, not just
	 * its size bits.
	 */
	public void openOptionsMenu() {
	    Configuration config = getResources().getConfiguration();
	    if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
	        int originalScreenLayout = config.screenLayout;
	        config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
	        super.openOptionsMenu();
	        config.screenLayout = originalScreenLayout;
	    } else {
	        super.openOptionsMenu();
	    }
	}	

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so the stories button takes the share-style
		// background as soon as at least one story exists.
		boolean oneStory = new StoryEditorSession(this).atLeastOneStory();
		if (oneStory) {
			if (my_stories_button!= null)
				my_stories_button.setBackgroundResource(R.drawable.my_stories_share_land_button_selector);
		} else {
			if (my_stories_button!= null)
				my_stories_button.setBackgroundResource(R.drawable.my_stories_land_button_selector);
		}
	}
	
	public VidUBilling getVidUBilling() {
		return vb;
	}
	
	@ Override
	public void onActivityResult(int request_code, int result_code, Intent data_intent) {
		// Results that are not OK are only logged, whatever their request code. OK results with
		// any other request code are neither handled nor passed to the superclass.
		if (result_code == RESULT_OK) {
			Log.v("SC","Activity result_ok");
			// PURCHASE_REQUEST_CODE is the in-app billing flow. The billing helper gets the result
			// first, and only a result it does not handle goes on to the default handling.
			if (request_code == VidUBilling.PURCHASE_REQUEST_CODE) {
				Log.v("SC","In activity for results back from in app");
				// If the billing object has no helper, the purchase result is dropped.
				if (vb.getIabHelper() != null) {
					if (!vb.getIabHelper().handleActivityResult(request_code, result_code, data_intent))
						super.onActivityResult(request_code, result_code, data_intent);
					else
						Log.d("SC","onActivityResult handled by IABUtil.");
				}			
			}
		} else {
			Log.v("SC","Intent for select or shoot video failed!");
		}
	}
	
	
	@ Override
	public void onDestroy() {
		super.onDestroy();
		// vb is null only if the activity is destroyed before onCreate assigned it.
		if(vb!=null)
		vb.disposeIabHelper();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Prepare runs before each display of the menu, so the menu is cleared first; without
		// that, the items would be added again every time.
		menu.clear();
		menu.add(getResources().getString(R.string.menu1));
		menu.add(getResources().getString(R.string.menu2));
		menu.add(getResources().getString(R.string.menu3));
		
		// Only one of menu4a or menu4b is added, depending on whether the user is authenticated.
		// menu4a opens the login screen and menu4b prompts for logout.
		if(VidUUtils.isAuthenticated(this))
			menu.add(getResources().getString(R.string.menu4b));
		else
			menu.add(getResources().getString(R.string.menu4a));
		
		menu.add(getResources().getString(R.string.menu5));
		
		
		// Purchase consuming items, shown only for the listed accounts
		String account_name = VidUUtils.getEmail(this);
		// The five consume items appear only for an account name equal to one of the listed
		// addresses. Their titles must match the literals tested at the end of
		// onOptionsItemSelected.
		if((account_name.equals("tester.one@mail.example") || account_name.equals("tester.two@mail.example")
				|| account_name.equals("tester.three@mail.example") || account_name.equals("tester.four@mail.example")
				|| account_name.equals("tester.five@mail.example")) && !Util.IsNullOrEmpty(account_name))
		{
			menu.add("CANCEL 30 SEC");
			menu.add("CANCEL NO WATERMARK");
			menu.add("CANCEL PREMIUM HALLOWEEN");
			menu.add("CANCEL PREMIUM CHRISTMAS");
			menu.add("CANCEL PREMIUM WEAPON");
		}
		
		
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Returning true lets the menu show; its items come from onPrepareOptionsMenu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each branch compares the item title with a resource string, so if two resources had the
		// same text, the first matching branch would handle both.
		if (item.getTitle().equals(getResources().getString(R.string.menu1))) {
			// help html page
			Intent i = new Intent("android.intent.action.VIEW", Uri.parse("http://www.app.example/mobile/android/help"));
			startActivity(i);
			return true;
		}
		if (item.getTitle().equals(getResources().getString(R.string.menu2))) {
			// about dialog
			Calendar now = Calendar.getInstance();
			// If the package lookup fails, this stays empty, and the about text then shows V with
			// no version after it.
			String vname = "";
			try {
				vname = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			Dialog about = new AlertDialog.Builder(this).setIcon(R.drawable.splash).setTitle(getResources().getString(R.string.menu2))
					.setPositiveButton(getResources().getString(R.string.vidu_dialog_ok_text), null).setMessage(Html.fromHtml("<center>" + getResources().getString(R.string.app_name)
							+ getResources().getString(R.string.start_cr) + now.get(Calendar.YEAR) + " - V " + vname + " <BR><font color=\""
							+ getResources().getColor(R.color.primary_color) + "\">" + getResources().getString(R.string.patent_pending) + "</font><BR><BR>" + "<a href=\"http://www.app.example\">"
							+ getResources().getString(R.string.co_name) + "</a><BR></center>")).create();

			// The message TextView can only be found once the dialog is shown. Giving it
			// LinkMovementMethod is what makes the link in the message clickable.
			about.show();
			((TextView) about.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
			return true;
		}
		if (item.getTitle().equals(getResources().getString(R.string.menu3))) {
			new TipsDialog(thisContext, "tips_management", -1, -1);
			return true;
		}
		if (item.getTitle().equals(getResources().getString(R.string.menu4a))) {
		   Intent intent = new Intent(VidUMainMenu.this, VidULoginActivity.class);
		   startActivity(intent);

			return true;
		}
		if (item.getTitle().equals(getResources().getString(R.string.menu4b))) {

			 VidUUtils.promptLogout(this,null);
			return true;
		}
		if (item.getTitle().equals(getResources().getString(R.string.menu5))) {
			// Closes only this activity.
			finish();
			return true;
		}
		
		
		
		// Purchase consuming items
		if(item.getTitle().equals("CANCEL 30 SEC"))
			new VidUBilling(this).consume("vidu30sec");
		else if(item.getTitle().equals("CANCEL NO WATERMARK"))
			new VidUBilling(this).consume("vidu_no_watermark");
		else if(item.getTitle().equals("CANCEL PREMIUM HALLOWEEN"))
			new VidUBilling(this).consume("premium_package_halloween"); 
		else if(item.getTitle().equals("CANCEL PREMIUM CHRISTMAS"))
			new VidUBilling(this).consume("premium_package_christmas"); 
		else if(item.getTitle().equals("CANCEL PREMIUM WEAPON"))
			new VidUBilling(this).consume("premium_package_weapon"); 
		

		// The consume items also end here and return false. Each one builds a new billing object
		// instead of using vb.
		return false;
	}

	/**
	 * Counts downloaded animations by reading the JSON files in the package folders. With 9 or
	 * fewer, the user is asked whether to download a package. Yes opens the animation dialog with
	 * the same grid handling as the settings button, and No opens the editor. With 10 or more, for
	 * example 12, the editor opens at once. The yes branch casts the context to Activity to read
	 * the display, so callers must pass an Activity.
	 */
	public static void newStory(final Context thisContext) {
		int num_anies = VidUUtils.populateDownloadedAnimationsFromJSONFilesInsidePackagesFolders(thisContext);
		Log.v("SC", num_anies+"");
		if(num_anies <= 9){
		
			final AlertDialog alertDialog = new AlertDialog.Builder(thisContext).create();

			alertDialog.setTitle(thisContext.getResources().getString(R.string.download_package));
			alertDialog.setMessage(thisContext.getResources().getString(R.string.ask_download));
	 
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE
					, thisContext.getResources().getString(R.string.vidu_dialog_yes_text)
					, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
							
							Display display = ((Activity) thisContext).getWindowManager().getDefaultDisplay();
							int swidth = display.getWidth();
			                int sheight = display.getHeight();
									
							customAnimationDialog = new CustomAnimationDialog(thisContext, swidth, sheight, null, 0, true, true, false);
							gridview1 = CustomAnimationDialog.gv_local;
							gridview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							 	@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							 		
									if(OneAniTextAndImageAdapterLocalGallery.no_tap){
										Animation tad = OneAniTextAndImageAdapterLocalOnePackage.one_package_animations.get(position);
					
										String aniCode = tad.getAniFileName();
										
									}else{
										
										String p_name = OneAniTextAndImageAdapterLocalGallery.packages.get(position);
										if(p_name.equals("ZZZ")){
											CustomAnimationDialog.changeTab(1);
										}else{
											
											if(p_name == null || p_name.isEmpty()){
												p_name = "default";
											}
											gridview1.setAdapter(new OneAniTextAndImageAdapterLocalOnePackage(thisContext, p_name, false));
										}
									}
								}
							});					
						
							
						}
			});
	   
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE
					, thisContext.getResources().getString(R.string.vidu_dialog_no_text)
					, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
							
							// Both ways into the editor pass newstory set to 1.
							Intent i = new Intent(thisContext, VidUActivity.class);
							i.putExtra("newstory", 1);
							thisContext.startActivity(i);
							
						}
			});
	   
			alertDialog.show();
		}else{
			Intent i = new Intent(thisContext, VidUActivity.class);
			i.putExtra("newstory", 1);
			thisContext.startActivity(i);
			
		}
		
	}	
	
}
