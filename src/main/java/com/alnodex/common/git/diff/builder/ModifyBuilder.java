/*
 * Turns the JGit edit list between the old and new versions of a modified file into hunks of
 * numbered code lines, with counts of added, deleted and changed lines. doBuildDiffs opens both
 * blobs through the inherited source and diff entry, and diffs them with the inherited algorithm
 * and comparator. It then groups nearby edits with findCombinedEnd and walks each group with two
 * cursors, one per side. When a rough size estimate exceeds diffSizeThreshold, every hunk is still
 * counted but is marked truncated and holds no lines.
 */
package com.alnodex.common.git.diff.builder;

import com.alnodex.common.git.diff.bean.CodeDiff;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.i18n.I18nHelper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.diff.ContentSource;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.lib.ObjectLoader;

/**
 * Builds a diff for existing files.
 *
 */
public class ModifyBuilder extends BinaryAwareBuilder {

    public ModifyBuilder(I18nHelper i18nHelper, int diffSizeThreshold, String fromEncoding) {
        super(i18nHelper, diffSizeThreshold, fromEncoding);
    }

    @SuppressWarnings({"unchecked", "null"})
    @Override
    public List<CodeDiff> doBuildDiffs(Long maxSizeToTruncate) throws Exception {
        ContentSource.Pair source = getSource();
        DiffEntry diff = getDiff();
        ObjectLoader oldObj = source.open(DiffEntry.Side.OLD, diff);

        // A null limit turns off both size checks. The old blob is checked before the new one is
        // opened, and an object whose size equals the limit already fails.
        if (maxSizeToTruncate != null && oldObj.getSize() >= maxSizeToTruncate) {
            throw new LargeContentException();
        }

        ObjectLoader newObj = source.open(DiffEntry.Side.NEW, diff);

        if (maxSizeToTruncate != null && newObj.getSize() >= maxSizeToTruncate) {
            throw new LargeContentException();
        }

        RawText oldText = new RawText(getBytes(oldObj));
        RawText newText = new RawText(getBytes(newObj));

        EditList edits = getDiffAlgorithm().diff(getComparator(), oldText, newText);

        // The estimate is made once for the whole file, so every hunk gets the same truncated
        // flag.
        boolean diffSizeThresholdExceeded = getRoughNumberOfLinesInDiffs(edits, CodeDiffBuilder.CONTEXT) > diffSizeThreshold;

        List<CodeDiff> codeDiffs = new ArrayList<CodeDiff>();
        for (int curIdx = 0; curIdx < edits.size(); ) {
            Edit curEdit = edits.get(curIdx);
            // endIdx is the last edit merged into this hunk, and endEdit decides where the hunk
            // stops.
            final int endIdx = findCombinedEnd(edits, curIdx, CodeDiffBuilder.CONTEXT);
            final Edit endEdit = edits.get(endIdx);

            int aCur = Math.max(0, curEdit.getBeginA() - CodeDiffBuilder.CONTEXT);
            int bCur = Math.max(0, curEdit.getBeginB() - CodeDiffBuilder.CONTEXT);
            int aEnd = Math.min(oldText.size(), endEdit.getEndA() + CodeDiffBuilder.CONTEXT);
            int bEnd = Math.min(newText.size(), endEdit.getEndB() + CodeDiffBuilder.CONTEXT);
            CodeDiff codeDiff = new CodeDiff();

            codeDiff.setTruncated(diffSizeThresholdExceeded);
            // The stored cursors are 0-based, while the line numbers on each CodeLine below are
            // 1-based.
            codeDiff.setaStartLine(aCur);
            codeDiff.setaEndLine(aEnd);
            codeDiff.setbStartLine(bCur);
            codeDiff.setbEndLine(bEnd);

            // The nonBreaked counters track the current unbroken run of deletions and additions; a
            // context line resets both.
            long nonBreakedAdditions = 0L;
            long nonBreakedDeletion = 0L;
            long linesAdded = 0L;
            long linesChanged = 0L;
            long linesDeleted = 0L;

            // Soft references let the garbage collector clear lines under memory pressure, so
            // readers must expect get() to return null.
            List<SoftReference<CodeLine>> codeLines = new ArrayList<SoftReference<CodeLine>>();
            do {
                if (aCur < curEdit.getBeginA() || endIdx + 1 < curIdx) {
                    // context lines
                    if (!diffSizeThresholdExceeded) {
                        // Context lines are read from the old text but carry both the old and the
                        // new line number.
                        codeLines.add(new SoftReference<CodeLine>(codeLine(CodeLine.CodeLineType.CONTEXT,
                                                                           oldText.getString(aCur),
                                                                           new Long(aCur + 1),
                                                                           new Long(bCur + 1))));
                    }
                    nonBreakedAdditions = 0L;
                    nonBreakedDeletion = 0L;
                    aCur++;
                    bCur++;
                } else if (aCur < curEdit.getEndA()) {
                    // Within an edit, all deleted lines come before the added ones, because the B
                    // side is only consumed once aCur has reached getEndA.
                    linesDeleted++;
                    nonBreakedDeletion++;

                    if (!diffSizeThresholdExceeded) {
                        codeLines.add(new SoftReference<CodeLine>(codeLine(CodeLine.CodeLineType.DELETE,
                                                                           oldText.getString(aCur),
                                                                           new Long(aCur + 1),
                                                                           null)));
                    }
                    aCur++;
                } else if (bCur < curEdit.getEndB()) {
                    linesAdded++;
                    nonBreakedAdditions++;

                    if (!diffSizeThresholdExceeded) {
                        codeLines.add(new SoftReference<CodeLine>(codeLine(CodeLine.CodeLineType.ADD,
                                                                           newText.getString(bCur),
                                                                           null,
                                                                           new Long(bCur + 1))));
                    }
                    bCur++;
                }

                // do we have to switch on to the next edit, yet?
                if (end(curEdit, aCur, bCur)) {
                    // An edit is finished only when both cursors have passed its end, so a pure
                    // deletion or insertion moves on once its one side is done.
                    curIdx++;
                    if (curIdx < edits.size()) {
                        curEdit = edits.get(curIdx);
                    }
                }

                // Overlapping runs of deletions and additions are paired into changed lines one
                // step at a time. Two deletions followed by three additions end as 2 changed, 0
                // deleted and 1 added.
                if (nonBreakedDeletion > 0 && nonBreakedAdditions > 0) {
                    Long changedLines = Math.min(nonBreakedDeletion, nonBreakedAdditions);
                    linesDeleted -= changedLines;
                    linesAdded -= changedLines;
                    linesChanged += changedLines;

                    nonBreakedDeletion = nonBreakedDeletion - changedLines < 0 ? 0 : nonBreakedDeletion - changedLines;
                    nonBreakedAdditions = nonBreakedAdditions - changedLines < 0 ? 0 : nonBreakedAdditions - changedLines;
                }
            } while (aCur < aEnd || bCur < bEnd);

            codeDiff.setLinesAdded(linesAdded);
            codeDiff.setLinesDeleted(linesDeleted);
            codeDiff.setLinesChanged(linesChanged);
            codeDiff.setLines(codeLines);
            codeDiffs.add(codeDiff);
        }

        return codeDiffs;
    }

    private static CodeLine codeLine(CodeLine.CodeLineType type, String code, Long lineNo, Long lineNoNew) {
        CodeLine codeLine = new CodeLine();

        codeLine.setType(type);
        codeLine.setCode(code);
        codeLine.setLineNo(lineNo);
        codeLine.setLineNoNew(lineNoNew);

        return codeLine;
    }

    private boolean isEndOfLineMissing(RawText text, int line) {
        return line + 1 == text.size() && text.isMissingNewlineAtEnd();
    }

    /**
     * Extends the group while the next edit starts within 2 * context lines of the previous edit's
     * end on either side. With a context of 3, a gap of 4 merges, because the two context margins
     * would overlap.
     */
    private int findCombinedEnd(List edits, int i, int context) {
        int end = i + 1;
        while (end < edits.size()
               && (combineA(edits, end, context) || combineB(edits, end, context))) {
            end++;
        }
        return end - 1;
    }

    private boolean combineA(List edits, int i, int context) {
        if (((Edit) edits.get(i)).getBeginA() - ((Edit) edits.get(i - 1)).getEndA() <= 2 * context) {
            return true;
        }
        return false;
    }

    private boolean combineB(List edits, int i, int context) {
        if (((Edit) edits.get(i)).getBeginB() - ((Edit) edits.get(i - 1)).getEndB() <= 2 * context) {
            return true;
        }
        return false;
    }

    private boolean end(Edit edit, int a, int b) {
        if (edit.getEndA() <= a && edit.getEndB() <= b) {
            return true;
        }
        return false;
    }

    /**
     * Adds both lengths plus two context margins for each edit, counting margins shared by merged
     * edits twice, so the total can exceed the lines actually emitted.
     */
    private int getRoughNumberOfLinesInDiffs(EditList edits, int context) {
        int res = 0;
        for (int curIdx = 0; curIdx < edits.size(); curIdx++) {
            Edit curEdit = edits.get(curIdx);
            res += (curEdit.getLengthA() + (curEdit.getLengthB() + (2 * context)));
        }
        return res;
    }
}
