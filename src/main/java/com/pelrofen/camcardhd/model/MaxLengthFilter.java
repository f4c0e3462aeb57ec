/*
 * Input filter that cuts inserted text so the field never exceeds maxLength characters; returning
 * null keeps the insert as typed.
 */
package com.pelrofen.camcardhd.model;

import android.text.InputFilter;
import android.text.Spanned;

public class MaxLengthFilter implements InputFilter {

	private int maxLength = 50;

	public MaxLengthFilter(int maxLength) {
		super();
		this.maxLength = maxLength;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		// Length the field keeps outside the replaced range. Example: 48 characters, nothing
		// replaced, 5 typed with max 50 gives 53 > 50, so only the first 2 are kept.
		int srcLength = dest.length() - (dend - dstart);
		CharSequence result = null;
		if (end - start + srcLength > maxLength) {
			result = source.subSequence(start, start + Math.max(0, maxLength - srcLength));
		}
		return result;
	}

}
