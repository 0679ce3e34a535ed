package com.norvevia.zdzf.util;

import java.util.List;

public class StringUtil {

	/**
	 * True when text looks like an e-mail address: name@domain.tld.
	 */
	public static boolean checkEmail(String text) {
		return text.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	/**
	 * Joins the items with separator between them, e.g. "1,2,3".
	 */
	public static String join(List<String> items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(items.get(i));
		}
		return sb.toString();
	}
}
