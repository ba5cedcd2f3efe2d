/*
 * Parses cell text as an Integer; null or "" gives null, and non-numeric text throws
 * NumberFormatException.
 */
package com.alnodex.jira.git.services.csv.editors;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;

public class IntegerPropertyEditor extends PropertyEditorSupport {
	@Override
	public void setAsText(String text) {
		setValue(StringUtils.isEmpty(text) ? null : Integer.valueOf(text));
	}
}
