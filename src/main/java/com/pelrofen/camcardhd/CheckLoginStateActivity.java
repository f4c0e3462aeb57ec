/*
 * A base activity that logs each lifecycle callback and gates its subclasses on a login state kept
 * in CamCardHDApplication. On every resume after the first, checkLoggedIn may launch
 * LauncherActivity with the action "login_action" for a result. A cancelled login finishes this
 * activity, and any other result calls onLoginResult. Subclasses build their content in
 * onInitContent, which onCreate calls once. They get onLoginStateChanged at the end of every
 * onResume, carrying the latest check result. activityLaunched becomes true whenever this activity
 * starts another one or receives a result.
 */
package com.pelrofen.camcardhd;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;

import com.pelrofen.camcardhd.model.CardUtils;

public class CheckLoginStateActivity extends Activity
{
    /**
     * Stays true until the first onResume, so the first resume uses the initial loginStateOk
     * instead of running a check.
     */
    private boolean firstResume = true;
    /**
     * Holds the last checkLoggedIn result; it starts true, so the first resume reports a logged-in
     * state.
     */
    private boolean loginStateOk = true;
    final private BroadcastReceiver loginReceiver = new LoginStateReceiver(this);
    boolean activityLaunched = false;
    
    /**
     * Request code for the login screen, which onActivityResult matches on.
     */
    private final static int REQ_CODE_LOGIN = 120;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        CardUtils.logInfo("LIFECYCLE", getLocalClassName() + ":onActivityResult,requestCode="+requestCode
                        +",resultCode="+resultCode+",data="+data);
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned result marks a launched activity, whatever its request code.
        activityLaunched = true;
        switch (requestCode)
        {
            case REQ_CODE_LOGIN:
                // Every result code other than RESULT_CANCELED counts as a finished login,
                // including custom codes; backing out of the login screen closes this activity as
                // well.
                if (resultCode != RESULT_CANCELED)
                {
                        onLoginResult();
                }
                else
                {
                        finish();
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Empty hook that subclasses override to react after the login screen returns.
     */
    protected void onLoginResult()
    {
        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        CardUtils.logInfo("LIFECYCLE", getLocalClassName() + ":onCreate");
        super.onCreate(savedInstanceState);
        
        ((ImageSizeProvider) getApplication()).getWidth();
        
        // Always passes true for isGoodPhone.
        onInitContent(savedInstanceState, true);
    }

    private boolean checkLoggedIn()
    {
    	boolean sign_in = true;
        // The login screen is opened, and false returned, only when the login state equals
        // REQ_CODE_LOGIN (120).
        if (REQ_CODE_LOGIN == CamCardHDApplication.loginState)
        {
        	sign_in = false;
        	Intent i = new Intent(this, LauncherActivity.class);
        	i.setAction("login_action");
        	// Goes through this class's startActivityForResult override, so activityLaunched is
        	// set here too.
        	this.startActivityForResult(i, REQ_CODE_LOGIN);
        }
        
        return sign_in;
    }

    protected void onInitContent(Bundle savedInstanceState, boolean isGoodPhone)
    {

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        CardUtils.logInfo("LIFECYCLE", getLocalClassName() + ":onResume");
        // the login check is skipped on the first resume
        if (!firstResume)
        {
            // While the login screen is being launched this stores false, and that value reaches
            // onLoginStateChanged below.
            loginStateOk = checkLoggedIn();
        }
        else
        {
            firstResume = false;
        }

        // The directory check runs on every resume, including the first, and showing the error
        // dialog does not stop onLoginStateChanged from being called.
        if (!CardUtils.isAccountDirReady(this))
        {
            CardUtils.showDirErrorDialog(this);
        }

        onLoginStateChanged(loginStateOk);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        CardUtils.logInfo("LIFECYCLE", getLocalClassName() + ":onPause");
    }
    
    protected void onLoginStateChanged(boolean loginOk)
    {
    }

    @Override
    protected void onStop()
    {
        CardUtils.logInfo("LIFECYCLE", getLocalClassName() + ":onStop");
        super.onStop();
    }

    @Override
    protected void onStart()
    {
        CardUtils.logInfo("LIFECYCLE", getLocalClassName() + ":onStart");
        super.onStart();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ((ImageSizeProvider) getApplication()).getHeight();
    }

    @Override
    public void startActivity(Intent intent)
    {
        CardUtils.logInfo("LIFECYCLE", "onStartActivity");
        super.startActivity(intent);
        // Set after the super call, so the flag is not set if the launch throws.
        activityLaunched = true;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        CardUtils.logInfo("LIFECYCLE", "startActivityForResult");
        super.startActivityForResult(intent, requestCode);
        activityLaunched = true;
    }
    
    
}
