package com.android.bcr;

/**
 * OCR gives names on cards printed in capitals as capitals; this turns them into "John Smith".
 */
public class NameRefactor {

	/** True when the text has letters and none of them is lower case. */
	public static boolean isUpperCaseStr(String str) {
		if (str == null) {
			return false;
		}
		boolean hasLetter = false;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (Character.isLowerCase(c)) {
				return false;
			}
			if (Character.isUpperCase(c)) {
				hasLetter = true;
			}
		}
		return hasLetter;
	}

	/**
	 * Keeps the first letter of each word and lowers the rest: "MARY-ANN O'NEIL" gives
	 * "Mary-Ann O'Neil".
	 */
	public static String refactorName(String name) {
		if (name == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(name.length());
		boolean wordStart = true;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			sb.append(wordStart ? c : Character.toLowerCase(c));
			wordStart = !Character.isLetter(c);
		}
		return sb.toString();
	}
}
