/*
 * Makes empty CSV cells null instead of empty strings; other text goes through the base string
 * editor.
 */
package com.alnodex.jira.git.services.csv.editors;

import org.apache.commons.lang.StringUtils;

import webwork.util.editor.StringEditor;

public class StringPropertyEditor extends StringEditor {
	@Override
	public void setAsText(String text) {
		if (StringUtils.isEmpty(text)) {
			setValue(null);
		} else {
			super.setAsText(text);
		}
	}
}
