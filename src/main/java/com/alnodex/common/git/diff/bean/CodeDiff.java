package com.alnodex.common.git.diff.bean;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * Represents set of modifications in a file.
 * Contains hunk lines with added, deleted or context (unmodified) lines.
 * 
 */
public class CodeDiff
{
    /** start line in the old revision */
    private int aStartLine;
    
    /** after last line in the old revision  */
    private int aEndLine;
    
    /** start line in the new revision */  
    private int bStartLine;
    
    /** after last line in the new revision */  
    private int bEndLine;
    
    /** list of {@link CodeLine} lines included in the diff */
    private List<SoftReference<CodeLine>> lines;
    
    /**
     * The three counts cover the whole hunk even when the line list was left empty, so they can
     * exceed lines.size().
     */
    private long linesAdded;
    
    private long linesChanged;
    
    private long linesDeleted;
    
    /**
     * Set when the text exceeded the builder's line threshold and no lines were stored.
     */
    private boolean truncated;
    
    public List<SoftReference<CodeLine>> getLines()
    {
        return lines;
    }
    
    public void setLines(List<SoftReference<CodeLine>> lines)
    {
        this.lines = lines;
    }
    
    public int getaStartLine()
    {
        return aStartLine;
    }
    
    public void setaStartLine(int aStartLine)
    {
        this.aStartLine = aStartLine;
    }
    
    public int getaEndLine()
    {
        return aEndLine;
    }
    
    public void setaEndLine(int aEndLine)
    {
        this.aEndLine = aEndLine;
    }
    
    public int getbStartLine()
    {
        return bStartLine;
    }
    
    public void setbStartLine(int bStartLine)
    {
        this.bStartLine = bStartLine;
    }
    
    public int getbEndLine()
    {
        return bEndLine;
    }
    
    public void setbEndLine(int bEndLine)
    {
        this.bEndLine = bEndLine;
    }

    public long getLinesAdded()
    {
        return linesAdded;
    }

    public void setLinesAdded(long linesAdded)
    {
        this.linesAdded = linesAdded;
    }

    public long getLinesChanged()
    {
        return linesChanged;
    }

    public void setLinesChanged(long linesChanged)
    {
        this.linesChanged = linesChanged;
    }

    public long getLinesDeleted()
    {
        return linesDeleted;
    }

    public void setLinesDeleted(long linesDeleted)
    {
        this.linesDeleted = linesDeleted;
    }

    public boolean isTruncated()
    {
        return truncated;
    }

    public void setTruncated(boolean truncated)
    {
        this.truncated = truncated;
    }
    
    /**
     * True only when nothing was recorded: not truncated, all counts and bounds zero, and no
     * lines. The lines list must be set.
     */
    public boolean isEmpty()
    {
        return !truncated
                && linesChanged == 0
                && linesAdded == 0
                && linesDeleted == 0
                && aStartLine == 0
                && aEndLine == 0
                && bStartLine == 0
                && bEndLine == 0
                && lines.isEmpty();
    }
    
}
