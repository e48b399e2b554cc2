/*
 * Shows the entries of one package, fetched through the VidU client, as rows with a name and an
 * icon. The constructor starts AsyncRetrievePackagesOnePackage at once. Its background step calls
 * browsePackage and stores the "items" array in packages. For each item it loads the icon from the
 * local cache when that copy is current, or downloads it and caches it, and then writes the JSON
 * to the cache. Back on the UI thread the task shows the back and download buttons (static views
 * on CustomAnimationDialog), hands the icons to the adapter or shows an error text, and closes the
 * wait dialog. getView reads only packages and the_icons.
 */
package com.brivetia.packages;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class OneAniTextAndImageAdapterVidUTVOnePackage extends BaseAdapter {
	private Context mContext;
	LayoutInflater inflater;
	String package_name;
	String package_download_url;
	String package_sku;
	float price ;
	boolean isgallery = false;
	/**
	 * Stays null until the background step assigns it from the "items" array, and getCount reports
	 * 0 until then.
	 */
	private JSONArray packages = null;
	/**
	 * Indexed by row position and assigned only in onPostExecute when no error was flagged.
	 * Entries stay null for icons that failed to load.
	 */
	private Drawable[] the_icons = null;
	private VidUClient client;
	TextView ani_name;
	ImageView icon;
	View row;

	   
	/**
	 * Static, so constructing a second adapter replaces the reference to the first adapter's task.
	 */
	static AsyncRetrievePackagesOnePackage asyncRetrieve;
	public static ProgressDialog m_ProgressDialog = null;
	
	/**
	 * Retrieval starts here, so the rows depend on the task finishing rather than on any later
	 * call.
	 */
	public OneAniTextAndImageAdapterVidUTVOnePackage(Context c, String pp_name, String pp_download_url, String p_sku) {
		mContext = c;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		package_name = pp_name;
		package_download_url = pp_download_url;
		package_sku = p_sku;
		
		OneAniTextAndImageAdapterVidUTVGallery.no_tap = true;
		client = VidUUtils.createVidUClient(mContext);
		
		asyncRetrieve = new AsyncRetrievePackagesOnePackage();
		asyncRetrieve.execute();
	}

	public int getCount() {
        if(packages != null){
        	return packages.length();
        }
        else return 0;
    }

	/**
	 * Rows are addressed only by position, and no item object or stable id is exposed.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	    /**
	     * Inflates a fresh row on every call instead of reusing convertView. The row and its two
	     * views are stored in fields, so those fields always hold the row built last. A JSON error
	     * leaves the name blank but still returns the row.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        row = inflater.inflate(R.layout.one_pick_animation, parent, false);	        
	        ani_name = (TextView)row.findViewById(R.id.ani_name);
	        icon = (ImageView)row.findViewById(R.id.ani_ico);
			try {
				ani_name.setText(packages.getJSONObject(position).getString("name"));
				if(the_icons != null){
					if(the_icons[position] != null){
						icon.setImageDrawable(the_icons[position]);
					}
				}
	        } catch (JSONException e) {
				e.printStackTrace();
			} 
	        return row;
	    }
	    /**
	     * The object returned by getContent depends on the URL's content handler, and the icon
	     * loop casts it to InputStream.
	     */
	    public Object fetch(String address) throws MalformedURLException,IOException {
	        return new URL(address).getContent();
	    }
	  
	    
	    class AsyncRetrievePackagesOnePackage extends AsyncTask<Void, Integer, Void>{

			ProgressDialog pDialog;
			boolean download_error = false;
			boolean comm_error;
			boolean vidu_client_error = false;
			CustomAnimationDialog dialog = null;
			/**
			 * Filled on the background thread and copied into the_icons only in onPostExecute, so
			 * the adapter's own array is written only on the UI thread.
			 */
			Drawable[] the_icons_temp = null;
			
			@Override
			protected void onPreExecute() {
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				try{
					// Set to true by any per-icon failure, and checked later to decide between
					// showing the icons and showing an error.
					comm_error = false;
					JSONObject jso = client.browsePackage(package_name);
			            packages = jso.getJSONArray("items");
			            // Compared against the cached copy to judge whether a stored icon is still
			            // current.
			            String packageDate = jso.getString("updated");
				            
			            if(packages != null) {
				            boolean cacheJSONExists = VidUUtils.cacheJSONExists(package_name, false, mContext);
							
				            String iconUrl;
			                String iconName;
			                String iconPath = null;
				            
				            the_icons_temp = new Drawable[packages.length()];
							for(int i=0;i<packages.length();i++){
								try{
									iconUrl = packages.getJSONObject(i).getString("icon");
					            	iconName = iconUrl.substring(iconUrl.lastIndexOf('/') + 1);
									if (cacheJSONExists) {
										iconPath = VidUUtils.returnIconPathIfCurrent(package_name, mContext, packageDate, false, iconName);
								    }
		                            // When there is no current cached icon, it downloads one and
		                            // saves it as PNG under iconName, so a later run can load it
		                            // from disk.
		                            if (iconPath ==null) {
		                                InputStream is = (InputStream)fetch(iconUrl);
		                                the_icons_temp[i] = Drawable.createFromStream(is, "src");
		                                is.close();
		                                // Assumes the decoded drawable is a BitmapDrawable. Any
		                                // other type throws here, and the catch-all below flags
		                                // that as a communication error.
		                                Bitmap bm = ((BitmapDrawable)the_icons_temp[i]).getBitmap();
		                                VidUUtils.saveBitmapToPNG(bm, mContext, package_name, false, iconName);
		                            } else {
		                            	the_icons_temp[i] = Drawable.createFromPath(iconPath);
		                            }
								}
								catch (MalformedURLException e) {
				                    e.printStackTrace();
				                    comm_error = true;
				                }
				                catch (IOException e) {
				                    e.printStackTrace();
				                    comm_error = true;
				                }
								catch (JSONException e) {
	                                e.printStackTrace();
		                            comm_error = true;
		                        }
								catch(Exception ex) {
									ex.printStackTrace();
									comm_error = true;
		                        }
							}
							
							// Write cache version
							VidUUtils.writeJSONToCache(package_name, false, mContext, jso);
			            } else {
			    			vidu_client_error = true;
			            }					
					}
					catch(Exception e){
						// Any failure outside the per-icon loop lands here, including
						// browsePackage or a missing "items" or "updated" key.
						download_error = true;
					}
				return null;
			}
			
			protected void onPostExecute(Void unused) {
				// On a download error only an alert is shown, and the buttons stay as they were.
				if(download_error){
					CustomAnimationDialog.customAnimationWaitDialog.dismiss();
			        final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
			        alertDialog.setMessage(mContext.getResources().getString(R.string.vidu_general_vidutv_error));
			        alertDialog.setButton(mContext.getResources().getString(R.string.vidu_dialog_ok_text), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	alertDialog.dismiss();
			                }
			        });
			        alertDialog.show();
				}
				else{
		        	// The back and download buttons are revealed even when the icon step reported
		        	// an error.
		        	CustomAnimationDialog.back_to_gallery.setVisibility(View.VISIBLE);
		        	CustomAnimationDialog.download_package.setVisibility(View.VISIBLE);
					// The shown download button always carries this package.
					String[] name_and_url = {package_name, package_download_url,package_sku};
					CustomAnimationDialog.download_package.setTag(name_and_url);
					// Icons are handed over only when every step succeeded. Otherwise rows keep
					// names without icons, and the error label shows the client error text or the
					// general one.
					if(packages != null && !comm_error && !vidu_client_error){
						CustomAnimationDialog.vidutv_error.setVisibility(View.GONE);
						
			        	the_icons = new Drawable[packages.length()];
						for(int icno=0;icno<the_icons.length;icno++){
			        		the_icons[icno] = the_icons_temp[icno];
			        	}
			        	CustomAnimationDialog.customAnimationWaitDialog.dismiss();
					}
					else{			  
						if(vidu_client_error){
							CustomAnimationDialog.vidutv_error.setText(mContext.getResources().getString(R.string.vidu_client_error));
						}
						else{
							CustomAnimationDialog.vidutv_error.setText(mContext.getResources().getString(R.string.vidu_general_vidutv_error));
						}
					}
				}
	        	if(CustomAnimationDialog.customAnimationWaitDialog.isShowing()){	
	        	}
	            CustomAnimationDialog.customAnimationWaitDialog.dismiss(); 				
			}
		}

}
