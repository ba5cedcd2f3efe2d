/*
 * Holds the outcome of a diff run: the per-file results, whether the run was cut short, a
 * caller-supplied size and a line total. The constructor works out that total once and stores it
 * in a final field, so the getters only read fixed values.
 */
package com.alnodex.common.git.diff.bean;

import java.util.List;

public class DiffResult
{
    private final List<SourceFile> diff;
    private final long totalLinesCount;
    private final boolean isTruncated;
    private final long size;

    public DiffResult(boolean isTruncated, long size, List<SourceFile> diff)
    {
        this.isTruncated = isTruncated;
        this.size = size;
        this.diff = diff;
        long linesCount = 0;
        // Counts only non-binary files. For example, text files with hunks of 3 and 5 lines plus
        // one binary file give 8. The diff list and each counted file's diffs must be non-null,
        // because this loop walks them.
        for(SourceFile sourceFile : diff)
        {
            if(!sourceFile.isBinary())
            {
                for(CodeDiff codeDiff : sourceFile.getDiffs())
                {
                    linesCount += codeDiff.getLines().size();
                }
            }
        }
        this.totalLinesCount = linesCount;
    }

    public boolean isTruncated()
    {
        return isTruncated;
    }

    public long getSize()
    {
        return size;
    }

    public long getTotalLinesCount()
    {
        return totalLinesCount;
    }

    public List<SourceFile> getDiff()
    {
        return diff;
    }
    
    /**
     * Returns the runtime class's simple name, so a subclass reports its own name rather than
     * "DiffResult".
     */
    public String getSimpleName()
    {
        return getClass().getSimpleName();
    }
}
