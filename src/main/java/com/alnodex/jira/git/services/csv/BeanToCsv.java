package com.alnodex.jira.git.services.csv;

import au.com.bytecode.opencsv.CSVWriter;
import au.com.bytecode.opencsv.bean.MappingStrategy;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes beans as CSV rows, the reverse of {@link CsvToBean}: a header row of the property names
 * in column order (the descriptors 0, 1, ... of the mapping strategy, up to the first missing
 * one), then one row per bean. A null value, or a property the bean's class does not have, gives
 * an empty cell.
 */
public class BeanToCsv<T> {

	public void write(MappingStrategy<T> mapper, CSVWriter csv, List<? extends T> beans) throws IntrospectionException {
		List<PropertyDescriptor> columns = new ArrayList<>();
		PropertyDescriptor descriptor;
		while ((descriptor = mapper.findDescriptor(columns.size())) != null) {
			columns.add(descriptor);
		}

		String[] header = new String[columns.size()];
		for (int i = 0; i < header.length; i++) {
			header[i] = columns.get(i).getName();
		}
		csv.writeNext(header);

		for (T bean : beans) {
			String[] row = new String[columns.size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = toText(columns.get(i), bean);
			}
			csv.writeNext(row);
		}
	}

	private String toText(PropertyDescriptor descriptor, T bean) {
		Method read = descriptor.getReadMethod();
		if (bean == null || read == null || !read.getDeclaringClass().isInstance(bean)) {
			return "";
		}
		try {
			Object value = read.invoke(bean);
			return value == null ? "" : value.toString();
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new IllegalStateException("Can't read property " + descriptor.getName(), e);
		}
	}
}
