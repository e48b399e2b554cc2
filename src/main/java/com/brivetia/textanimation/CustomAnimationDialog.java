/*
 * Shows a full-screen dialog with up to three tabs. The first tab is a grid of locally installed
 * animation packages that can be deleted. The second is a package gallery: tapping an entry opens
 * its contents, asks the host activity's billing object whether the package is owned, and then
 * either starts a purchase or downloads the zip in the background and unzips it under the external
 * files folder. The third is a text editor: each control change updates a TextAnimationData,
 * re-renders it with renderImage and centres the bitmap in a preview. Views, the tab host and the
 * context are kept in static fields, so showError, changeTab and the download task act on the most
 * recently constructed dialog, which must exist first.
 */
package com.brivetia.textanimation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.FloatMath;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brivetia.R;
import com.brivetia.Util;
import com.brivetia.VidUActivity;
import com.brivetia.VidUMainMenu;
import com.brivetia.component.StoryEditorSession;
import com.brivetia.component.Unzip;
import com.brivetia.component.VidUUtils;
import com.brivetia.packages.OneAniTextAndImageAdapterLocalGallery;
import com.brivetia.packages.OneAniTextAndImageAdapterVidUTVGallery;
import com.brivetia.packages.OneAniTextAndImageAdapterVidUTVOnePackage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;

/**
 * Tab dialog for choosing or creating an animation; its static fields are overwritten by each new
 * instance.
 */
public class CustomAnimationDialog extends Dialog {

	/**
	 * Remembers the showVidUTV flag of the last dialog built; it is static, so all instances share
	 * it.
	 */
	public static boolean s_showVidUTV;
	/**
	 * Set in the constructor and read by the static methods and by the listeners, so it always
	 * refers to the newest dialog's context.
	 */
	private static Context thisContext;
	/**
	 * Static so that changeTab can switch tabs without a dialog reference; it is null until the
	 * first constructor runs.
	 */
	private static TabHost tabHost;
	/**
	 * Assigned only when the package gallery tab is shown, by casting the constructor's context;
	 * the billing calls go through it.
	 */
	protected VidUMainMenu vidu_main_menu_activity;	

	/**
	 * These views are assigned only when their tab is built, so they stay null, or keep an earlier
	 * dialog's views, when that tab is off.
	 */
	public static Button back_to_gallery;
	public static Button back_to_local_gallery;
	public static Button download_package;
	public static Button delete_package;
	public static TextView vidutv_error;
	public static TextView local_empty;
	
	private TextView local_tab_title;
	private TextView vidutv_tab_title;
	private TextView text_animation_tab_title;

	
	/**
	 * Local and gallery grids; their adapters are swapped to move between a gallery view and a
	 * single package's view.
	 */
	public static GridView gv_local;
	public static GridView gv_vidutv;
	
	/**
	 * Assigned only when the text tab is built; this class adds no listeners to them, so whoever
	 * opens the dialog must attach them.
	 */
	public static Button okButton;
	public static Button cancelButton;
	
	/**
	 * The model edited by the text tab; every control writes into it before the preview is
	 * re-rendered.
	 */
	private TextAnimationData textAnimationData;
	
	/**
	 * Copied from the download button's tag just before AsyncDownloadPackage starts, and read by
	 * that task in the background.
	 */
	public String package_to_download = "";
	public String package_download_url = "";
	/**
	 * When true, the download button starts a purchase instead of a download; the billing polling
	 * loops set it and back_to_gallery clears it.
	 */
	private boolean buy_package;
		
	/**
	 * Built once for the gallery tab; each item tap resets its message and shows it again.
	 */
	public static ProgressDialog customAnimationWaitDialog;

	
	/**
	 * Builds the tabs in the order local, gallery, text, adding only those whose flag is set and
	 * hiding the layout of the rest; width and height size the root layout, and TABNo is not read.
	 */
	public CustomAnimationDialog(Context context,
			int width, int height, TextAnimationData tad, int TABNo, boolean showLocal, boolean showVidUTV, boolean showTextAnimation) {
		super(context, R.style.AppTheme);
		
		// Android requires window features to be requested before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		thisContext = context;
		setContentView(R.layout.ani_tabs);
		s_showVidUTV = showVidUTV;
		
		// FrameLayout params are used because the root layout sits inside a FrameLayout parent.
		LinearLayout ll = (LinearLayout) findViewById(R.id.tabs_ll);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
		ll.setLayoutParams(lp);
		
		tabHost = (TabHost) findViewById(R.id.sel_ani_tabs);
		// setup() must run before addTab when the TabHost is found by id rather than hosted by a
		// TabActivity.
		tabHost.setup();
		
		if (showLocal) {
			TabHost.TabSpec tab1_local = tabHost.newTabSpec(context.getResources().getString(R.string.pick_animation_dialog_localtab_title));
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View local_header = inflater.inflate(R.layout.local_tab_header_layout, null);
			local_tab_title = (TextView) local_header.findViewById(R.id.local_tab_title);
			Button back_button = (Button) local_header.findViewById(R.id.header_back_button);
			back_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The header back button closes the whole dialog, not just the tab.
					dismiss();
				}
			});
			
			tab1_local.setIndicator(local_header);
			tab1_local.setContent(R.id.local_tab);
			tabHost.addTab(tab1_local);
			
			local_empty = (TextView) findViewById(R.id.local_empty);
			back_to_local_gallery = (Button) findViewById(R.id.back_to_local_gallery);
			delete_package = (Button) findViewById(R.id.delete_package);
			gv_local = (GridView) findViewById(R.id.gridview_local);
			gv_local.setAdapter(new OneAniTextAndImageAdapterLocalGallery(context));
			
			back_to_local_gallery.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Installing a fresh local gallery adapter replaces whatever the grid was
					// showing.
					gv_local.setAdapter(new OneAniTextAndImageAdapterLocalGallery(context));
				}
			});

			delete_package.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag must hold the package name as a String, or the cast fails.
					final String package_name = (String) delete_package.getTag();					
					AlertDialog alertDialog = new AlertDialog.Builder(thisContext).create();			
					alertDialog.setTitle(thisContext.getResources().getString(R.string.delete_package_dialog_title));
					alertDialog.setMessage(thisContext.getResources().getString(R.string.delete_package_question)
							+ " [" + package_name + "]");
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, thisContext.getResources().getString(R.string.vidu_dialog_yes_text), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Deletes through a new StoryEditorSession, then rebuilds the grid so
							// the removed package disappears.
							StoryEditorSession session = new StoryEditorSession(context);
							VidUUtils.deletePackage(session, package_name);
							gv_local.setAdapter(new OneAniTextAndImageAdapterLocalGallery(context));
							alertDialog.dismiss();
						} });
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, thisContext.getResources().getString(R.string.vidu_dialog_no_text), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						} });
					alertDialog.show();
				}
			});
			
		} else {
			// The local tab's content is hidden when that tab is not wanted.
			LinearLayout ll_local = (LinearLayout) findViewById(R.id.local_tab_ll);
			ll_local.setVisibility(View.GONE);
		}

		if (showVidUTV) {
			TabHost.TabSpec tab2_vidutv = tabHost.newTabSpec(context.getResources().getString(R.string.pick_animation_dialog_vidutab_title));
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View vidutv_header = inflater.inflate(R.layout.vidutv_tab_header_layout, null);
			vidutv_tab_title = (TextView) vidutv_header.findViewById(R.id.vidutv_tab_title);
			tab2_vidutv.setIndicator(context.getResources().getString(R.string.pick_animation_dialog_vidutab_title));
			// This view indicator replaces the text indicator set just above, so the header view
			// is what appears.
			tab2_vidutv.setIndicator(vidutv_header);
			tab2_vidutv.setContent(R.id.vidutv_tab);
			tabHost.addTab(tab2_vidutv);
			
			vidutv_error = (TextView) findViewById(R.id.vidutv_error);
			back_to_gallery = (Button) findViewById(R.id.back_to_gallery);
			download_package = (Button) findViewById(R.id.download_package);
			gv_vidutv = (GridView) findViewById(R.id.gridview_vidutv);
			// Throws ClassCastException unless the context is a VidUMainMenu.
			vidu_main_menu_activity = (VidUMainMenu) context;
						
			customAnimationWaitDialog = VidUUtils.showProgressDialog(thisContext, thisContext.getResources().getString(R.string.progress_dialog_title),
					thisContext.getResources().getString(R.string.retreiving_packages_text));

			// The first load passes true; later reloads of the same gallery pass false.
			gv_vidutv.setAdapter(new OneAniTextAndImageAdapterVidUTVGallery(context, true));
						
			gv_vidutv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// These are fields of the listener, so they persist between taps, and the polling
				// runnable reads p_name only when it fires.
				String p_name, p_download_url;
				String p_sku = "";

				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					try {
						// While the adapter's static no_tap flag is set, taps only show a hint
						// toast.
						if (!OneAniTextAndImageAdapterVidUTVGallery.no_tap) {
							// Each entry is read by grid position from the adapter's static JSON
							// array; a missing key throws JSONException, which is caught below.
							p_name          = OneAniTextAndImageAdapterVidUTVGallery.packages.getJSONObject(position).getString("packageName");
							p_download_url  = OneAniTextAndImageAdapterVidUTVGallery.packages.getJSONObject(position).getString("downloadUrl");
							p_sku 			= OneAniTextAndImageAdapterVidUTVGallery.packages.getJSONObject(position).getString("sku");
							
							// A JSON null read with getString comes back as the text "null", so it
							// is turned into a real null here.
							if (p_sku.equals("null")) {
								p_sku = null;
							}

							customAnimationWaitDialog.setMessage(context.getResources().getString(R.string.retreiving_packages_one_package_text)
									+ " [" + p_name + "]");
							customAnimationWaitDialog.show();
								
							// A package that already exists locally has its SKU cleared, so it is
							// offered as a free download and billing is skipped.
							if ((p_sku != null)
								&& !p_sku.equals("null")
								&& !Util.IsNullOrEmpty(p_sku)
								&& VidUUtils.packageExists(p_name, context)) {
							
								p_sku = null;
							}
						
							// Paid path: start an inventory check, then poll until billing reports
							// done or error.
							if (!Util.IsNullOrEmpty(p_sku)) {
								vidu_main_menu_activity.getVidUBilling().checkInventory(p_sku);

								// poll the billing state until the inventory check finishes
								final Handler mHandler = new Handler();
								Runnable runnable = new Runnable() {
									public void run() {
										if (vidu_main_menu_activity.getVidUBilling().getIsDone() || vidu_main_menu_activity.getVidUBilling().getIsError()) {
											if (!vidu_main_menu_activity.getVidUBilling().isPackage()) {
												buy_package = true;
												download_package.setText(vidu_main_menu_activity.getVidUBilling().getPackagePrice() + "-" + 
														thisContext.getResources().getString(R.string.buy_package)
														+ " [" + p_name + "]");
											} else {
												buy_package = false;
												download_package.setText(thisContext.getResources().getString(R.string.download_package)
														+ " [" + p_name + "]");
											}
										} else {
											mHandler.postDelayed(this, 250);
										}
									}};
								mHandler.post(runnable);
								
							} else {
								download_package.setText(thisContext.getResources().getString(R.string.download_package)
										+ " [" + p_name + "]");
							}
							
							// The label above already used the raw name; only the adapter receives
							// "default" in place of an empty one.
							if (p_name == null || p_name.equals("")) {
								p_name = "default";
							}
							// Switches the grid from the gallery to the contents of the tapped
							// package.
							gv_vidutv.setAdapter(new OneAniTextAndImageAdapterVidUTVOnePackage(context, p_name, p_download_url, p_sku));
														
						} else {
							Toast.makeText(thisContext, thisContext.getResources().getString(R.string.download_package_tap_animation_msg), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// Malformed package data only logs and shows a general error toast.
						e.printStackTrace();
						Toast.makeText(thisContext, thisContext.getResources().getString(R.string.vidu_general_vidutv_error), Toast.LENGTH_SHORT).show();
					}
				}
			});
						
			back_to_gallery.setOnClickListener(new View.OnClickListener() {
				@Override
					public void onClick(View v) {
						// Leaving the package view clears buy mode, so the next button press
						// cannot start a purchase.
						buy_package = false;
						gv_vidutv.setAdapter(new OneAniTextAndImageAdapterVidUTVGallery(context, false));
				}
			});

			download_package.setOnClickListener(new View.OnClickListener() {
				@Override
					public void onClick(View v) {						
					// The tag must be a String[] holding name, download URL and SKU at indexes 0,
					// 1 and 2.
					Object obj = v.getTag();
					String[] nau = (String[])obj;
				
					String p_name = nau[0];

					if (buy_package) {
						// Starts the purchase with SKU then name, and polls exactly as the item
						// tap does; the download itself needs another tap once buy mode is
						// cleared.
						vidu_main_menu_activity.getVidUBilling().buyPremium(nau[2], nau[0]);

						// poll the billing state until the purchase finishes
						final Handler mHandler = new Handler();
						Runnable runnable = new Runnable() {
							public void run() {
								if (vidu_main_menu_activity.getVidUBilling().getIsDone() || vidu_main_menu_activity.getVidUBilling().getIsError()) {
									if (!vidu_main_menu_activity.getVidUBilling().isPackage()) {
										buy_package = true;
										download_package.setText(vidu_main_menu_activity.getVidUBilling().getPackagePrice() + "-" + 
												thisContext.getResources().getString(R.string.buy_package)
												+ " [" + p_name + "]");
									} else {
										buy_package = false;
										download_package.setText(thisContext.getResources().getString(R.string.download_package)
												+ " [" + p_name + "]");									
									}
								} else {
									mHandler.postDelayed(this, 250);
								}
							}};
						mHandler.post(runnable);
					} else {
						
						// Downloads only while the error banner is hidden; after showError or a
						// save error, a press just shows a toast.
						if (vidutv_error.getVisibility() != View.VISIBLE &&
							package_to_download != null && package_download_url != null && nau != null) {
					
							// The task reads these fields, so they must be set before execute.
							package_to_download = nau[0];
							package_download_url = nau[1];			
							new AsyncDownloadPackage().execute();						

						} else {
							Toast.makeText(thisContext, thisContext.getResources().getString(R.string.vidu_general_vidutv_error), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		} else {
			// The gallery tab's content is hidden when that tab is not wanted.
			LinearLayout ll_vidutv = (LinearLayout) findViewById(R.id.vidutv_tab_ll);
			ll_vidutv.setVisibility(View.GONE);
		}

		// Text tab: wire the preview, the style toggles, the colour and size pickers and the live
		// text.
		if (showTextAnimation) {
			TabHost.TabSpec tab3_text_animation = tabHost.newTabSpec(context.getResources().getString(R.string.pick_animation_dialog_create_text_title));
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View text_animation_header = inflater.inflate(R.layout.text_animation_tab_header_layout, null);
			text_animation_tab_title = (TextView) text_animation_header.findViewById(R.id.text_animation_tab_title);
			tab3_text_animation.setIndicator(text_animation_header);
			tab3_text_animation.setContent(R.id.textanimation_tab);
			tabHost.addTab(tab3_text_animation);

			imageView = (ImageView) findViewById(R.id.imageView);
			
			// The drawable is given 5 dp in pixels, so a density of 2.0 gives 10.
			AlphaPatternDrawable alphaPatternDrawable = new AlphaPatternDrawable((int)(5 * context.getResources().getDisplayMetrics().density));
			imageView.setBackgroundDrawable(alphaPatternDrawable);

			// preview scale relative to a reference density of 2
			imageScale = context.getResources().getDisplayMetrics().density / 2f;
			// A fresh matrix is installed so that setImage can change the view's own matrix in
			// place.
			imageView.setImageMatrix(new Matrix());
			
			imageText = (EditText) findViewById(R.id.imageText);
			// The text field is sized from the dialog width in raw pixels: 600 gives 570.
			imageText.getLayoutParams().width = width - 30;
			imageStyleBold = (ToggleButton) findViewById(R.id.imageStyleBold);
			imageStyleItalic = (ToggleButton) findViewById(R.id.imageStyleItalic);
			imageStyleUnderline = (ToggleButton) findViewById(R.id.imageStyleUnderline);
			imageStyleEmboss = (ToggleButton) findViewById(R.id.imageStyleEmboss);
			imageStyleGlow = (ToggleButton) findViewById(R.id.imageStyleGlow);
			imageStyleStroke = (ToggleButton) findViewById(R.id.imageStyleStroke);
			
			// Controls are filled before any listener is attached, so the initial values do not
			// fire callbacks or render before layout.
			initTextAnimationData(tad);
			initEffectToggleButtons();
			
			TextWatcher watcher = new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
					
				}
				
				@Override
				public void afterTextChanged(Editable arg0) {
					// The whole text is copied into the model on every edit, followed by a full
					// re-render.
					textAnimationData.setText(imageText.getText().toString());
					setImage();
				}
			};		
			
			imageText.addTextChangedListener(watcher);

	        
			imageStyleBold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					// Each style toggle reads its own checked state into the model and re-renders.
					textAnimationData.setBold(imageStyleBold.isChecked());
					setImage();
				}
			});
			
			imageStyleItalic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					textAnimationData.setItalic(imageStyleItalic.isChecked());
					setImage();
				}
			});
			imageStyleUnderline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					textAnimationData.setUnderline(imageStyleUnderline.isChecked());
					setImage();
				}
			});
			
			findViewById(R.id.imageTextColorSelect).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The picker starts from the current colour; onOk stores the chosen colour,
					// and cancel changes nothing.
					new ColorPickerDialog(thisContext, textAnimationData.getForeColor(), true, new ColorPickerDialog.OnColorPickerListener() {
						
						@Override
						public void onOk(ColorPickerDialog dialog, int color) {
							textAnimationData.setForeColor(color);
							setImage();
						}
						
						@Override
						public void onCancel(ColorPickerDialog dialog) {
						}
					}).show();
				}
			});
			
			findViewById(R.id.imageBackgroundColorSelect).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new ColorPickerDialog(thisContext, textAnimationData.getBackColor(), true, new ColorPickerDialog.OnColorPickerListener() {
						
						@Override
						public void onOk(ColorPickerDialog dialog, int color) {
							textAnimationData.setBackColor(color);
							setImage();
						}
						
						@Override
						public void onCancel(ColorPickerDialog dialog) {
						}
					}).show();
				}
			});
			
			findViewById(R.id.imageTextSizeSelect).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Model font sizes start at 1 and dialog items at 0, so size 3 preselects item
					// 2, and choosing item 4 stores size 5.
					new FontSizeDialog(thisContext, textAnimationData.getFontSize() - 1, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							textAnimationData.setFontSize(which + 1);
							dialog.dismiss();
							
							setImage();
						}
					}).show();
				}
			});
			
			// Only looked up here; callers attach the OK and Cancel actions through these static
			// fields.
			okButton = (Button) findViewById(R.id.textAnimationOkBtn);
			cancelButton = (Button) findViewById(R.id.textAnimationCancelBtn);

			imageView.invalidate();

			// setImage centres the bitmap using the view's width and height, which are 0 before
			// layout. The first render therefore waits for the first global layout, and the
			// listener removes itself so it runs only once.
			ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					
					setImage();
				}
			};

			imageView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

		} else {
			LinearLayout ll_text_animation = (LinearLayout) findViewById(R.id.text_animation_tab_ll);
			ll_text_animation.setVisibility(View.GONE);
		}
		
		// Index 0 is the first tab added, whichever tabs are enabled.
		tabHost.setCurrentTab(0);

		// Only children 0 and 1 are recoloured. The selected one gets the selected background and
		// a black title, and the other gets the unselected background and a white title. Index 1's
		// title is the text tab's when that tab exists, otherwise the gallery tab's.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String arg0) {
				if (tabHost.getCurrentTab() == 0) {
					tabHost.getTabWidget().getChildAt(0).setBackgroundColor(thisContext.getResources().getColor(R.color.row_header_background_selected));
					if (local_tab_title != null) {
						local_tab_title.setTextColor(Color.parseColor("#000000"));
					}
					tabHost.getTabWidget().getChildAt(1).setBackgroundColor(thisContext.getResources().getColor(R.color.row_header_background_not_selected));
					if (text_animation_tab_title != null) {
						text_animation_tab_title.setTextColor(Color.parseColor("#FFFFFF"));
					} else {
						vidutv_tab_title.setTextColor(Color.parseColor("#FFFFFF"));
					}
				} else {
					tabHost.getTabWidget().getChildAt(0).setBackgroundColor(thisContext.getResources().getColor(R.color.row_header_background_not_selected));
					if (local_tab_title != null) {
						local_tab_title.setTextColor(Color.parseColor("#FFFFFF"));
					}
					tabHost.getTabWidget().getChildAt(1).setBackgroundColor(thisContext.getResources().getColor(R.color.row_header_background_selected));
					if (text_animation_tab_title != null) {
						text_animation_tab_title.setTextColor(Color.parseColor("#000000"));
					} else {
						vidutv_tab_title.setTextColor(Color.parseColor("#000000"));
					}
				}				
			}
		});
		
	}
	
	/**
	 * Acts on the newest dialog's tab host and requires that a dialog has been constructed.
	 */
	public static void changeTab(int tab_no) {
		tabHost.setCurrentTab(tab_no);
	}
	
	public static final String TEXT_ANIMATION_DATA_KEY = "TEXT_ANIMATION_DATA_KEY";
	
	private EditText imageText;
	private ToggleButton imageStyleBold;
	private ToggleButton imageStyleItalic;
	private ToggleButton imageStyleUnderline;
	private ToggleButton imageStyleEmboss;
	private ToggleButton imageStyleGlow;
	private ToggleButton imageStyleStroke;
	
	private ImageView imageView;
	/**
	 * Preview scale is density divided by 2: density 3 gives 1.5, and density 1.5 gives 0.75.
	 */
	float imageScale;
	
	/**
	 * A null argument yields a new default model; a non-null one is used by reference, so edits
	 * change the caller's object. Values are then pushed into the controls, and an effect other
	 * than Emboss, Glow or Stroke checks no effect button.
	 */
	private void initTextAnimationData(TextAnimationData tad) {
		textAnimationData = null;
		if (tad != null) {
			textAnimationData =	tad;
		}
		
		if (textAnimationData == null) {
			textAnimationData = new TextAnimationData();
		}
		
		imageText.setText(textAnimationData.getText());
		imageStyleBold.setChecked(textAnimationData.isBold());
		imageStyleItalic.setChecked(textAnimationData.isItalic());
		imageStyleUnderline.setChecked(textAnimationData.isUnderline());
				
		switch (textAnimationData.getEffect()) {
		case Emboss:
			imageStyleEmboss.setChecked(true);
			break;
		case Glow:
			imageStyleGlow.setChecked(true);
			break;
		case Stroke:
			imageStyleStroke.setChecked(true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Makes the three effect toggles act like radio buttons that can also all be off. Turning Glow
	 * on while Emboss is on clears flag, so Emboss's callback from setChecked(false) does nothing.
	 * Stroke was already off, so it fires nothing. Flag is then restored, the effect resolves to
	 * Glow, and the preview renders once. Unchecking the only checked button resolves to None.
	 */
	private void initEffectToggleButtons() {
		final ToggleButton[] buttons = {imageStyleEmboss, imageStyleGlow, imageStyleStroke};
		// A one-element array lets the anonymous listeners share and change the guard.
		final boolean[] flag = {true};
		for (int i = 0; i < buttons.length; i++) {
			final int ii = i;
			buttons[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						flag[0] = false;
						for (int j = 0; j < buttons.length; j++) {
							if (ii != j) {
								buttons[j].setChecked(false);
							}
						}
						flag[0] = true;
					}
					
					if (flag[0]) {
						TextAnimationEffect effect = TextAnimationEffect.None;

						if (imageStyleEmboss.isChecked()) {
							effect = TextAnimationEffect.Emboss;
						} else if (imageStyleGlow.isChecked()) {
							effect = TextAnimationEffect.Glow;
						} else if (imageStyleStroke.isChecked()) {
							effect = TextAnimationEffect.Stroke;
						}
						textAnimationData.setEffect(effect);
						setImage();
					}
				}
			});			
		}
	}
	
	/**
	 * Renders the model, publishes it to VidUActivity.tad1, then scales and centres the bitmap.
	 * For a 400x300 view, a 200x100 image and scale 1.5, the offset is ((400-300)/2, (300-150)/2)
	 * = (50, 75).
	 */
	private void setImage() {
		Bitmap image = renderImage(textAnimationData);
		VidUActivity.tad1 = textAnimationData;

		Matrix matrix = imageView.getImageMatrix();
        matrix.setScale(imageScale, imageScale);
        matrix.postTranslate((imageView.getWidth() - image.getWidth() * imageScale) / 2, (imageView.getHeight() - image.getHeight() * imageScale) / 2);
        // The view's matrix object is changed and then set back so the ImageView applies it.
        imageView.setImageMatrix(matrix);
        imageView.setImageBitmap(image);
	}
	
	/**
	 * Draws the text line by line, each line centred, onto a bitmap just large enough for it plus
	 * a border. Width is the widest line's bounds + 2*6 + 3, and height is (lines-1)*lineHeight +
	 * the last line's bounds height + 15. Empty text still yields one empty line and a
	 * 15-pixel-wide bitmap. Java's split drops trailing empty lines, so "ab\n" renders as one
	 * line.
	 */
	public static Bitmap renderImage(TextAnimationData data) {		
		String[] textLines = data.getText().split("\n");
		
		//the underline paint
        Paint pp = new Paint();
        // Padding on each side; the extra 3 pixels are added once per dimension.
        final int BORDER_SIZE = 6;
        pp.setAntiAlias(true);
        pp.setColor(data.getForeColor());
        // The underline thickness is the size level itself (1, 2, ...) in pixels, not the text
        // size.
        pp.setStrokeWidth(data.getFontSize());

        Paint paint = new Paint();
		
		paint.setAntiAlias(true);

		// Size level to pixels: level 1 gives 25, and level 2 gives 39.
		float fontSize = 11 + 14 * data.getFontSize();
		paint.setTextSize(fontSize);
		
		int style = Typeface.NORMAL;
		if (data.isBold()) {
			style |= Typeface.BOLD;
		}
		if (data.isItalic()) {
			style |= Typeface.ITALIC;
		}
		
		// The serif family is used with the bold and italic bits combined.
		Typeface typeface = Typeface.create(Typeface.SERIF, style);
		paint.setTypeface(typeface);
		
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		
		// Ascent is negative, so descent - ascent + leading is the full line pitch, rounded up.
		int lineHeight = (int) FloatMath.ceil(fontMetrics.descent - fontMetrics.ascent + fontMetrics.leading);
		int height = 0;
		int width = 0;
		int top = 0;
		
		Rect[] lineBounds = new Rect[textLines.length];
		
		for (int i = 0; i < textLines.length; i++) {
			Rect bounds = new Rect();			
			String l = textLines[i];
			
			paint.getTextBounds(l, 0, l.length(), bounds);
			lineBounds[i] = bounds;
			
			if (bounds.width() > width) {
				width = bounds.width();
			}
			
			// The first line's top is used for every line, so baselines are spaced evenly by
			// lineHeight.
			if (i == 0) {
				top = bounds.top;
			}
			height = bounds.height();
		}
				
		// All lines but the last take a full line pitch; the last takes only its glyph height.
		height = (textLines.length - 1) * lineHeight + height;
		
		int ww = width + BORDER_SIZE*2+3;
		if (ww <= 0) { ww = 3;};
		
		int hh = height + BORDER_SIZE*2+3;
		
		// Room for the underline below the last line grows with the size level.
		if (data.isUnderline()) {
			hh += data.getFontSize();
		}
		
		// Keeps the bitmap size positive, which createBitmap requires.
		if (hh <= 0) { hh = 3;};
		
		Bitmap bitmap = Bitmap.createBitmap(ww, hh, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bitmap);
		
		// The background is filled first so the text is drawn over it.
		canvas.drawColor(data.getBackColor());
		
		// The effect is applied after measuring, so glow and stroke do not change the bitmap size.
		applyEffect(paint, data);
		paint.setColor(data.getForeColor());

		for (int i = 0; i < textLines.length; i++) {
			Rect bounds = lineBounds[i];

			// Centres each line in the widest width: width 200, line width 120 and left 2 give 6 -
			// 2 + 40 = 44.
			int x = BORDER_SIZE - bounds.left + (width - bounds.width()) / 2;
			int y = BORDER_SIZE +  i * lineHeight - top;
			
			canvas.drawText(textLines[i], x, y, paint);
			
			if (data.isUnderline()) {
				// The underline sits half the descent below the baseline and spans the line's
				// glyph width.
				float yy = y + fontMetrics.descent / 2f;
				canvas.drawLine(x, yy, x + bounds.width(), yy, pp);
			}
		}
				
		return bitmap;
	}
	
	/**
	 * Sets the paint for the chosen effect; any other effect leaves the paint unchanged.
	 */
	static void applyEffect(Paint paint, TextAnimationData tad) {
		TextAnimationEffect effect = tad.getEffect();
		
		switch (effect) {
		
		case Emboss:
			// Light direction (1,1,1), ambient 0.4, specular 6 and blur radius 3.5.
			paint.setMaskFilter(new EmbossMaskFilter(new float[] {1, 1, 1}, 0.4f, 6, 3.5f));
			break;
			
		case Glow:
			// Opaque yellow shadow with no offset, giving a halo; at text size 39 the radius is
			// 4.875.
			paint.setShadowLayer(paint.getTextSize() / 8, 0, 0, 0xFFFFFF00);
			break;
			
		case Stroke:
			// Draws outlines only, with rounded corners where strokes join.
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(paint.getTextSize() / 18);
			paint.setStrokeWidth(2);
			paint.setStrokeJoin(Paint.Join.ROUND);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Tells the user that only local packages are shown, hides the download and back buttons and
	 * shows the error banner, which also blocks later download presses. It requires that a dialog
	 * with the gallery tab has been built.
	 */
	public static void showError() {
		final AlertDialog alertDialog = new AlertDialog.Builder(thisContext).create();
		alertDialog.setMessage(thisContext.getResources().getString(R.string.showing_local_packages));
		alertDialog.setButton(thisContext.getResources().getString(R.string.vidu_dialog_ok_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			} });					
		alertDialog.show();

		download_package.setVisibility(View.GONE);
		back_to_gallery.setVisibility(View.GONE);
		vidutv_error.setText(thisContext.getResources().getString(R.string.showing_local_packages));
		vidutv_error.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Downloads package_download_url into packages/<name>/<name>.zip in the background, then
	 * unzips it, removes the zip and refreshes the lists on the UI thread. Any failure in the
	 * background only sets a flag, which onPostExecute turns into an error display.
	 */
	class AsyncDownloadPackage extends AsyncTask<Void, Integer, Void> {
		ProgressDialog pDialog;
		boolean download_error = false;
		boolean zip_error = false;
		String save_folder_str = "";
		String zip_file_name = "";
		String asset_path;

		@Override
		protected void onPreExecute() {
			// A non-cancelable bar from 0 to 100 stays up until onPostExecute.
			pDialog = new ProgressDialog(thisContext);
			pDialog.setTitle(thisContext.getResources().getString(R.string.progress_dialog_title));
		 	pDialog.setMessage(thisContext.getResources().getString(R.string.progress_dialog_downloading_package_text)
		 			+ " [" + package_to_download + "]");
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setMax(100);
			pDialog.setCancelable(false);
		 	pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {	
				asset_path = thisContext.getExternalFilesDir(null) + File.separator;	
	    
				// The package name becomes a folder name under the packages folder.
				save_folder_str = asset_path + "packages" + File.separator + package_to_download;
				File save_folder = new File(save_folder_str);

				File packages_folder = new File(asset_path + "packages");
				// The canonical-path check rejects names such as "../x" that would leave the
				// packages folder; the exception lands in the catch below.
				if (!isInsideFolder(packages_folder, save_folder)) {
					throw new IOException("Invalid package name: " + package_to_download);
				}
			
				if (!save_folder.exists()) {
					save_folder.mkdirs();
				}
	    
				URL package_url = new URL(package_download_url);

				File file = new File(save_folder, package_to_download + ".zip");
				// The zip file itself must also stay inside the package folder.
				if (!isInsideFolder(save_folder, file)) {
					throw new IOException("Invalid package name: " + package_to_download);
				}
				zip_file_name = save_folder_str + File.separator + package_to_download + ".zip";
		
				URLConnection con = package_url.openConnection();
				// Content length is -1 when the server does not send it, and then no progress is
				// published.
				int total_size = con.getContentLength();
		
				InputStream is = con.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
		
				byte[] buffer = new byte[4096];
				int the_len;
		
				FileOutputStream fos = new FileOutputStream(file);
		
				int total_downloaded = 0;
		
				while((the_len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, the_len);
					total_downloaded += the_len;
					if (total_size > 0) {
						// The 100L forces long arithmetic so total*100 cannot overflow int on
						// large files; 5000 of 20000 bytes gives 25.
						publishProgress((int)((total_downloaded * 100L) / total_size));
					}
				}
		
				fos.flush();
				fos.close();
				bis.close();
				
		} catch (Exception e) {
				download_error = true;
				Log.v("SC","Error Downloading package: " + e.getMessage());
			}
			return null;
		}	

		/**
		 * Canonical paths resolve "..", and appending the separator stops a sibling such as
		 * packages2 from matching packages; the folder itself counts as inside.
		 */
		private boolean isInsideFolder(File folder, File child) throws IOException {
			String folder_path = folder.getCanonicalPath();
			String child_path = child.getCanonicalPath();
			return child_path.equals(folder_path) || child_path.startsWith(folder_path + File.separator);
		}

		@Override
		protected void onPostExecute(Void result) {
			// The progress dialog is closed before showError opens its alert.
			if (download_error) {
				pDialog.dismiss();
				showError();
			} else {
				// Extracts into the package folder, next to the zip.
				Unzip d = new Unzip(zip_file_name, save_folder_str + File.separator, false, null);
				if (!d.unzip()) { 
					zip_error = true;
				} 
	    
				if (!zip_error) {
				
					try {
						File file = new File(zip_file_name);
						// The zip is removed after extraction; a failed delete is only logged and
						// is not an error.
						if (file.delete()) {
							Log.v("SC", "d");
						} else{
							Log.v("SC", "Could not delete zip file "+ zip_file_name);
							Log.v("SC", "no d");
						}

						// Rebuilds the downloaded-animation data from the JSON files in the
						// package folders; an exception here counts as a save error.
						VidUUtils.populateDownloadedAnimationsFromJSONFilesInsidePackagesFolders(thisContext);
					} catch (Exception e) {	
						Log.v("SC", "General Exception z");
						zip_error = true;
					}
					
				} 
	    
				// On failure, the buttons are hidden and a save error is shown in the banner.
				if (zip_error) {
					download_package.setVisibility(View.GONE);
					back_to_gallery.setVisibility(View.GONE);
					vidutv_error.setText(thisContext.getResources().getString(R.string.vidu_save_error));
					vidutv_error.setVisibility(View.VISIBLE);
				} else {
					// On success, the main menu grid and the local view are refreshed, the gallery
					// grid returns to its list, and the first tab is selected.
					VidUMainMenu.gridview1.setAdapter(new OneAniTextAndImageAdapterLocalGallery(thisContext));
					gv_vidutv.setAdapter(new OneAniTextAndImageAdapterVidUTVGallery(thisContext, false));
					tabHost.setCurrentTab(0);
				}

				pDialog.dismiss();
			}
			
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}	
		}

		@Override
	    protected void onProgressUpdate(Integer... progress) {
		 	// Receives the percentages published by doInBackground on the UI thread.
		 	pDialog.setProgress(progress[0]);
		}
	}
}
