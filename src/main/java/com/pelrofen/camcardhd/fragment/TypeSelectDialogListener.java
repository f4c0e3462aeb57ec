/*
 * Runs a one- or two-stage type choice in a list dialog, using selectedType as the stage marker.
 * The first tap maps its position through RectRecognizeFragment.contactTypeValues; without a
 * subtype stage it delivers {type, 1} at once, otherwise it swaps in the subtype labels and turns
 * the negative button into a back button. A second tap delivers {type, position}, and
 * SubtypeBackListener undoes the swap by restoring -1.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardLayoutInfo;
import com.pelrofen.camcardhd.model.CardUtils;

final class TypeSelectDialogListener implements AdapterView.OnItemClickListener {
	final AlertDialog dialog;

	final boolean isSubtypeStage;
	final Activity activity;
	final TypeSelectCallback callback;
	final ListView listView;
	final ArrayAdapter adapter;
	/**
	 * A negative value means the first stage; once a type is chosen, the next tap picks a subtype.
	 */
	public int selectedType;
	/**
	 * Package-visible so SubtypeBackListener can reattach it to the negative button.
	 */
	View.OnClickListener cancelListener;
	private View.OnClickListener backListener;

	TypeSelectDialogListener(AlertDialog dialog, ListView lv,
			ArrayAdapter adapter, boolean isSubtypeStage,
			Activity activity, TypeSelectCallback callback) {
		this.dialog = dialog;
		this.listView = lv;
		this.adapter = adapter;
		this.isSubtypeStage = isSubtypeStage;
		this.activity = activity;
		this.callback = callback;

		selectedType = -1;
		cancelListener = new DialogDismissListener(this);
		backListener = new SubtypeBackListener(this);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		if (selectedType < 0) {
			selectedType = RectRecognizeFragment.contactTypeValues[position];
			// 进入详细选择模式
			if (isSubtypeStage) {
				dialog.setTitle(R.string.a_edit_title_subtype_select);
	            Button back = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
	            back.setText(R.string.a_edit_btn_back);
	            back.setOnClickListener(backListener);
	            
	            CardLayoutInfo cardLayoutInfo = CardUtils
						.getLabelArray(activity.getResources(), selectedType);
				ArrayAdapter subtypeAdapter = new ArrayAdapter(activity,
						android.R.layout.simple_list_item_1,
						cardLayoutInfo.labels);
	            listView.setAdapter(subtypeAdapter);
			} else {
				int[] type = new int[2];
	            type[0] = selectedType;
	            type[1] = 1;

	            if (callback != null) {
	            	callback.onTypeSelected(type);
	            }
	            dialog.dismiss();
			}
		} else {
			int[] type = new int[2];
            type[0] = selectedType;
            // The subtype position is delivered as is, e.g. tapping the third label gives {type,
            // 2}.
            type[1] = position;

            if (callback != null) {
            	callback.onTypeSelected(type);
            }
			dialog.dismiss();
		}
	}

}
