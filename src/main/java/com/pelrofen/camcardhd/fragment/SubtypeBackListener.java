/*
 * Returns the type dialog from the subtype list to the type list: resetting selectedType to -1
 * makes the next tap a type choice again, and the negative button regains its cancel label and
 * dismiss handler.
 */
package com.pelrofen.camcardhd.fragment;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.pelrofen.camcardhd.R;

class SubtypeBackListener implements View.OnClickListener {
	final TypeSelectDialogListener listener;

	SubtypeBackListener(TypeSelectDialogListener l){
		listener = l;
	}
	
	@Override
	public void onClick(View v) {
		listener.selectedType = -1;
        listener.listView.setAdapter(listener.adapter);
        
        listener.dialog.setTitle(R.string.a_edit_title_type_select);
        
        Button cancel = listener.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(listener.cancelListener);
	}
}
