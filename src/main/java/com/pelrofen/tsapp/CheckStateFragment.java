/*
 * Screen shown after an activation or reset e-mail was sent. It is built from an arguments bundle
 * with the address, the register flag and an optional mail-portal link. Creating the view starts a
 * COUNTDOWN_SECONDS countdown: startCountdown disables the resend button, labels it with the
 * seconds left, and schedules a CountdownTask each second on a Timer. CountdownTask and
 * CountdownHandler get this fragment and share countdown, resendButton and resendText. Resend runs
 * CheckStateEmailTask, the portal link opens the mail site, and login switches to the login
 * fragment.
 */
package com.pelrofen.tsapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.fragment.GuideWithLoginFragment;

import java.util.Timer;

/**
 * Shown after the activation (register) or reset e-mail was sent: the address, a link to the mail
 * portal, a resend button that counts down before it can be used again, and the way to log in.
 */
public class CheckStateFragment extends Fragment implements View.OnClickListener {

    /**
     * Seconds the resend button stays disabled after each start of the countdown.
     */
    static final int COUNTDOWN_SECONDS = 60;

    boolean isRegister;
    String email;
    String password;
    String displayName;
    String clientInfo;
    private String emailPortal;

    Context context;
    int countdown;
    Button resendButton;
    String resendText;
    Handler handler;
    Timer timer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before the fragment is added, as FindPasswordFragment does.
        // Without them, args is null and the next line throws.
        Bundle args = getArguments();
        isRegister = args.getBoolean("CheckStateActivity.intent_is_register");
        email = args.getString("CheckStateActivity.intent_email");
        password = args.getString("CheckStateActivity.intent_password");
        displayName = args.getString("CheckStateActivity.intent_firstname");
        clientInfo = args.getString("CheckStateActivity.intent_lastname");
        emailPortal = args.getString("CheckStateActivity.intent_email_postal");
        handler = new CountdownHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.check_state, container, false);
        ((TextView) view.findViewById(R.id.check_state_msg)).setText(getString(
                isRegister ? R.string.check_state_register_msg : R.string.check_state_reset_msg, email));
        // With no portal address, the link stays as laid out and gets no listener, so onClick
        // never receives its id.
        if (emailPortal != null) {
            View portal = view.findViewById(R.id.check_state_open_mail);
            portal.setVisibility(View.VISIBLE);
            portal.setOnClickListener(this);
        }
        resendButton = (Button) view.findViewById(R.id.check_state_resend);
        // The button's original label, kept so each countdown step appends the seconds to it
        // rather than to an already numbered text.
        resendText = resendButton.getText().toString();
        resendButton.setOnClickListener(this);
        view.findViewById(R.id.check_state_login).setOnClickListener(this);
        // the e-mail has just been sent
        startCountdown();
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_state_open_mail:
                // Uri.parse does no checking. If no app can view the address, startActivity throws
                // ActivityNotFoundException.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(emailPortal)));
                break;
            case R.id.check_state_resend:
                new CheckStateEmailTask(this).execute();
                break;
            case R.id.check_state_login:
                GuideWithLoginFragment.showLoginFragment(getActivity());
                break;
        }
    }

    /** Resend waits COUNTDOWN_SECONDS; the button shows the seconds left. */
    void startCountdown() {
        // Cancels an earlier timer so that a second call leaves only one timer counting down.
        if (timer != null) {
            timer.cancel();
        }
        countdown = COUNTDOWN_SECONDS;
        resendButton.setEnabled(false);
        // With the label Resend, the button reads "Resend (60)" at the start.
        resendButton.setText(resendText + " (" + countdown + ")");
        timer = new Timer();
        // First tick after one second, then one every second, run on the Timer's own thread rather
        // than the main thread.
        timer.schedule(new CountdownTask(this), 1000, 1000);
    }

    /**
     * Id 200 gives a spinner with the sending message that can't be cancelled. Any other id
     * returns null.
     */
    Dialog createDialog(int id) {
        ProgressDialog dialog = null;
        switch (id) {
            case 200:
                dialog = new ProgressDialog(context);
                dialog.setMessage(getString(R.string.check_state_sending));
                dialog.setCancelable(false);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                break;
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        // Stops the Timer so no further ticks start after the fragment is destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
