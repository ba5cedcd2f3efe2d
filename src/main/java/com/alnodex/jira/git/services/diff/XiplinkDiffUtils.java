/*
 * Extends the shared diff utilities with a size threshold read from global settings and with texts
 * localised for the logged-in user. It also builds context-line expansions for a diff view.
 * getExpandedDiffsForFile uses a file's hunks and a clicked line to choose upward or downward
 * expansion and how far new-side numbers are offset from old-side numbers.
 * getExpandedDiffsFromLine then reads the file at the commit and wraps up to 20 of its lines as
 * context lines in one new hunk.
 */
package com.alnodex.jira.git.services.diff;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.common.git.diff.DiffUtils;
import com.alnodex.common.git.diff.bean.CodeDiff;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class XiplinkDiffUtils extends DiffUtils {
	private static final int NUMBER_OF_LINES = 20;

	private final GlobalSettingsManager globalSettingsManager;

	private enum Direction {
		UP, DOWN
	}

	public XiplinkDiffUtils(JiraAuthenticationContext jiraAuthenticationContext, I18nHelper.BeanFactory beanFactory, GlobalSettingsManager globalSettingsManager) {
		// The lambda runs on every lookup, so texts follow whoever is logged in at the moment a
		// key is resolved.
		super(key -> beanFactory.getInstance(jiraAuthenticationContext.getLoggedInUser()).getText(key));
		this.globalSettingsManager = globalSettingsManager;
	}

	@Override
	public int getDiffSizeThreshold() {
		return globalSettingsManager.getDiffSizeThreshold();
	}

	public static SourceFile getExpandedDiffsForFile(SingleGitManager repository, String currentCommitId, SourceFile file, int expanderLineNumber, int diffNumber) throws Exception {
		int numberWhereDivergeEnds = 0;
		CodeDiff codeDiff = (CodeDiff) file.getDiffs().get(diffNumber);
		// MAX_VALUE means there is no following hunk, so the only limit is the end of the file.
		int nextDiffBStartLine = Integer.MAX_VALUE;
		if(file.getDiffs().size() > 1 && diffNumber < file.getDiffs().size() - 1) {
			nextDiffBStartLine = ((CodeDiff) file.getDiffs().get(diffNumber + 1)).getbStartLine();
		}

		numberWhereDivergeEnds = codeDiff.getbEndLine();

		boolean isInFirstDiffLinesRange = diffNumber == 0 && expanderLineNumber < numberWhereDivergeEnds;

		Direction direction = isInFirstDiffLinesRange ? Direction.UP : Direction.DOWN;

		// Upward expansion shows lines before any change, so both sides share numbers. Downward
		// expansion sits after hunks 0 through diffNumber and uses their summed net change.
		int delta = isInFirstDiffLinesRange ? 0 : calculateAccumulatedLineNumbersDelta(file, diffNumber);

		return getExpandedDiffsFromLine(repository, currentCommitId, file.getPath(), expanderLineNumber, delta, nextDiffBStartLine, direction);
	}

	/**
	 * Net line-count change of one hunk: e.g. 5 added and 2 deleted gives 3. Lines whose soft
	 * reference was cleared are skipped and don't count.
	 */
	private static int calculateLineNumbersDelta(CodeDiff codeDiff) {
		int added = 0;
		int deleted = 0;
		for (SoftReference<CodeLine> codeLineRef: codeDiff.getLines()) {
			CodeLine codeLine = codeLineRef.get();
			if (null != codeLine) {
				if (codeLine.getType() == CodeLine.CodeLineType.ADD) {
					added++;
				} else if (codeLine.getType() == CodeLine.CodeLineType.DELETE) {
					deleted++;
				}
			}
		}
		return added - deleted;
	}

	/**
	 * Includes the hunk at diffNumber itself, because the expanded lines come after it.
	 */
	private static int calculateAccumulatedLineNumbersDelta(SourceFile file, int diffNumber) {
		int accumulatedDeltaForDiff = 0;
		for (int i= 0; i <= diffNumber; i++) {
			accumulatedDeltaForDiff += calculateLineNumbersDelta((CodeDiff) file.getDiffs().get(i));
		}
		return accumulatedDeltaForDiff;
	}

	private static SourceFile getExpandedDiffsFromLine(SingleGitManager gitManager, String commitId, String path, int lineNumber, int lineNumbersDelta, int nextDiffBStartLine, Direction direction) throws Exception {
		int numberOfLinesToExpand = NUMBER_OF_LINES;

		if (direction == Direction.UP) {
			if (lineNumber <= NUMBER_OF_LINES) {
				numberOfLinesToExpand = lineNumber;
				lineNumber = 0;
			} else {
				lineNumber -= NUMBER_OF_LINES;
			}
		}

		SourceFile file = new SourceFile();
		file.setNewName(path);

		List<String> lines = gitManager.getFileContent(path, commitId);

		CodeDiff diff = new CodeDiff();
		List<SoftReference<CodeLine>> codeLines = new ArrayList<SoftReference<CodeLine>>(lines.size());

		int fictitiousAStartLine = lineNumber;
		int fictitiousAEndLine = lineNumber + numberOfLinesToExpand;
		//stop before the next diff and at the end of the file
		fictitiousAEndLine = Math.min(fictitiousAEndLine, nextDiffBStartLine);
		// Keeps lines.get(i) in range; e.g. for a 100-line file, a range ending at 120 stops at
		// 100.
		if(fictitiousAEndLine >= lines.size()) {
			fictitiousAEndLine = lines.size();
		}

		for (int i = fictitiousAStartLine; i < fictitiousAEndLine; i++) {
			CodeLine codeLine = new CodeLine();
			codeLines.add(new SoftReference<CodeLine>(codeLine));

			codeLine.setCode(lines.get(i));

			// i is a zero-based index, so the new-side number is i + 1, and the old side subtracts
			// the accumulated delta: index 40 with delta 3 gives new 41 and old 38.
			long lineNoNew = i + 1;
			long lineNo = lineNoNew - lineNumbersDelta;

			// Upward expansion uses the same number on both sides.
			if (direction == Direction.UP) {
				lineNoNew = lineNo = i + 1L;
			}

			codeLine.setLineNo(lineNo);

			codeLine.setLineNoNew(lineNoNew);
			codeLine.setType(CodeLine.CodeLineType.CONTEXT);
		}

		diff.setLines(codeLines);
		// The a start and end are the zero-based slice bounds, with the end excluded.
		diff.setaStartLine(fictitiousAStartLine);
		diff.setaEndLine(fictitiousAEndLine);

		// The result holds only this one synthetic hunk, not the file's original hunks.
		file.setDiffs(Collections.singletonList(diff));

		return file;
	}
}
