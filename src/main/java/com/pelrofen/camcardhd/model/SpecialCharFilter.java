/*
 * Input filter that removes the characters listed in SPECIAL_CHARS from typed or pasted text.
 */
package com.pelrofen.camcardhd.model;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class SpecialCharFilter implements InputFilter {
	public static final char SPECIAL_CHARS[] = { ':', ';', '\t',
			'\r', '\n', '\\', '\"', '=' };

	public SpecialCharFilter() {

	}

	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		// Finds the first special character; if none is found, null keeps the input as is.
		int index = start;
		while (index < end) {
			if (isSpecialChar(source.charAt(index))) {
				break;
			}
			index++;
		}

		CharSequence res = null;

		if (index == end) {
			res = null;
		} else if (end - start == 1) {
			res = "";
		} else {
			SpannableStringBuilder filtered = new SpannableStringBuilder(
					source, start, end);
			int off = index - start;
			int len = end - start;
			// Deletes from the end back to the first special character, so earlier indices stay
			// valid while removing; "a:b;" becomes "ab".
			for (int i = len - 1; i >= off; --i) {
				if (isSpecialChar(source.charAt(start + i))) {
					filtered.delete(i, i + 1);
				}
			}
			res = filtered;
		}

		return res;
	}

	protected static boolean isSpecialChar(char ch) {
		int count = SPECIAL_CHARS.length;
		for (int i = count - 1; i >= 0; --i) {
			if (SPECIAL_CHARS[i] == ch) {
				return true;
			}
		}
		return false;
	}
}
