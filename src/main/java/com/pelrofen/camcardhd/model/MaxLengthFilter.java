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
		int srcLength = dest.length();
		CharSequence result = null;
		if (source.length() + srcLength > maxLength) {
			result = source.subSequence(0, maxLength - srcLength);
		}
		return result;
	}

}
