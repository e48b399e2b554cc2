package com.brivetia.publish;

import com.brivetia.sdk.IProgressMonitor;

/**
 * Maps the 0-100 progress of a subtask onto a share of the parent
 * progress monitor's range.
 */
public class SubProgressMonitor implements IProgressMonitor {
	// higher-level progress monitor
	private IProgressMonitor progressMonitor;
	
	// parent progress at the moment this monitor was created
	private int start;
	
	// share of the parent progress covered by this subtask
	protected int bounds;
	
	// this is a progress completion
	private int progress;
	
	public SubProgressMonitor(IProgressMonitor progressMonitor, int bounds) {
		this.progressMonitor = progressMonitor;
		this.start = progressMonitor.getProgress();
		this.bounds = bounds;
	}
	
	@Override
	public void setProgress(int workCompleted) {
		progress = workCompleted;
		// Example: with start 40 and bounds 30, a subtask at 50 sets the parent to 40 + 30 * 50 /
		// 100 = 55. Multiplying before dividing keeps the integer math from truncating to zero.
		progressMonitor.setProgress(start + bounds  * workCompleted / 100);
	}
	
	@Override
	public int getProgress() {
		// This returns the subtask's own 0-100 value, not the parent's mapped value.
		return progress;
	}
}
