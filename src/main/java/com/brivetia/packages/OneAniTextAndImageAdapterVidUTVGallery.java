/*
 * Shows the packages offered by the remote gallery, fetched through VidUClient, as a grid of names
 * and icons. With doRetrieve, the constructor starts a background task that loads the package
 * array and one icon per package into static fields. It reuses a cached icon when that icon is
 * current and downloads it otherwise. onPostExecute then updates the shared dialog's views on the
 * UI thread. Without doRetrieve, the adapter only hides buttons and shows what the static fields
 * hold from an earlier fetch.
 */
package com.brivetia.packages;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivetia.R;
import com.brivetia.Util;
import com.brivetia.VidUMainMenu;
import com.brivetia.component.VidUUtils;
import com.brivetia.sdk.VidUClient;
import com.brivetia.textanimation.CustomAnimationDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneAniTextAndImageAdapterVidUTVGallery extends BaseAdapter {
	/**
	 * Uses the same indexes as packages; a slot stays null when its icon failed to load.
	 */
	public static Drawable[] the_icons;

	public  static JSONArray packages;
	LayoutInflater inflater;
	private Context mContext;
	public static ProgressDialog m_ProgressDialog;
	public static boolean no_tap = false;
	private VidUClient client;
	String ani_sku;
	TextView ani_name;
	ImageView icon;
	static AsyncRetrievePackagesGallery asyncRetrieve;
	View row;

	public OneAniTextAndImageAdapterVidUTVGallery(Context c, boolean doRetrieve) {
		mContext = c;

		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		no_tap = false;
		if (doRetrieve) {
		asyncRetrieve = new AsyncRetrievePackagesGallery();				// populate packages and thumbnails asynchronously 
		// The client must be set before execute, because doInBackground calls it.
		client = VidUUtils.createVidUClient(mContext);			        // initialize client
		asyncRetrieve.execute();
		} else {
			hideButtons(false, false);			// hide "Download package" and "Back to Gallery" buttons
			no_tap = false;
		}

	}

	@Override
	public int getCount() {
		// The count stays zero until a fetch has set packages.
		int retval = 0;
		if (packages != null) {
		retval =  packages.length();
		}
		return retval;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

	    row = inflater.inflate(R.layout.one_pick_animation, parent, false);
	    ani_name = (TextView) row.findViewById(R.id.ani_name);
	    icon = (ImageView) row.findViewById(R.id.ani_ico);

	   try {
	        ani_name.setText(packages.getJSONObject(position).getString("name"));
	        
	        try {
				// A missing sku key counts as no sku.
				ani_sku = packages.getJSONObject(position).getString("sku");
			} catch (JSONException e) {
				ani_sku = null;
			}

			// Besides null and empty values, the literal text "null" also counts as no sku. For
			// example, sku "pro1" whose package is not installed gives "$-Name".
			if (ani_sku != null && !ani_sku.equals("null") && !Util.IsNullOrEmpty(ani_sku) && !VidUUtils.packageExists(packages.getJSONObject(position).getString("packageName"), mContext)) {		// we need to prepend $
				ani_name.setText("$-"+ani_name.getText());		// SKU present and package not installed
			}

	        // Guards against a fetch still running or an icon that failed, which leaves the
	        // layout's default image.
	        if (the_icons != null && position < the_icons.length && the_icons[position] != null) {
	        	icon.setImageDrawable(the_icons[position]);
	        }

	    } catch (JSONException e) {
	        e.printStackTrace();
	    }

	    return row;
	}

	class AsyncRetrievePackagesGallery
			extends AsyncTask<Void, Integer, Void> {
		ProgressDialog pDialog;
		boolean download_error = false;
		boolean vidu_client_error = false;
		boolean comm_error = false;
		CustomAnimationDialog dialog = null;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... unused) {
			try {


				 VidUUtils.populateDownloadedAnimationsFromJSONFilesInsidePackagesFolders(mContext);

				 JSONObject jso =  client.browseGallery();
				 packages = jso.getJSONArray("packages");			
			
				if (packages != null) {
					the_icons = new Drawable[packages.length()];							
					String packageName = "";					 
					// When this is false, every icon is downloaded again, even ones saved on an
					// earlier run.
					boolean cacheExists = VidUUtils.cacheJSONExists(packageName, true, mContext);			// checked once, with an empty package name
				    for (int i=0; i<packages.length(); i++) {
				    	// Errors are caught per package, so one bad icon sets comm_error and
				    	// leaves its slot null while the loop goes on.
				    	try {
				    		 packageName = packages.getJSONObject(i).getString("packageName");
				    		 String packageDate = packages.getJSONObject(i).getString("updated");
				    		 String s = null;
				    		 if (cacheExists) {
					    		// The check compares against the server's "updated" value for this
					    		// package.
					    		s = VidUUtils.returnIconPathIfCurrent(packageName,mContext, packageDate,  true, ""); // we first check if local icon is current
				    		 }
				    		 if (s == null) {			// no icon or icon not current; get it from server, save to local, and assign
				    		 // fetch returns URL.getContent(), which is cast to InputStream here.
				    		 // Any failure lands in the per-package catches.
				    		 InputStream is = (InputStream) fetch(packages.getJSONObject(i).getString("icon"));

							 the_icons[i] = Drawable.createFromStream(is, "src");
							 is.close();
							 Bitmap bm = ((BitmapDrawable)the_icons[i]).getBitmap();
							 VidUUtils.saveBitmapToPNG(bm, mContext, packageName, true, "");
				    		 } else {	 // local icon exists AND is current; use for display
				    			 the_icons[i] = Drawable.createFromPath(s);
				    		 }
						} catch (MalformedURLException e) {
							e.printStackTrace();
							comm_error = true;
						} catch (IOException e) {
							e.printStackTrace();
							comm_error = true;
						} catch (JSONException e) {
							e.printStackTrace();
							comm_error = true;
						} catch (Exception e) {

							comm_error = true;
						}
				    }
				    // At this point packageName holds the last package's name, or stays empty when
				    // the array is empty.
				    VidUUtils.writeJSONToCache(packageName, true, mContext, jso );  // cache the gallery JSON
				} else {
					vidu_client_error = true;
				}

			} catch (Exception e) {

				// Any failure outside the icon loop, such as in browseGallery or a missing
				// packages key, marks the whole download as failed.
				download_error = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// A failed download still reopens the animation dialog and then shows its error state.
			if (download_error) {

				CustomAnimationDialog.customAnimationWaitDialog.dismiss();
				VidUMainMenu.customAnimationDialog.show();
				CustomAnimationDialog.showError();

			} else {

				// Views change only here, on the UI thread.
				hideButtons(comm_error, vidu_client_error);

				// When packages is null or comm_error is set, this overrides whatever hideButtons
				// wrote with the general error text; otherwise the error label is hidden.
				if (packages == null || comm_error) {
					CustomAnimationDialog.vidutv_error.setText(mContext.getResources().getString(R.string.vidu_general_vidutv_error));
				} else {
					CustomAnimationDialog.vidutv_error.setVisibility(View.GONE);
				}

				CustomAnimationDialog.customAnimationWaitDialog.dismiss();
				VidUMainMenu.customAnimationDialog.show();
			}

			if (CustomAnimationDialog.customAnimationWaitDialog.isShowing()) {
			}
				// This runs on both paths, so the wait dialog is dismissed whether or not it is
				// still showing.
				CustomAnimationDialog.customAnimationWaitDialog.dismiss();

		}

	}

	/**
	 * The type of the returned object depends on the URL's content handler, and callers cast it.
	 */
	public Object fetch(String address) throws MalformedURLException, IOException {
	        return new URL(address).getContent();
	        }

	public void hideButtons(boolean comm_error, boolean vidu_client_error) {
		CustomAnimationDialog.back_to_gallery.setVisibility(View.GONE);
		CustomAnimationDialog.download_package.setVisibility(View.GONE);
		// A client error takes precedence over the general error text; with no error, the label is
		// hidden.
		if (packages == null || comm_error || vidu_client_error) {
			if (vidu_client_error) {
				CustomAnimationDialog.vidutv_error.setText(mContext.getResources().getString(R.string.vidu_client_error));
			} else {
				CustomAnimationDialog.vidutv_error.setText(mContext.getResources().getString(R.string.vidu_general_vidutv_error));
			}
		} else {
			CustomAnimationDialog.vidutv_error.setVisibility(View.GONE);
		}
	}


}
