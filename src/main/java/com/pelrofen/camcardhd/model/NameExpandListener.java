/*
 * Collapses or expands the prefix, middle and suffix boxes of its NameEntry: checked hides them
 * and shows the dropdown icon, and unchecked shows them with the dropup icon. It reads
 * owner.nameViews, which bindView fills before it attaches this listener.
 */
package com.pelrofen.camcardhd.model;

import android.view.View;
import android.widget.CompoundButton;

import com.pelrofen.camcardhd.R;

class NameExpandListener implements CompoundButton.OnCheckedChangeListener {

	final NameEntry owner;

	NameExpandListener(NameEntry owner) {
		this.owner = owner;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		for (View nameBox : owner.nameViews) {
			nameBox.setVisibility(isChecked ? View.GONE : View.VISIBLE);
		}
		if (isChecked) {
			buttonView.setButtonDrawable(R.drawable.pad_editcard_dropdown);
		} else {
			buttonView.setButtonDrawable(R.drawable.pad_editcard_dropup);
		}
	}
}
