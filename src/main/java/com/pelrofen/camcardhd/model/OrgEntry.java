/*
 * Holds one organisation entry (company, department and post) with an optional screen region per
 * box, and turns it into a contacts-provider insert, update or delete. inflateView builds the view
 * once and gives each box an OrgFocusListener that carries the box's index, and that listener
 * looks up the region stored by setRegion. buildOperation reads the boxes back first, so it has to
 * follow inflateView. The primary flag is set through setSelected and also makes the entry report
 * itself as read-only.
 */
package com.pelrofen.camcardhd.model;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcardhd.R;
import com.pelrofen.vcard.TextUtils;

public class OrgEntry extends ContactEntry {

	public String company;
	public String department;
	public String post;
	public boolean primary = false;
	public int[][] regions;

	public OrgEntry(int labelType, String label, String company,
			String department, String post) {
		this(labelType, label, company, department, post, null);
	}

	public int[][] getRegions() {
		return regionBoxes;
	}

	/**
	 * Slots 0, 1 and 2 belong to the company, department and post boxes, matching the indices used
	 * in inflateView. An index of 3 or more is ignored, while a negative one throws.
	 */
	public void setRegion(int[] region, int whichBox) {
		if (regionBoxes == null) {
			regionBoxes = new int[3][];
		}
		if (whichBox < 3) {
			regionBoxes[whichBox] = region;
		}
	}

	public OrgEntry(int labelType, String label, String company,
			String department, String post, int[][] regions) {
		super(4, labelType, label, null);
		this.company = company;
		this.department = department;
		this.post = post;
		// An array of any other length is dropped, and the field stays null.
		if (regions != null && regions.length == 3) {
			this.regions = regions;
		}
	}

	@Override
	public void setSelected(boolean selected) {
		primary = selected;
	}

	@Override
	public boolean isReadOnly() {
		return primary;
	}

	int[][] regionBoxes;

	@Override
	public View inflateView(Context context, ViewGroup container,
			EntryListener listener) {
		this.container = container;
		this.listener = listener;
		// A second call returns the existing view without adding it to the container again,
		// although container and listener are still replaced.
		if (entryView != null) {
			return entryView;
		}
		entryView = View.inflate(context, R.layout.edit_entry_org, null);
		((TextView) entryView.findViewById(R.id.box_company)).setText(company);
		((TextView) entryView.findViewById(R.id.box_department))
				.setText(department);
		((TextView) entryView.findViewById(R.id.box_post)).setText(post);
		setBoxFocusListener(R.id.box_company, 0);
		setBoxFocusListener(R.id.box_department, 1);
		setBoxFocusListener(R.id.box_post, 2);
		labelSpinner = (Spinner) entryView
				.findViewById(R.id.edit_contact_label);
		registerEntry();
		setDeleteListener();
		addTextWatcher(R.id.box_company);
		addTextWatcher(R.id.box_department);
		addTextWatcher(R.id.box_post);
		container.addView(entryView);
		return entryView;
	}

	private void setBoxFocusListener(final int viewId, final int whichBox) {
		View view = entryView.findViewById(viewId);
		if (view != null) {
			view.setOnFocusChangeListener(new OrgFocusListener(this, whichBox));
		}
	}

	@Override
	public void updateDataFromView() {
		company = ((TextView) entryView.findViewById(R.id.box_company))
				.getText().toString();
		department = ((TextView) entryView.findViewById(R.id.box_department))
				.getText().toString();
		post = ((TextView) entryView.findViewById(R.id.box_post)).getText()
				.toString();
	}

	@Override
	public boolean isDataEmpty() {
		return TextUtils.isEmpty(company) && TextUtils.isEmpty(department)
				&& TextUtils.isEmpty(post);
	}

	/**
	 * This reads the live box rather than the company field, so it includes edits not yet pulled
	 * in by updateDataFromView.
	 */
	public String getCompanyName() {
		return ((TextView) entryView.findViewById(R.id.box_company)).getText()
				.toString();
	}

	public String getDisplayName() {
		// Parts are joined with single spaces and then trimmed. For example, company "Acme", an
		// empty department and post "CEO" give "Acme CEO", and a lone department "Sales" loses its
		// leading space.
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(company)) {
			sb.append(company);
		}
		if (!TextUtils.isEmpty(department)) {
			sb.append(' ').append(department);
		}
		if (!TextUtils.isEmpty(post)) {
			sb.append(' ').append(post);
		}
		return sb.toString().trim();
	}

	@Override
	public ContentProviderOperation buildOperation(long rawContactId) {
		ContentProviderOperation.Builder builder = null;
		updateDataFromView();
		boolean isEmptyData = isDataEmpty();
		switch (state) {
		case 0:
			return null;
		case 1:
			// A new entry left blank produces no insert.
			if (isEmptyData)
				return null;
			builder = ContentProviderOperation
					.newInsert(ContactsDataContract.CONTENT_URI);
			if (regionBoxes != null) {
				// The value is twelve comma-separated numbers, x,y,width,height for each box in
				// company, department, post order, with -1,-1,-1,-1 for a missing box. For
				// example, only box 0 set to {5,5,_,_,50,25} gives
				// "5,5,45,20,-1,-1,-1,-1,-1,-1,-1,-1".
				String pos = "";
				int width = 0;
				int height = 0;
				if (regionBoxes[0] == null) {
					pos += "-1,-1,-1,-1,";
				} else {
					width = regionBoxes[0][4] - regionBoxes[0][0];
					height = regionBoxes[0][5] - regionBoxes[0][1];
					pos += regionBoxes[0][0] + "," + regionBoxes[0][1] + ","
							+ width + "," + height + ",";
				}
				if (regionBoxes[1] == null) {
					pos += "-1,-1,-1,-1,";
				} else {
					width = regionBoxes[1][4] - regionBoxes[1][0];
					height = regionBoxes[1][5] - regionBoxes[1][1];
					pos += regionBoxes[1][0] + "," + regionBoxes[1][1] + ","
							+ width + "," + height + ",";
				}
				if (regionBoxes[2] == null) {
					pos += "-1,-1,-1,-1";
				} else {
					width = regionBoxes[2][4] - regionBoxes[2][0];
					height = regionBoxes[2][5] - regionBoxes[2][1];
					pos += regionBoxes[2][0] + "," + regionBoxes[2][1] + ","
							+ width + "," + height;
				}
				builder.withValue("data10", pos);
			}
			break;
		case 2:
			if (!isEmptyData) {
				builder = ContentProviderOperation.newUpdate(ContentUris
						.withAppendedId(ContactsDataContract.CONTENT_URI, rowId));
				break;
			}
			// an emptied entry falls through and is deleted
		case 3:
			// State 3 deletes the stored row at rowId and writes no values.
			return ContentProviderOperation.newDelete(
					ContentUris.withAppendedId(
							ContactsDataContract.CONTENT_URI, rowId)).build();
		}
		builder.withValue("contact_id", rawContactId);
		builder.withValue("content_mimetype", type);
		builder.withValue("data2", labelType);
		// The custom label is written only for label type 0.
		if (labelType == 0) {
			builder.withValue("data3", label);
		}
		builder.withValue("data6", company);
		builder.withValue("data5", department);
		builder.withValue("data4", post);
		builder.withValue("data1", getDisplayName());
		// primary, set by setSelected, is written as is_primary.
		builder.withValue("is_primary", primary);
		return builder.build();
	}

}
