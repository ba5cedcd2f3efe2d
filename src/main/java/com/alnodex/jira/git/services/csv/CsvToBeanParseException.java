/*
 * Import parse error whose getMessage always returns a text looked up by one fixed key, while the
 * detail passed in is kept and returned as the advice.
 */
package com.alnodex.jira.git.services.csv;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class CsvToBeanParseException extends GitPluginException {
	private final String advice;
	public CsvToBeanParseException(String advice) {
		super(advice);
		this.advice = advice;
	}

	@Override
	public String getMessage() {
		return getText("git.import.error.title");
	}

	@Nonnull
	@Override
	public String getAdvice() {
		return advice;
	}
}
