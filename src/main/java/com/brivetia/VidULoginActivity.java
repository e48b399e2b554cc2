/*
 * Shows the login layout after the base activity's own setup and adds no behaviour of its own.
 */
package com.brivetia;

import android.os.Bundle;

public class VidULoginActivity extends VidUBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vidu_login_activity);
    }
}
