/*
 * Receives integer percentage progress during VidUClient uploads and downloads.
 */
package com.brivetia.sdk;

public interface IProgressMonitor {

	void setProgress(int p);
	
	int getProgress();
}
