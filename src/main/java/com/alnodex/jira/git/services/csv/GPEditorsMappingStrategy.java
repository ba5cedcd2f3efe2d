/*
 * Header-driven mapping strategy for ImportedGitProperties rows that attaches custom property
 * editors by property type, so cells for those types are converted by the editors in this package.
 * The editor table is built once in a static field and shared by every instance.
 */
package com.alnodex.jira.git.services.csv;

import com.alnodex.jira.git.services.csv.editors.BooleanPropertyEditor;
import com.alnodex.jira.git.services.csv.editors.IntegerPropertyEditor;
import com.alnodex.jira.git.services.csv.editors.IntegrationTypeEditor;
import com.alnodex.jira.git.services.csv.editors.LongPropertyEditor;
import com.alnodex.jira.git.services.csv.editors.StringPropertyEditor;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.props.ImportedGitProperties;

import java.beans.PropertyEditor;
import java.util.HashMap;
import java.util.Map;

public class GPEditorsMappingStrategy extends HeaderColumnNameMappingStrategy<ImportedGitProperties> {
	private static final Map<Class<?>, Class<? extends PropertyEditor>> editorsMap = createEditorsMap();
	public GPEditorsMappingStrategy() {
		super(editorsMap);
		setType(ImportedGitProperties.class);
	}

	private static Map<Class<?>, Class<? extends PropertyEditor>> createEditorsMap() {
		// Keys are boxed types and an enum only: a primitive boolean or int property doesn't equal
		// these classes, so it doesn't match and keeps its default editor.
		Map<Class<?>, Class<? extends PropertyEditor>> map = new HashMap<Class<?>, Class<? extends PropertyEditor>>();
		map.put(Boolean.class, BooleanPropertyEditor.class);
		map.put(String.class, StringPropertyEditor.class);
		map.put(IntegrationType.class, IntegrationTypeEditor.class);
		map.put(Integer.class, IntegerPropertyEditor.class);
		map.put(Long.class, LongPropertyEditor.class);
		return map;
	}
}
