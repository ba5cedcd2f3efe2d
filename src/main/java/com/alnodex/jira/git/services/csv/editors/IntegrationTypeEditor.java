/*
 * Maps a CSV cell to an IntegrationType constant by upper-casing it and matching the constant
 * name, so case is ignored; empty cells become null.
 */
package com.alnodex.jira.git.services.csv.editors;

import com.alnodex.jira.git.exceptions.params.IntegrationTypeCsvToBeanParseException;
import com.alnodex.jira.git.services.integration.IntegrationType;

import org.apache.commons.lang.StringUtils;

import webwork.util.editor.BooleanObjectEditor;

public class IntegrationTypeEditor extends BooleanObjectEditor {
	@Override
	public void setAsText(String text) {
		if (StringUtils.isEmpty(text)) {
			setValue(null);
			return;
		}
		String upper = text.toUpperCase();
		try {
			IntegrationType value = IntegrationType.valueOf(upper);
			setValue(value);
		}
		catch(IllegalArgumentException e) {
			throw new IntegrationTypeCsvToBeanParseException(text);
		}
	}
}
