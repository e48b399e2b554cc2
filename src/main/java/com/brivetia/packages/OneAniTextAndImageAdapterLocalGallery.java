/*
 * Lists the animation packages installed under the app's external files folder for the local
 * gallery grid, and sets the shared dialog's controls for that view. The constructor builds the
 * static packages list, sorts it and toggles the empty-state label. getCount and getView read that
 * list, so constructing a new adapter replaces the rows of any older one.
 */
package com.brivetia.packages;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivetia.R;
import com.brivetia.component.VidUUtils;
import com.brivetia.textanimation.CustomAnimationDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class OneAniTextAndImageAdapterLocalGallery extends BaseAdapter {
	String package_name;
	Drawable[] the_icons;
	String asset_path;
	
	public static  ArrayList<String> packages;
	LayoutInflater inflater;
	private Context mContext;
	public static ProgressDialog m_ProgressDialog;
	/**
	 * Reset to false here; the one-package adapter sets it to true.
	 */
	public static boolean no_tap = false;
	boolean is_onePackage;
	boolean isLocal;

	public OneAniTextAndImageAdapterLocalGallery(Context c) {
		mContext = c;

		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		no_tap = false;
			  packages = new ArrayList<String>();
			  
				 asset_path = mContext.getExternalFilesDir(null)+File.separator+"packages"+File.separator;
					File files = new File(asset_path);
			if (files != null && files.isDirectory()) {			// show local packages
			// Only subfolders that hold a _package.json count as packages; other files and folders
			// are skipped.
			for (File f : files.listFiles()) {
					if (f.isDirectory()) {
						File jsonFile = new File(f.getAbsolutePath() + File.separator+"_package.json");
						if (jsonFile.exists()) {
							packages.add(f.getName());
						}
					
					}
			}
		// The "ZZZ" placeholder becomes the get-more row. It is added only when the packages
		// folder exists.
		if (CustomAnimationDialog.s_showVidUTV) {
			packages.add("ZZZ");
		}
		}
		 
				
			
		
		CustomAnimationDialog.back_to_local_gallery.setVisibility(View.GONE);
		CustomAnimationDialog.delete_package.setVisibility(View.GONE);
	
		if (packages != null && packages.size()>0) {
			// The sort ignores case, so "ZZZ" follows names that begin with a letter.
			Collections.sort(packages, String.CASE_INSENSITIVE_ORDER);
			CustomAnimationDialog.local_empty.setVisibility(View.GONE);
		} else {
			CustomAnimationDialog.local_empty.setVisibility(View.VISIBLE);
			CustomAnimationDialog.local_empty.setText(mContext.getResources().getString(R.string.no_local_packages));
		}
		
	

	}

	@Override
	public int getCount() {
		
		return packages.size();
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

		// A fresh row is inflated on every call; convertView is not reused.
		View row = inflater.inflate(R.layout.one_pick_animation, parent, false);
		TextView ani_name = (TextView) row.findViewById(R.id.ani_name);
		ImageView icon = (ImageView) row.findViewById(R.id.ani_ico);
		

			ani_name.setText(VidUUtils.GetFriendlyPackageName(packages.get(position)));
				
		// A row whose friendly name is empty or "ZZZ" gets the bundled get-more image. Any other
		// row loads thumbnail.png from its package folder.
		if (!(ani_name.getText().equals(""))&&!(ani_name.getText().equals("ZZZ"))) {		// Not the "Get More Button" row
			Bitmap bmp = BitmapFactory.decodeFile(asset_path+File.separator+packages.get(position)+File.separator+"thumbnail.png");
			icon.setImageBitmap(bmp);
			
		} else {
			icon.setImageResource(R.drawable.getmore);
		}
		return row;
		
	}

}
