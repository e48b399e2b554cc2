package com.brivetia;

import android.os.AsyncTask;

import com.brivetia.component.Unzip;

import java.io.File;

/**
 * Unzips the package bundled in the assets into packages/default/ on the first launch.
 */
public class AsyncUnzipInitial extends AsyncTask<Void, Void, Boolean> {

	@Override
	protected Boolean doInBackground(Void... unused) {
		// The folder ends with a separator and lies inside the packages folder that VidUUtils
		// scans, so the default package is listed.
		String save_folder = Splash.thisContext.getExternalFilesDir(null) + File.separator + "packages" + File.separator + "default" + File.separator;
		return new Unzip("default.zip", save_folder, true, Splash.thisContext).unzip();
	}
}
