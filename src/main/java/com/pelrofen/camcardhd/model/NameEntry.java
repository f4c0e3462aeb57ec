/*
 * Holds a contact's structured name (prefix, first, middle, last and suffix) and moves it between
 * an edit view, a composed display string and a contacts-provider operation. bindView fills the
 * boxes, attaches focus and text hooks, and keeps the prefix, middle and suffix boxes so
 * NameExpandListener can collapse them. bindView or attachView must run before updateDataFromView
 * or buildOperation, since both read entryView, and buildOperation pulls the edited text back
 * itself before writing any values.
 */
package com.pelrofen.camcardhd.model;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcardhd.R;
import com.pelrofen.vcard.TextUtils;

public class NameEntry extends ContactEntry {

	public String prefix;
	public String firstName;
	public String lastName;
	public String middleName;
	public String suffix;

	View nameViews[];

	public NameEntry(String prefix, String first, String middle, String last,
			String suffix) {
		this(prefix, first, middle, last, suffix, null);
	}

	public NameEntry(String prefix, String first, String middle, String last,
			String suffix, int[] bounds) {
		this.prefix = prefix;
		this.firstName = first;
		this.middleName = middle;
		this.lastName = last;
		this.suffix = suffix;
		this.bounds = bounds;
		type = 1;
	}

	@Override
	public View attachView(View view, EntryListener listener) {
		bindView(view);
		this.listener = listener;
		return view;
	}

	@Override
	public void bindView(View entryView) {
		this.entryView = entryView;
		// Only these three boxes go into nameViews, so first and last name stay visible whatever
		// the expander shows.
		nameViews = new View[3];
		nameViews[0] = entryView.findViewById(R.id.box_name_prefix);
		nameViews[1] = entryView.findViewById(R.id.box_middle_name);
		nameViews[2] = entryView.findViewById(R.id.box_name_suffix);
		((TextView) nameViews[0]).setText(prefix);
		((TextView) nameViews[1]).setText(middleName);
		((TextView) nameViews[2]).setText(suffix);
		((TextView) entryView.findViewById(R.id.box_first_name))
				.setText(firstName);
		((TextView) entryView.findViewById(R.id.box_last_name))
				.setText(lastName);
		CheckBox expander = (CheckBox) entryView
				.findViewById(R.id.btn_entry_expander);
		expander.setOnCheckedChangeListener(new NameExpandListener(this));
		// This is set after the listener is attached, so if the box starts unchecked the callback
		// runs and collapses the three secondary boxes.
		expander.setChecked(true);
		// All five boxes are registered with the same bounds array, because the name has one
		// region rather than one per part.
		setFocusListener(R.id.box_name_prefix, bounds);
		setFocusListener(R.id.box_middle_name, bounds);
		setFocusListener(R.id.box_name_suffix, bounds);
		setFocusListener(R.id.box_first_name, bounds);
		setFocusListener(R.id.box_last_name, bounds);
		addTextWatcher(R.id.box_name_prefix);
		addTextWatcher(R.id.box_middle_name);
		addTextWatcher(R.id.box_name_suffix);
		addTextWatcher(R.id.box_first_name);
		addTextWatcher(R.id.box_last_name);
	}

	@Override
	public void updateDataFromView() {
		CharSequence seq = ((TextView) entryView
				.findViewById(R.id.box_first_name)).getText();
		// A null text is stored as an empty string, so isDataEmpty and getValueString see ""
		// rather than null.
		firstName = seq == null ? "" : seq.toString();
		seq = ((TextView) entryView.findViewById(R.id.box_last_name)).getText();
		lastName = seq == null ? "" : seq.toString();
		seq = ((TextView) entryView.findViewById(R.id.box_middle_name))
				.getText();
		middleName = seq == null ? "" : seq.toString();
		seq = ((TextView) entryView.findViewById(R.id.box_name_suffix))
				.getText();
		suffix = seq == null ? "" : seq.toString();
		seq = ((TextView) entryView.findViewById(R.id.box_name_prefix))
				.getText();
		prefix = seq == null ? "" : seq.toString();
	}

	@Override
	public boolean isDataEmpty() {
		return TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)
				&& TextUtils.isEmpty(middleName) && TextUtils.isEmpty(suffix)
				&& TextUtils.isEmpty(prefix);
	}

	@Override
	public String getValueString() {
		// With neither a first nor a last name there is no display value, even if prefix, middle
		// or suffix are set.
		if (TextUtils.isEmpty(lastName) && TextUtils.isEmpty(firstName)) {
			return null;
		}
		String firstPart;
		String lastPart;
		String splitter = " ";
		// western names put the given name first; others put the family name first, unspaced
		if (TextUtils.isWestChars(firstName)
				&& TextUtils.isWestChars(lastName)) {
			firstPart = firstName;
			lastPart = lastName;
		} else {
			firstPart = lastName;
			lastPart = firstName;
			splitter = "";
		}
		// Each present part is added after the splitter, and the leading one is trimmed off at the
		// end. For example, prefix "Dr", first "Ann" and last "Lee" build " Dr Ann Lee", which is
		// returned as "Dr Ann Lee". In the other branch the parts run with the last name first and
		// no separator.
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(prefix)) {
			sb.append(splitter).append(prefix);
		}
		if (!TextUtils.isEmpty(firstPart)) {
			sb.append(splitter).append(firstPart);
		}
		if (!TextUtils.isEmpty(middleName)) {
			sb.append(splitter).append(middleName);
		}
		if (!TextUtils.isEmpty(lastPart)) {
			sb.append(splitter).append(lastPart);
		}
		if (!TextUtils.isEmpty(suffix)) {
			sb.append(splitter).append(suffix);
		}
		return sb.toString().trim();
	}

	@Override
	public ContentProviderOperation buildOperation(long rawContactId) {
		ContentProviderOperation.Builder builder = null;
		// The current box text is pulled into the fields first, so the values written below
		// include edits not yet saved.
		updateDataFromView();
		// State 0 produces no operation, state 1 inserts a new data row, and state 2 updates the
		// row at rowId.
		switch (state) {
		case 0:
			return null;
		case 1:
			builder = ContentProviderOperation
					.newInsert(ContactsDataContract.CONTENT_URI);
			if (bounds != null) {
				// bounds[4] and bounds[5] are read as the corner opposite bounds[0] and bounds[1],
				// and the value is stored as "x,y,width,height". For example, {10,20,_,_,110,60}
				// becomes "10,20,100,40".
				int width = bounds[4] - bounds[0];
				int height = bounds[5] - bounds[1];
				builder.withValue("data10", bounds[0]
						+ "," + bounds[1] + "," + width + "," + height);
			}
			break;
		case 2:
			builder = ContentProviderOperation.newUpdate(ContentUris
					.withAppendedId(ContactsDataContract.CONTENT_URI, rowId));
			break;
		}
		builder.withValue("contact_id", rawContactId);
		builder.withValue("content_mimetype", type);
		// data2 is for labelType
		builder.withValue("data2", labelType);
		builder.withValue("data3", label);
		builder.withValue("data4", prefix);
		builder.withValue("data6", suffix);
		builder.withValue("data2", firstName);
		builder.withValue("data5", middleName);
		builder.withValue("data3", lastName);
		// The pinyin helper is called with true for the last name and false for the first name,
		// and its results go to data8 and data7.
		builder.withValue("data8",
				CardUtils.getPinyinString(lastName, true));
		builder.withValue("data7",
				CardUtils.getPinyinString(firstName, false));
		// data1 holds the composed display name, which is null when the first and last names are
		// both empty.
		builder.withValue("data1", getValueString());
		return builder.build();
	}
}
