/*
 * Screen that takes an e-mail address, checks its format and runs FindPasswordTask with it.
 * onResetPasswordSuccess then replaces this fragment in fragment_stub with a CheckStateFragment in
 * reset mode for the same address and the returned portal link. createDialog supplies the sending
 * spinner for id 200.
 */
package com.pelrofen.tsapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardUtils;

/**
 * Asks the cloud to send a password-reset e-mail to the account's address ("argument.email"
 * fills it in), then shows the check-state screen for it.
 */
public class FindPasswordFragment extends Fragment implements View.OnClickListener {

    Context context;
    private EditText emailEdit;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.find_password, container, false);
        emailEdit = (EditText) view.findViewById(R.id.find_pwd_email);
        Bundle args = getArguments();
        // Arguments are optional here; without them the field starts empty.
        if (args != null) {
            emailEdit.setText(args.getString("argument.email"));
        }
        view.findViewById(R.id.find_pwd_send).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        String email = emailEdit.getText().toString().trim();
        if (!CardUtils.isValidEmail(email)) {
            Toast.makeText(context, R.string.email_format_wrong, Toast.LENGTH_LONG).show();
            return;
        }
        // Hides the keyboard before the request starts.
        CardUtils.hideSoftInput(getActivity());
        new FindPasswordTask(this).execute(email);
    }

    /** The reset e-mail is sent; result is the mail portal's address (or null). */
    void onResetPasswordSuccess(String result) {
        Bundle args = new Bundle();
        // false selects the reset message in CheckStateFragment rather than the register one.
        args.putBoolean("CheckStateActivity.intent_is_register", false);
        // Reads the address from the field again, trimmed the same way as in onClick.
        args.putString("CheckStateActivity.intent_email", emailEdit.getText().toString().trim());
        // A null result leaves the portal link hidden on the next screen.
        args.putString("CheckStateActivity.intent_email_postal", result);
        CheckStateFragment checkState = new CheckStateFragment();
        checkState.setArguments(args);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Uses replace without addToBackStack, so back does not return to this form.
        transaction.replace(R.id.fragment_stub, checkState);
        transaction.commit();
    }

    /**
     * Only id 200 gives a dialog, the same sending spinner CheckStateFragment uses. Any other id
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
}
