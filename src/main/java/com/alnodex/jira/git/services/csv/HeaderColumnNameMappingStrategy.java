/*
 * Extends opencsv's header-name mapping so that, after the base class loads descriptors by
 * introspection, each property whose type is a key in the supplied table gets that editor class.
 * The captured header row is also exposed as a list.
 */
package com.alnodex.jira.git.services.csv;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class HeaderColumnNameMappingStrategy<T> extends au.com.bytecode.opencsv.bean.HeaderColumnNameMappingStrategy<T> {
	private final Map<Class<?>, Class<? extends PropertyEditor>> editorsMap;

	public HeaderColumnNameMappingStrategy(Map<Class<?>, Class<? extends PropertyEditor>> editorsMap) {
		this.editorsMap = editorsMap;
	}

	@Override
	protected Map<String, PropertyDescriptor> loadDescriptorMap(Class<T> cls) throws IntrospectionException {
		// Types not in the table keep the editor the base class chose.
		Map<String, PropertyDescriptor> map = super.loadDescriptorMap(cls);
		for (PropertyDescriptor descriptor: map.values()) {
			Class<? extends PropertyEditor> editorClass = editorsMap.get(descriptor.getPropertyType());
			if (editorClass!=null) {
				descriptor.setPropertyEditorClass(editorClass);
			}
		}
		return map;
	}

	public List<String> getHeaders() {
		// Wraps the header array the base class captured; if no header has been captured yet and
		// it is null, Arrays.asList throws NullPointerException.
		return Arrays.asList(header);
	}
}
