/*
 * Presents sign-up, sign-in and signed-in account screens as the three children of a ViewFlipper,
 * added in that order at indices 0, 1 and 2 during inflation. After inflation, init wires each
 * page's buttons and initLoginState picks the visible page from stored authentication and
 * registration state. Login and registration read the form fields on a background thread and call
 * the VidU client. On receiving a token they store it with the email, then post to the UI thread
 * to re-pick the page and run the listener. Logout goes through a prompt whose callback does the
 * same re-pick and notification.
 */
package com.brivetia.component;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brivetia.R;
import com.brivetia.Util;
import com.brivetia.sdk.UserDetails;
import com.brivetia.sdk.VidUClient;
import com.brivetia.sdk.VidUClientException;

import java.io.IOException;

/**
 * The hosting Context must be an Activity: the submit handlers and showLoginInfo cast it to one to
 * post work back to the UI thread, so any other context throws ClassCastException there.
 */
public class LoginView extends ViewFlipper {
    private View registrationPage;
    private View loginPage;
    private View loginInfoPage;
    private String loginInfoPageTitle;
    /**
     * Runs on the UI thread after each successful login or registration and from the logout
     * prompt's callback; when null, nobody is notified.
     */
    private Runnable authenticationChangedListener;
    
    public LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

   
    public void setAuthenticationChangedListener(Runnable runnable)
    {
        this.authenticationChangedListener = runnable;
    }

    /**
     * May be called before or after inflation: the title is kept in loginInfoPageTitle and applied
     * later by initLoginInfoPage if the page does not exist yet.
     */
    public void setLoginInfoTitle(String title)
    {
        loginInfoPageTitle = title;
        if(loginInfoPage != null)
            ((TextView)loginInfoPage.findViewById(R.id.vidu_title)).setText(title);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children are added in this order so that setDisplayedChild(0), (1) and (2) select
        // registration, login and account info; changing the order breaks every index used below.
        registrationPage = LayoutInflater.from(getContext()).inflate(R.layout.vidu_registration, null);
        addView(registrationPage);
        
        loginPage = LayoutInflater.from(getContext()).inflate(R.layout.vidu_login, null);
        addView(loginPage);
        
        loginInfoPage = LayoutInflater.from(getContext()).inflate(R.layout.vidu_login_info, null);
        addView(loginInfoPage);

        // In the layout editor the pages are still added for the preview, but no listeners are
        // wired and no stored state is read.
        if(!isInEditMode())
            init();

    }


    private void init() {
        initRegistrationPage();
        initLoginPage();
        initLoginInfoPage();
        
        // Runs after all pages are wired, so whichever page it shows already has working buttons.
        initLoginState();
    }

    private void initLoginInfoPage() {
        if(loginInfoPageTitle != null)
            ((TextView)loginInfoPage.findViewById(R.id.vidu_title)).setText(loginInfoPageTitle);

        loginInfoPage.findViewById(R.id.log_out_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The callback re-evaluates which page to show and notifies the listener, as a
                // successful login does.
                VidUUtils.promptLogout(getContext(), new Runnable() {
                    @Override
                    public void run() {
                        initLoginState();
                        onAuthenticationChanged();
                    }
                });
            }
        });
    }

    private void initLoginPage() {
        loginPage.findViewById(R.id.signup_link).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                setDisplayedChild(0);
            }
        });

        loginPage.findViewById(R.id.vidu_login_ok_button).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                final Context context = getContext();
                // Cast here on the UI thread so the background thread can post back through
                // runOnUiThread.
                final Activity host = (Activity)getContext();
                // Shown before the thread starts; the thread dismisses it whatever the outcome.
                final ProgressDialog m_ProgressDialog= VidUUtils.showProgressDialog(context, context.getResources().getString(R.string.progress_dialog_title), context.getResources().getString(R.string.progress_dialog_login_text));
                Runnable login = new Runnable() {
                    @Override
                    public void run() {
                        TextView email = (TextView)loginPage.findViewById(R.id.vidu_login_email);
                        TextView password = (TextView)loginPage.findViewById(R.id.vidu_login_password);
                        String msg = "";
                        String vidu_auth_token = "";
                        try {
                            // A blank email or password skips the network call and leaves the
                            // token empty, so the blank-form message is alerted.
                            if (!email.getText().toString().equals("") && !password.getText().toString().equals("")) {
                                VidUClient client = VidUUtils.createVidUClient(context);
                                vidu_auth_token = client.login(email.getText().toString(), password.getText().toString());
                            }
                            else {
                                msg = context.getResources().getString(R.string.vidu_registration_login_form_blank);
                            }
                        }
                        catch (IOException e) {
                            msg = context.getResources().getString(R.string.vidu_general_vidutv_error);
                        }
                        catch (VidUClientException ve) {
                            // Failures reported by the client surface its reason phrase as the
                            // alert text.
                            msg = ve.getReasonPhrase();
                        }

                        m_ProgressDialog.dismiss();
                        // If login returns no token without throwing, msg is still empty and an
                        // alert with an empty message is shown.
                        if (!Util.IsNullOrEmpty(vidu_auth_token)) {
                            // Token and email are stored before posting, so initLoginState on the
                            // UI thread sees the user as authenticated and shows the account page.
                            VidUUtils.setLoginInfo(context, vidu_auth_token, email.getText().toString());
                            host.runOnUiThread(new Runnable(){ // views may only be updated on the main thread
                                public void run(){
                                    initLoginState();
                                    onAuthenticationChanged();
                                }
                            });
                        }
                        else {
                            VidUUtils.alert(host, context.getResources().getString(R.string.vidu_login_dialog_title), msg);
                        }
                    }
                };
                // The network call runs off the UI thread; nothing keeps a reference to the
                // thread.
                Thread thread = new Thread(null, login, "");
                thread.start();
            }
        });
    }

    private void initRegistrationPage() {
        registrationPage.findViewById(R.id.login_link).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                // Switches to the login page at index 1.
                setDisplayedChild(1);
            }
        });

        // Opens the terms page in whatever activity handles ACTION_VIEW for that URI.
        registrationPage.findViewById(R.id.terms_conditions_tap).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/terms"));
                getContext().startActivity(i);
            }
        });

        registrationPage.findViewById(R.id.vidu_registration_ok_button).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                final Context context = getContext();
                final Activity host = (Activity)getContext();
                final ProgressDialog m_ProgressDialog= VidUUtils.showProgressDialog(context, context.getResources().getString(R.string.progress_dialog_title), context.getResources().getString(R.string.progress_dialog_registration_text));
                Runnable registration = new Runnable() {
                    @Override
                    public void run() {
                        CheckBox i_agree = (CheckBox) registrationPage.findViewById(R.id.i_agree_cb);
                        TextView first_name = (TextView)registrationPage.findViewById(R.id.vidu_registration_fname);
                        TextView last_name = (TextView)registrationPage.findViewById(R.id.vidu_registration_lname);
                        TextView email = (TextView)registrationPage.findViewById(R.id.vidu_registration_email);
                        TextView password = (TextView) registrationPage.findViewById(R.id.vidu_registration_password);
                        TextView retype_password = (TextView)registrationPage.findViewById(R.id.vidu_registration_retype_password);
                        String msg = "";
                        String vidu_auth_token = "";

                        try {
                            // Checks run in a fixed order and the first failure sets msg: all five
                            // fields filled, email format, matching passwords, at least 6
                            // characters, then the agree box. For example, a valid email with a
                            // matching 5-character password yields the too-short message even if
                            // the box is unchecked.
                            if (!first_name.getText().toString().equals("") && !last_name.getText().toString().equals("") && !email.getText().toString().equals("") && !password.getText().toString().equals("") && !retype_password.getText().toString().equals("")) {
                                if (!Util.checkEmailFormat(email.getText().toString())) {
                                    msg = context.getResources().getString(R.string.vidu_registration_email_not_formed_well);
                                } else if (!password.getText().toString().equals(retype_password.getText().toString())) {
                                    msg = context.getResources().getString(R.string.vidu_registration_form_password_not_match);
                                } else if (password.getText().toString().length() < 6) {
                                    msg = context.getResources().getString(R.string.vidu_registration_form_password_too_short);
                                } else if (!i_agree.isChecked()) {
                                    msg = context.getResources().getString(R.string.vidu_reg_blank_i_agree);
                                }
                                else {
                                    VidUClient client = VidUUtils.createVidUClient(context);
                                    // Only reached when every check passed; the returned token is
                                    // handled like a login token below.
                                    vidu_auth_token = client.register(email.getText().toString(), password.getText().toString(), first_name.getText().toString(), last_name.getText().toString());
                                }
                            } else {
                                msg = context.getResources().getString(R.string.vidu_registration_login_form_blank);
                            }
                        }
                        catch (IOException e) {
                            msg = context.getResources().getString(R.string.vidu_general_vidutv_error);
                        }
                        catch (VidUClientException ve) {
                            msg = ve.getReasonPhrase();
                        }

                        m_ProgressDialog.dismiss();

                        // Same outcome handling as login: store token and email, then re-pick the
                        // page and notify on the UI thread; otherwise alert with the registration
                        // title.
                        if (!Util.IsNullOrEmpty(vidu_auth_token)) {
                            VidUUtils.setLoginInfo(context, vidu_auth_token, email.getText().toString());
                            host.runOnUiThread(new Runnable(){ // views may only be updated on the main thread
                                public void run(){
                                    initLoginState();
                                    onAuthenticationChanged();
                                }
                            });
                        }
                        else {
                            VidUUtils.alert(host, context.getResources().getString(R.string.vidu_registration_dialog_title), msg);
                        }

                    }
                };
                Thread thread = new Thread(null, registration, "regiser new account");
                thread.start();
            }
        });

    }

    /**
     * Shows account info when authenticated; otherwise the login page if the registered flag is
     * stored, else the registration page.
     */
    private void initLoginState() {
        if(VidUUtils.isAuthenticated(getContext())){
            showLoginInfo();
        }else if(Util.getVidURegistered(getContext())){
            setDisplayedChild(1);
        }
        else {
            setDisplayedChild(0);
        }

    }

    private void onAuthenticationChanged() {
        if(authenticationChangedListener != null)
            authenticationChangedListener.run();
    }


    /**
     * Shows the account page at once with the stored account name, which may be empty.
     */
    private void showLoginInfo() {
        setDisplayedChild(2);
        String accountName = VidUUtils.getAccountName(getContext());
        // With no stored name, fetches user details in the background, saves the email as account
        // name alongside the existing auth token, and updates the label on the UI thread. Any
        // failure is swallowed, leaving the label as set below.
        if(Util.IsNullOrEmpty(accountName)){

            new Thread(null, new Runnable() {
                @Override
                public void run()
                {
                    try {
                        VidUClient client = VidUUtils.createVidUClient(getContext());
                        final UserDetails userDetails = client.getUserDetails();
                        ((Activity)getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                VidUUtils.setLoginInfo(getContext(), Util.getVidUAuth(getContext()), userDetails.getEmail());
                                setAccountName(userDetails.getEmail());
                            }
                        });
                    }
                    catch (Throwable t) {
                    }

                }
            },"retreive account name").start();
        }
        // Runs right away, before the background fetch finishes, so an empty name shows until the
        // posted update replaces it.
        setAccountName(accountName);
    }

    private void setAccountName(String accountName) {
        ((TextView)loginInfoPage.findViewById(R.id.vidu_account_name)).setText(accountName);
    }
}
