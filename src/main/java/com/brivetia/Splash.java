/*
 * Shows a splash screen, then finishes itself and starts the ENTERAPP intent from a background
 * thread. On first run it starts an unzip task and clears the FIRST_INSTALL flag. For a logged-in
 * user the thread fetches the quota from the service; otherwise the stored quota is reset to 18.
 * The thread counts 2500 ms of unpaused time and stops early when a key or touch clears m_SplashOn
 * for a logged-out user. onPause and onResume steer the count through m_Paused.
 */
package com.brivetia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brivetia.component.VidUUtils;
import com.brivetia.sdk.UserQuota;

public class Splash extends Activity {
	
	public static Context thisContext;
	public static String TAG = "VidU";
    /**
     * Volatile because the UI thread writes it while the timer thread reads it in its loop.
     */
    volatile boolean m_SplashOn	= true;
    long m_DisplaySplashTime = 2500;
    volatile boolean m_Paused = false;
    boolean logged_in = false;
	boolean checking_vidu = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.v("SC", "Splash");
        thisContext = this;        
        
        // getTipBoolean defaults to true, so a missing key means this is the first launch.
        if (Util.getTipBoolean(this, "FIRST_INSTALL")) {
            new AsyncUnzipInitial().execute();
            Util.setTipBoolean(this, "FIRST_INSTALL", false);
        }

        setContentView(R.layout.splash);
        logged_in = VidUUtils.isAuthenticated(thisContext);
        
        final TextView tv_wait_splash = (TextView) this.findViewById(R.id.wait_splash);
        final TextView tv_dismiss_splash = (TextView) this.findViewById(R.id.dismiss_splash);
        
        if (this.logged_in) {
            tv_wait_splash.setVisibility(View.VISIBLE);
            tv_dismiss_splash.setVisibility(View.GONE);     	
        }
        else {
            tv_wait_splash.setVisibility(View.GONE);
            tv_dismiss_splash.setVisibility(View.VISIBLE);      	
            // Stored before the thread object is built, so the thread's initial userQuota reads
            // this 18.
            Util.setUserQuota(thisContext, 18);
        }
        
        Thread splashTimer = new Thread()
        {             	
            // This initializer runs on the UI thread when the thread object is constructed; for a
            // logged-out user it holds 18, which is stored again unchanged at the end of run.
            UserQuota userQuota = new UserQuota(Util.getUserQuota(thisContext));

			public void run()
            {
                try
                {
                	// The network quota call happens on this background thread, not the UI thread.
                	if (!checking_vidu && logged_in) {
                		userQuota = VidUUtils.createVidUClient(thisContext).getUserQuota();
                		checking_vidu = true;
                	}
                	long ms = 0;
                    // Uninterrupted, 25 sleeps of 100 ms reach 2500; while paused, sleeps continue
                    // but ms does not advance, so the splash waits.
                    while(m_SplashOn && (ms < m_DisplaySplashTime))
                    {
                        sleep(100);
                        if (!m_Paused){
                            ms+=100;
                        }
                    }
                    
                    Util.setUserQuota(thisContext, userQuota.getMaxStoryLength());
                }
                catch(Exception e)
                {
                    Log.v("SC", "Splash error"+e.toString());
                    // Any exception, including a failed quota fetch, falls back to a quota of 18.
                    Util.setUserQuota(thisContext, 18);
                } 
                finally
                {
                	// Runs whether or not an exception occurred, so the next screen starts in
                	// either case.
                	finish();                            
                    startActivity(new Intent("com.brivetia.ENTERAPP"));                    
                } 
            }
        };
        splashTimer.start();	         
    }
    
    public void onPause()
    {
        super.onPause();
        m_Paused = true;
    }
    public void onResume()
    {
        super.onResume();
        {
            m_Paused = false;
        }
    }
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean rval = false;
        super.onKeyDown(keyCode, event);
        // Only a logged-out user can skip the splash; returning true consumes the event, while a
        // logged-in user gets false.
        if (!logged_in) {
        	m_SplashOn = false;
        	rval = true;
        }
        return rval;
    }
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean rval = false;
        super.onTouchEvent(event);
        if (!logged_in) {
        	m_SplashOn = false;
        	rval = true;
        }
        return rval;
    }
    public void onRestoreInstanceState(Bundle b)
    {
        super.onRestoreInstanceState(b);
    }
    public void onStop()
    {
        super.onStop();
    }
    public void onDestroy()
    {
        super.onDestroy();
    }
 
}
