/*
 * Diff result that also carries an error message. The one-argument form builds a result flagged as
 * truncated, with size 0 and an empty file list, so the only content is the message.
 */
package com.alnodex.jira.git.services.diff;

import com.alnodex.common.git.diff.bean.DiffResult;
import com.alnodex.common.git.diff.bean.SourceFile;

import java.util.Collections;
import java.util.List;

public class ErrorDiffResult extends DiffResult {
	private String errorMessage;

	public ErrorDiffResult(boolean isTruncated, long size, List<SourceFile> diff, String errorMessage) {
		super(isTruncated, size, diff);
		this.errorMessage = errorMessage;
	}

	public ErrorDiffResult(String error) {
		super(true, 0L, Collections.emptyList());
		this.errorMessage = error;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
