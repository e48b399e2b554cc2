/*
 * Backs the grid that shows the animations of one installed package. The constructor copies the
 * matching animations from the app-wide list into a static vector, then shows the back button and,
 * outside the story editor, the delete button. getCount and getView read that vector.
 */
package com.brivetia.packages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivetia.R;
import com.brivetia.VidUActivity;
import com.brivetia.component.Animation;
import com.brivetia.textanimation.CustomAnimationDialog;

import java.io.File;
import java.util.Vector;

public class OneAniTextAndImageAdapterLocalOnePackage extends BaseAdapter {
	String package_name;
	
	String asset_path;
	
	/**
	 * Static and cleared by each constructor, so it holds the animations of the package opened
	 * last.
	 */
	public static  Vector<Animation> one_package_animations = new Vector<Animation>();
	LayoutInflater inflater;
	private Context mContext;

	public OneAniTextAndImageAdapterLocalOnePackage(Context c, String package_name, boolean from_story_editor) {
		mContext = c;

		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.package_name = package_name;

		asset_path = mContext.getExternalFilesDir(null)+File.separator+"packages";
	
		// Set to true while one package is open; the gallery adapter resets it to false.
		OneAniTextAndImageAdapterLocalGallery.no_tap = true;
		
 		one_package_animations.clear();
		for (int i = 0; i<VidUActivity.animations.size();i++) {
			// Packages are matched by exact, case-sensitive name.
			if (VidUActivity.animations.get(i).getAniPackage().equals(package_name)) {
				one_package_animations.add(VidUActivity.animations.get(i));
			}
		}
		CustomAnimationDialog.back_to_local_gallery.setVisibility(View.VISIBLE);
		
		if (!from_story_editor) {		// can't delete package in story editor
			CustomAnimationDialog.delete_package.setVisibility(View.VISIBLE);
			// The tag records which package the button applies to.
			CustomAnimationDialog.delete_package.setTag(package_name);
		}

	}

	@Override
	public int getCount() {
		return one_package_animations.size();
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

		View row = inflater.inflate(R.layout.one_pick_animation, parent, false);
		TextView ani_name = (TextView) row.findViewById(R.id.ani_name);
		ImageView icon = (ImageView) row.findViewById(R.id.ani_ico);
		ani_name.setText(one_package_animations.get(position).getAniName());
			
		// The icon path is packages/<package>/<the animation's icon file name>.
		File fl = new File(asset_path+File.separator+package_name+File.separator+one_package_animations.get(position).getAniIcoFileName());
		// When the icon file is missing, the layout's default image stays.
		if (fl.exists()) {
			Bitmap bmp = BitmapFactory.decodeFile(asset_path+File.separator+package_name+File.separator+one_package_animations.get(position).getAniIcoFileName());
			icon.setImageBitmap(bmp);
		}
	
		return row;
		
	}

}
