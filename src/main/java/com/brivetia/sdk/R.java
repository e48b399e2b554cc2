package com.brivetia.sdk;

/**
 * resource helper class
 */
public final class R {

	public static final class string {

		public static final int app_name = 2130968582;
	}
}
