/*
 * Builds the diff for a newly added file. It reads the new blob and presents every line as an
 * addition in one hunk. Size, binary and encoding handling come from BinaryAwareBuilder.getBytes.
 * When the content is too big or binary, an exception makes the inherited buildDiffs return a
 * message diff instead.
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

public class AddBuilder extends BinaryAwareBuilder
{

    public AddBuilder(I18nHelper i18nHelper, int diffSizeThreshold, String fromEncoding)
    {
        super(i18nHelper, diffSizeThreshold, fromEncoding);
    }

    @Override
    public List<CodeDiff> doBuildDiffs(Long maxSizeToTruncate) throws Exception
    {
        ObjectLoader newObj = getSource().open(DiffEntry.Side.NEW, getDiff());
        // The blob size is checked before any bytes are read. A size equal to the limit already
        // counts as large, and a null limit skips the check.
        if (maxSizeToTruncate != null && newObj.getSize() >= maxSizeToTruncate)
        {
            throw new LargeContentException();
        }
        // getBytes may throw the binary or large signal exceptions, which leave this method early.
        RawText text = new RawText(getBytes(newObj));

        // The old range is empty (0 to 0) and the new range covers the whole text.
        CodeDiff codeDiff = new CodeDiff();
        codeDiff.setaStartLine(0);
        codeDiff.setaEndLine(0);
        codeDiff.setbStartLine(0);
        codeDiff.setbEndLine(text.size());

        List<SoftReference<CodeLine>> lines = new ArrayList<SoftReference<CodeLine>>();

        // Lines are listed only up to the threshold. With a threshold of 500, a 500-line file
        // lists every line. A 501-line file gets an empty list, but linesAdded is still 501 and
        // truncated is true.
        if (text.size() <= diffSizeThreshold)
        {
            for (int i = 0; i < text.size(); i++)
            {
                CodeLine codeLine = new CodeLine();
                codeLine.setCode(text.getString(i));
                // Line numbers in the new revision are 1-based.
                codeLine.setLineNoNew(new Long(i+1));
                codeLine.setType(CodeLine.CodeLineType.ADD);
                lines.add(new SoftReference<CodeLine>(codeLine));
            }
        }

        codeDiff.setLinesAdded(text.size());
        codeDiff.setLines(lines);
        codeDiff.setTruncated(text.size() > diffSizeThreshold);

        return Collections.singletonList(codeDiff);
    }

}
