package com.brivetia;

import android.app.Activity;

/**
 * The thread that runs the game: it has the panel redrawn about 25 times a second while the
 * editor is open, and while playback time runs it reports the frames per second it reaches.
 * It ends when the editor's activity finishes.
 */
public class MainThread1 extends Thread {

	/**
	 * 40 ms between redraw requests gives about 25 a second. Loop work adds to the sleep, so the
	 * reported rate can fall below 25.
	 */
	private static final int FRAME_PERIOD_MS = 40;

	private final MainPanel1 panel;
	/**
	 * volatile, so a change made from another thread is seen by the loop.
	 */
	private volatile boolean addTime = false;

	public MainThread1(MainPanel1 panel) {
		this.panel = panel;
	}

	/**
	 * Whether playback time runs (the video plays).
	 */
	public void setAddTime(boolean addTime) {
		this.addTime = addTime;
	}

	@Override
	public void run() {
		Activity activity = (Activity) panel.getContext();
		long secondStart = System.currentTimeMillis();
		int frames = 0;
		while (!activity.isFinishing() && !activity.isDestroyed()) {
			panel.postInvalidate();
			frames++;
			long now = System.currentTimeMillis();
			if (now - secondStart >= 1000) {
				// Frames over the time elapsed, scaled to one second: 26 frames over 1040 ms gives
				// 25.
				if (addTime)
					MainPanel1.setAvgFps(String.valueOf(frames * 1000 / (now - secondStart)));
				secondStart = now;
				frames = 0;
			}
			try {
				sleep(FRAME_PERIOD_MS);
			} catch (InterruptedException e) {
				// An interrupt ends the thread, just as a finished activity does.
				return;
			}
		}
	}
}
