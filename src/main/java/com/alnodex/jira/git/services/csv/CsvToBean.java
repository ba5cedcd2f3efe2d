/*
 * Turns CSV rows into beans through a mapping strategy. The strategy consumes the header first,
 * then each later row goes through processLine and is collected in read order. Any failure is
 * rethrown as a CsvToBeanParseException that names the line.
 */
package com.alnodex.jira.git.services.csv;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.bean.MappingStrategy;

import java.util.ArrayList;
import java.util.List;

public class CsvToBean<T> extends au.com.bytecode.opencsv.bean.CsvToBean<T> {
	@Override
	public List<T> parse(MappingStrategy<T> mapper, CSVReader csv) {
		int lineNumber = 1;
		try {
			mapper.captureHeader(csv);
			List<T> list = new ArrayList<T>();
			String[] line;
			while (null != (line = csv.readNext())) {
				lineNumber++;
				T obj = processLine(mapper, line);
				list.add(obj);
			}
			return list;
		} catch (Exception e) {
			//try to get root cause
			Throwable throwable = e;
			// Walks down the cause chain past wrappers that carry no message, so the reported text
			// is the first non-null message found.
			while(throwable.getMessage() == null && throwable.getCause() != null) {
				throwable = throwable.getCause();
			}
			throw new CsvToBeanParseException("Parse exception at line " + lineNumber + ": " + throwable.getMessage());
		}
	}
}
