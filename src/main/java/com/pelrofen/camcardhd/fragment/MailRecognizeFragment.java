/*
 * Shows a dialog where signature text is pasted or typed and passed to the card recognition
 * engine. Optional arguments set whether the result is the user's own card and which group it
 * joins; defaults are false and -1. The input field is filled from the clipboard when the view is
 * built, and again in onStart if it is still blank. recognizeMail sends the trimmed text to
 * BCREngine and, on success, opens the contact editor and dismisses the dialog.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.bcr.BCREngine;
import com.pelrofen.camcardhd.MainActivity;
import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardUtils;

public class MailRecognizeFragment extends DialogFragment {

	private EditText mailInput;
	private Activity activity;
	private boolean isMyCard = false;
	private long groupId = -1;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setStyle is applied before super.onCreate so the theme is in place when the dialog is
		// built.
		setStyle(STYLE_NORMAL, R.style.Theme_Light_Dialog_NoTitleBar);
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if(args != null) {
			isMyCard = args.getBoolean("argument_is_mycard", false);
			groupId = args.getLong("argument_group_id", -1);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// 创建弹出窗口，对话框

		AlertDialog.Builder builder = CardUtils.newAlertDialogBuilder((Context) activity);
		builder.setTitle(R.string.add_card_by_signature);
		builder.setPositiveButton(android.R.string.ok, new MailRecognizeConfirmListener(this));
		builder.setNegativeButton(android.R.string.cancel, new MailRecognizeCancelListener(this));
		builder.setView(createContentView());

		AlertDialog dialog = builder.create();
		// Shows the soft keyboard as soon as the dialog opens, and resizes the window so the input
		// stays visible.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		return dialog;
	}


	public View createContentView() {
		View v = View.inflate(activity, R.layout.mail_recognize, null);
		// onStart and recognizeMail dereference mailInput, so both rely on this view having been
		// created first.
		mailInput = (EditText)v.findViewById(R.id.mail_recognize_item);
		// 直接获取剪切面板里面的内容，并粘贴
		pasteClipboardText();

		return v;
	}
	
	private void pasteClipboardText() {
		ClipboardManager cb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);  
        // Pasted text replaces whatever the field holds, and selectAll lets the next keystroke
        // overwrite it.
        if (cb.hasText()) {
        	String text = cb.getText().toString();
        	mailInput.setText(text);
        	mailInput.selectAll();
        }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		String curInputText = mailInput.getText().toString();
		// Pasting again only when the field is blank keeps anything the user has already typed.
		if(curInputText == null || curInputText.trim().length() <= 0) {
			pasteClipboardText();
		}
	}

	public boolean recognizeMail() {
		boolean isReged = false;
		String text = mailInput.getText().toString().trim();
		// Trimmed text of 2000 characters or more is rejected with a toast and false is returned;
		// 1999 characters go on to recognition.
		if(text.length() >= 2000){
			Toast.makeText(activity, R.string.mail_words_too_long, Toast.LENGTH_SHORT).show();
		}else{
			try {
				boolean recognized = BCREngine.getInstance().recogSignature(text);
				if (recognized) {
					MainActivity.startEditContact(activity, isMyCard, groupId);
					this.dismiss();
					isReged = true;
				} else {
					Toast.makeText(activity, R.string.mail_recognize_failed,
							Toast.LENGTH_SHORT).show();
					Log.e("MainRecognizeFragment", "mail recognize failed");
				}
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			} catch (ClassCastException cce){
				cce.printStackTrace();
			}
		}

		return isReged;
	}

}
