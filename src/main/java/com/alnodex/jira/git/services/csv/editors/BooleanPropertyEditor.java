/*
 * Converts a CSV cell to Boolean, ignoring case: an empty cell gives null, "true" or "false" in
 * any case gives the value, and anything else throws.
 */
package com.alnodex.jira.git.services.csv.editors;

import org.apache.commons.lang.StringUtils;

import webwork.util.editor.BooleanObjectEditor;

public class BooleanPropertyEditor extends BooleanObjectEditor {
	private static final String ERROR_TEMPLATE = "\"%s\" corresponds to neither TRUE nor FALSE";
	@Override
	public void setAsText(String text) {
		if (StringUtils.isEmpty(text)) {
			setValue(null);
			return;
		}
		String upper = text.toUpperCase();
		if (upper.equals("TRUE")) {
			setValue(true);
		} else if (upper.equals("FALSE")) {
			setValue(false);
		}
		else {
			// The message quotes the cell as given, e.g. "yes" corresponds to neither TRUE nor
			// FALSE.
			throw new NumberFormatException(String.format(ERROR_TEMPLATE, text));
		}
	}
}
