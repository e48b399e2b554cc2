package com.brivetia.component;

/**
 * Velocity of a sprite in pixels per update; a flung sprite moves by it on every update.
 */
public class Speed {

	private float xv;
	private float yv;

	/**
	 * Both values are kept as given, with no limit or check.
	 */
	public Speed(float xv, float yv) {
		this.xv = xv;
		this.yv = yv;
	}

	public float getXv() {
		return xv;
	}

	public void setXv(float xv) {
		this.xv = xv;
	}

	public float getYv() {
		return yv;
	}

	public void setYv(float yv) {
		this.yv = yv;
	}
}
