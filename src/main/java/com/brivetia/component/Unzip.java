/*
 * Extracts every entry of a zip archive, read either from the app's assets or from a file path,
 * into a save folder that is created first when missing. unzip() returns true only when all
 * entries are written; any exception is logged and yields false.
 */
package com.brivetia.component;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip {

	private String zipFile;
	private String saveFolder;
	private Context context;
	private boolean from_assets;

	public Unzip(String zipFile, String saveFolder, boolean from_assets,
			Context context) {
		this.zipFile = zipFile;
		this.saveFolder = saveFolder;
		this.context = context;
		this.from_assets = from_assets;

	}

	public boolean unzip() {
		if (folderGood()) {
			try {
				ZipInputStream zin;
				if (from_assets) {
					InputStream is = context.getResources().getAssets()
							.open(zipFile);
					zin = new ZipInputStream(is);
				} else {
					zin = new ZipInputStream(new FileInputStream(zipFile));
				}
				ZipEntry ze = null;
				byte[] buffer = new byte[4096];
				// The canonical form plus a trailing separator means a sibling folder such as out2
				// cannot pass the prefix test meant for out.
				String basePath = new File(saveFolder).getCanonicalPath()
						+ File.separator;
				while ((ze = zin.getNextEntry()) != null) {

					// The entry name is appended with no separator, so saveFolder needs a trailing
					// one. For example, "/d/out/" with "../x" resolves to "/d/x", which fails the
					// prefix check and throws.
					File outFile = new File(saveFolder + ze.getName());
					if (!outFile.getCanonicalPath().startsWith(basePath)) {
						zin.close();
						throw new IOException("Entry outside target folder: "
								+ ze.getName());
					}

					FileOutputStream fout = new FileOutputStream(outFile);

					int the_len;

					try {
						while ((the_len = zin.read(buffer)) != -1) {
							fout.write(buffer, 0, the_len);
						}

						zin.closeEntry();
					} finally {
						fout.close();
					}
				}

				zin.close();

				return true;
			} catch (Exception e) {
				Log.v("SC", "z error: ", e);

			}
		}

		return false;
	}

	private boolean folderGood() {
		File f = new File(saveFolder);
		if (!f.isDirectory()) {
			// If the path exists as a regular file, mkdirs returns false and unzip does nothing.
			return f.mkdirs();
		} else {
			return true;
		}
	}
}
