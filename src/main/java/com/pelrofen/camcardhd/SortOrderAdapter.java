/*
 * Supplies the three sort choices (date, name, company) for a dropdown and holds the saved sort
 * settings. The constructor parses a comma-separated preference of eight integers into per-type
 * orders plus the current type and order, and saveSortOrder writes the same format back.
 */
package com.pelrofen.camcardhd;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

class SortOrderAdapter extends BaseAdapter {

	 public int sortType = 0;// normal is date, 1:name,2:company

	 public int sortOrder = 0;

	 /**
	  * Maps each sort type to its order; filled from the first six stored values, read as three
	  * key/value pairs.
	  */
	 public SparseIntArray sortOrderMap;
	
	 final MainActivity activity;

	 private Context context;
	
	 @Override
	public int getCount() {
		return 3;
	}

	 public SortOrderAdapter(MainActivity activity, Context context) {
		 this.activity = activity;
		this.context = context;
		sortOrderMap = new SparseIntArray();
		
		// ** load sort order map. **
		String sortMap = PreferenceManager.getDefaultSharedPreferences(
				this.context).getString("setting_sort_order_map", "");
		int[] sortTable;
		// Exactly eight values are needed, and any other count falls back to the default; a
		// non-integer entry throws from Integer.valueOf.
		if (!TextUtils.isEmpty(sortMap)) {
			String[] values = sortMap.split(",");
			if (values.length == 8) {
				sortTable = new int[] { Integer.valueOf(values[0]),
						Integer.valueOf(values[1]), Integer.valueOf(values[2]),
						Integer.valueOf(values[3]), Integer.valueOf(values[4]),
						Integer.valueOf(values[5]), Integer.valueOf(values[6]),
						Integer.valueOf(values[7]) };

			} else {
				// load the default sort order.
				sortTable = new int[] { 0, 0, 1, 1, 2, 1, 0, 0 };
			}
		} else {
			// Default: type 0 with order 0, type 1 with order 1, type 2 with order 1, and current
			// type 0 with order 0.
			sortTable = new int[] { 0, 0, 1, 1, 2, 1, 0, 0 };
		}
		if (sortTable != null) {

			sortOrderMap.put(sortTable[0], sortTable[1]);

			sortOrderMap.put(sortTable[2], sortTable[3]);

			sortOrderMap.put(sortTable[4], sortTable[5]);

			sortType = sortTable[6];
			sortOrder = sortTable[7];
		}
		
	}

	 /**
	  * Writes the map pairs in ascending key order and then the given type and order, e.g.
	  * '0,0,1,1,2,1,0,0'; the sortType and sortOrder fields are not changed here. Only a map with
	  * three entries yields the eight values the constructor accepts.
	  */
	 public void saveSortOrder(int sortType, int sortOrder) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this.context);
		
		StringBuilder sb = new StringBuilder();
		int orderKey;
		for (int i = 0; i < sortOrderMap.size(); i++) {
			orderKey = sortOrderMap.keyAt(i);
			sb.append(orderKey).append(",");
			sb.append(sortOrderMap.get(orderKey)).append(",");
		}
		sb.append(sortType).append(",");
		sb.append(sortOrder);
		
		preferences.edit()
				.putString("setting_sort_order_map", sb.toString())
				.commit();

	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = null;
		// Recycled views are reused and cast to TextView; a position outside 0 to 2 keeps whatever
		// text the view already had.
		if (convertView == null) {
			ret = View.inflate(context, android.R.layout.simple_dropdown_item_1line, null);
			ret.setLayoutParams( new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, (int) context.getResources().getDimensionPixelSize(R.dimen.actionbar_spinner_sort_height)));

		} else {
			ret = convertView;
		}
		TextView tv = (TextView) ret;
		switch (position) {
		case 0:
			tv.setText(R.string.sort_date);
			break;
		case 1:
			tv.setText(R.string.sort_name);
			break;
		case 2:
			tv.setText(R.string.sort_company);
			break;
		}
		return ret;
	}
}
