package com.alnodex.common.git.diff.builder;

import com.alnodex.common.git.diff.bean.CodeDiff;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.i18n.I18nHelper;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.diff.ContentSource;
import org.eclipse.jgit.diff.DiffAlgorithm;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.RawTextComparator;

/**
 * Transforms list of modifications to list of {@link CodeDiff} structures.
 * Prepare line by line view.
 * 
 */
public abstract class CodeDiffBuilder
{
    
    /**
     * The number of unchanged lines kept around each change. It is static and non-final, so
     * changing it affects every builder.
     */
    protected static int CONTEXT = 3; // lines of context around diffs
    
    private ContentSource.Pair source;
    private DiffAlgorithm diffAlgorithm;
    private DiffEntry diff;
    private RawTextComparator comparator;
    private final I18nHelper i18nHelper;

    public CodeDiffBuilder(I18nHelper i18nHelper)
    {
        this.i18nHelper = i18nHelper;
    }

    /**
     * @return List of {@link CodeDiff}.
     * @throws Exception - if any error occur
     * @param maxSizeToTruncate - size from which the content is shown as large, or null for no limit
     */
    public abstract List<CodeDiff> buildDiffs(Long maxSizeToTruncate) throws Exception;
    
    
    /**
     * Subclasses read these through the getters. The builders that extend BinaryAwareBuilder need
     * source and diff set before buildDiffs.
     */
    public void setSource(ContentSource.Pair source) 
    {
        this.source = source;
    }

    public void setDiffAlgorithm(DiffAlgorithm diffAlgorithm)
    {
        this.diffAlgorithm = diffAlgorithm;
    }

    public void setDiff(DiffEntry diff)
    {
        this.diff = diff;
    }

    public void setComparator(RawTextComparator comparator)
    {
        this.comparator = comparator;
    }
    
    public ContentSource.Pair getSource()
    {
        return source;
    }

    public DiffAlgorithm getDiffAlgorithm()
    {
        return diffAlgorithm;
    }

    public DiffEntry getDiff()
    {
        return diff;
    }

    public RawTextComparator getComparator()
    {
        return comparator;
    }

    /**
     * Build list with 1 CodeDiff object with one message.
     * @param msg - message
     * @return list with message
     */
    protected List<CodeDiff> buildDiffWithMsg(String msg)
    {
        // Message hunk: one CONTEXT line numbered 1, spanning 0 to 1 on the new side, with zero
        // counts. Because bEndLine is 1, isEmpty returns false.
        CodeLine codeline = new CodeLine();
        codeline.setCode(msg);
        codeline.setLineNo(1l);
        codeline.setType(CodeLine.CodeLineType.CONTEXT);
        CodeDiff codeDiff = new CodeDiff();
        codeDiff.setaStartLine(0);
        codeDiff.setaEndLine(0);
        codeDiff.setbStartLine(0);
        codeDiff.setbEndLine(1);
        codeDiff.setLines(Collections.singletonList(new SoftReference<CodeLine>(codeline)));
        return Collections.singletonList(codeDiff);
    }

    protected I18nHelper getI18nHelper()
    {
        return i18nHelper;
    }

   

}
