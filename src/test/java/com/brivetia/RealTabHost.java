package com.brivetia;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its tab specs run as on a device: Robolectric's own TabHost shadow keeps tabs
 * in a list of its own and finds no TabWidget inside a dialog.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/**
	 * With no methods shadowed, TabSpec's real code runs.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
