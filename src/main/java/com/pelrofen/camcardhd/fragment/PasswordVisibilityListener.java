/*
 * Switches both password fields between shown and masked text when the linked check box toggles,
 * so the two fields always display the same way.
 */
package com.pelrofen.camcardhd.fragment;

import android.text.InputType;
import android.widget.CompoundButton;
import android.widget.EditText;

final class PasswordVisibilityListener implements
    CompoundButton.OnCheckedChangeListener {
    final EditText firstEdit;
    final EditText secondEdit;
    
    PasswordVisibilityListener(EditText firstEdit, EditText secondEdit) {
        this.firstEdit = firstEdit;
        this.secondEdit = secondEdit;
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView,
            boolean isChecked) {
        // Checked uses TYPE_TEXT_VARIATION_VISIBLE_PASSWORD and unchecked uses
        // TYPE_TEXT_VARIATION_PASSWORD, each combined with TYPE_CLASS_TEXT, because setInputType
        // expects a class plus a variation.
        if (isChecked) {
            firstEdit.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            secondEdit.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            firstEdit.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            secondEdit.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
    }
}
