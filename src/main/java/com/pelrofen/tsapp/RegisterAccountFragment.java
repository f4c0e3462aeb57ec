/*
 * Runs the sign-up form: email and password fields, a contract-links text and a send button.
 * doRegister trims and validates the input, then runs RegisterAccountTask with the email, the
 * password and two empty strings. On success, onRegisterSuccess swaps this fragment for
 * CheckStateFragment, carrying the credentials. While typing, the email box switches between known
 * device addresses and domain suggestions.
 */
package com.pelrofen.tsapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camcardhd.model.EmailSuggestUtils;
import com.pelrofen.log.ActionLogger;

import java.util.ArrayList;

public class RegisterAccountFragment extends Fragment implements TextWatcher, View.OnClickListener {
    private AutoCompleteTextView emailEdit;
    EditText pwdEdit;

    private String password;
    /**
     * Rewritten on every edit by afterTextChanged and again by doRegister, so openCheckState sends
     * the trimmed field text.
     */
    private String email = "";
    private long pendingId = 0;

    private String[] accountEmails;
    private View rootView;
    private boolean suggestionsEnabled = true;
    Context context;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so setup happens once per fragment instance.
        if (rootView == null) {
            rootView = (View) inflater.inflate(R.layout.register_account, null);
            rootView.findViewById(R.id.send_btn).setOnClickListener(this);

            emailEdit = (AutoCompleteTextView) rootView.findViewById(R.id.register_email);
            emailEdit.addTextChangedListener(this);

            loadAccountEmails();

            pwdEdit = (EditText) rootView.findViewById(R.id.register_pwd);
            TextView tvContent = (TextView) rootView.findViewById(R.id.check_contracts_link);
            // LinkMovementMethod makes the anchors inside agree_contract clickable.
            tvContent.setText(Html.fromHtml(getString(R.string.agree_contract)));
            tvContent.setMovementMethod(LinkMovementMethod.getInstance());
            bindEditorActions();
        }
        return rootView;
    }

    private void bindEditorActions() {
        TextView.OnEditorActionListener nextFocusListener = new RegisterNextFocusListener(this);
        emailEdit.setOnEditorActionListener(nextFocusListener);
        TextView.OnEditorActionListener submitListener = new RegisterSubmitListener(this);
        pwdEdit.setOnEditorActionListener(submitListener);
    }

    /**
     * Uses only the CardUtils device addresses; when there are none, no adapter is set and
     * accountEmails stays null.
     */
    private void loadAccountEmails() {
        ArrayList<String> emailsList = CardUtils.getAccountEmails(context);
        
        if (emailsList != null && emailsList.size() > 0) {
            int size = emailsList.size();
            accountEmails = new String[size];
            for (int i = 0; i < size; i++) {
                accountEmails[i] = emailsList.get(i);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, accountEmails);
            emailEdit.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.send_btn:
                doRegister();
                break;
        }
    }

    /**
     * Both values are trimmed before validation. Email is checked before password, and the action
     * is logged only when both pass.
     */
    final void doRegister() {
        email = emailEdit.getText().toString().trim();
        password = pwdEdit.getText().toString().trim();

        if (!CardUtils.isValidEmail(email)) {
            Toast.makeText(context, R.string.email_format_wrong, Toast.LENGTH_LONG).show();
        } else if (!CardUtils.isValidPassword(password)) {
            Toast.makeText(context, R.string.pwd_format_wrong, Toast.LENGTH_LONG).show();
        } else {
            // start register
            CardUtils.hideSoftInput(this.getActivity());
            RegisterAccountTask task = new RegisterAccountTask(this);
            task.execute(email, password, "", "");
            ActionLogger.logAction(1142);
        }
    }

    // the activation mail is sent; the check-state screen waits for the account to be activated
    void onRegisterSuccess(String emailPostal) {
        openCheckState(emailPostal);
    }

    /**
     * Passes is_register true, the current email and password, empty first and last names, and the
     * emailPostal from the task. This fragment is removed and CheckStateFragment added in
     * fragment_stub; without that container nothing happens.
     */
    private void openCheckState(String emailPostal) {
        Bundle args = new Bundle();
        args.putBoolean("CheckStateActivity.intent_is_register", true);
        args.putString("CheckStateActivity.intent_email", email);
        args.putString("CheckStateActivity.intent_password", password);
        args.putString("CheckStateActivity.intent_firstname", "");
        args.putString("CheckStateActivity.intent_lastname", "");
        args.putString("CheckStateActivity.intent_email_postal", emailPostal);
        if(getActivity().findViewById(R.id.fragment_stub) != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            CheckStateFragment checkState = new CheckStateFragment();
            checkState.setArguments(args);
            transaction.remove(this);
            transaction.add(R.id.fragment_stub, checkState);
            transaction.commit();
        }
    }

    /**
     * Only id 200 yields a non-cancelable spinner with the registering message; any other id
     * returns null.
     */
    protected Dialog createDialog(int id) {
        ProgressDialog dialog = null;
        switch (id) {
            case 200:
                dialog = new ProgressDialog(context);
                dialog.setMessage(getString(R.string.register_in));
                dialog.setCancelable(false);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                break;
        }
        return dialog;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimmed before the "@" checks, so "bob@ " counts as ending in "@". The shared email
        // field is updated as a side effect.
        email = emailEdit.getText().toString().trim();
        if (email != null) {
            int len = email.length();
            if (len > 0) {
                if (email.contains("@")) {
                    if ("@".equals(email.subSequence(len - 1, len))) {
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line,
                                EmailSuggestUtils.getSuggestions(email));
                        emailEdit.setAdapter(adapter);
                        suggestionsEnabled = false;
                    }
                } else if (!suggestionsEnabled && accountEmails != null) {
                    ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(context,
                            android.R.layout.simple_dropdown_item_1line, accountEmails);
                    emailEdit.setAdapter(adapter3);
                    suggestionsEnabled = true;
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
