/*
 * Builds the diff for a deleted file. It reads the old blob and presents every line as a deletion
 * in one hunk. It mirrors AddBuilder, with the old and new sides swapped. Binary or oversized
 * content makes the inherited buildDiffs return a message diff instead.
 */
package com.alnodex.common.git.diff.builder;

import com.alnodex.common.git.diff.bean.CodeDiff;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.i18n.I18nHelper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.lib.ObjectLoader;

public class DeleteBuilder extends BinaryAwareBuilder
{
    
    public DeleteBuilder(I18nHelper i18nHelper, int diffSizeThreshold, String fromEncoding)
    {
        super(i18nHelper, diffSizeThreshold, fromEncoding);
    }

    @Override
    public List<CodeDiff> doBuildDiffs(Long maxSizeToTruncate) throws Exception
    {
        ObjectLoader oldObj = getSource().open(DiffEntry.Side.OLD, getDiff());
        // The old blob's size is checked before reading it. A size at or above the limit counts as
        // large, and a null limit disables the check.
        if (maxSizeToTruncate != null && oldObj.getSize() >= maxSizeToTruncate)
        {
            throw new LargeContentException();
        }
        // Throws the binary or large signal when getBytes rejects the content.
        RawText text = new RawText(getBytes(oldObj));
        
        // Only the old range covers the text, from 0 to the line count. The new range stays 0 to
        // 0.
        CodeDiff codeDiff = new CodeDiff();
        codeDiff.setaStartLine(0);
        codeDiff.setaEndLine(text.size());
        codeDiff.setbStartLine(0);
        codeDiff.setbEndLine(0);
        
        
        List<SoftReference<CodeLine>> lines = new ArrayList<SoftReference<CodeLine>>();

        // Above the threshold, the line list stays empty, but linesDeleted still holds the full
        // count and truncated is true. For example, threshold 500 and 800 lines gives 0 listed,
        // 800 deleted and truncated.
        if (text.size() <= diffSizeThreshold)
        {
            for (int i = 0; i < text.size(); i++)
            {
                CodeLine codeLine = new CodeLine();
                codeLine.setCode(text.getString(i));
                // Stores the old line number, 1-based, through setLineNo, where AddBuilder uses
                // setLineNoNew.
                codeLine.setLineNo((long) (i+1));
                codeLine.setType(CodeLine.CodeLineType.DELETE);
                lines.add(new SoftReference<CodeLine>(codeLine));
            }
        }

        codeDiff.setLinesDeleted(text.size());
        codeDiff.setLines(lines);
        codeDiff.setTruncated(text.size() > diffSizeThreshold);

        return Collections.singletonList(codeDiff);
    }
    
}
