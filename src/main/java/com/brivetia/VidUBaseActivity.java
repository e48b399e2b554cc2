package com.brivetia;

import android.app.Activity;

/**
 * Base of the app's account screens.
 */
public class VidUBaseActivity extends Activity {
}
