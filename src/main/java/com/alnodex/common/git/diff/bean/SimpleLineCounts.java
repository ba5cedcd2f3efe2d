/*
 * A mutable holder of the three line counts. It compares by value, so two instances with equal
 * counts are equal and hash alike.
 */
package com.alnodex.common.git.diff.bean;

import java.util.Objects;

public class SimpleLineCounts implements HasLineCounts
{
    /**
     * Each count starts at zero rather than null. SourceFile.getLinesCountOfTruncated can then add
     * to a fresh instance without a null check.
     */
    private Long linesAdded = 0l;
    private Long linesDeleted = 0l;
    private Long linesChanged = 0l;

    @Override
    public Long getLinesAdded()
    {
        return linesAdded;
    }

    @Override
    public void setLinesAdded(Long linesAdded)
    {
        this.linesAdded = linesAdded;
    }

    @Override
    public Long getLinesDeleted()
    {
        return linesDeleted;
    }

    @Override
    public void setLinesDeleted(Long linesDeleted)
    {
        this.linesDeleted = linesDeleted;
    }

    @Override
    public Long getLinesChanged()
    {
        return linesChanged;
    }

    @Override
    public void setLinesChanged(Long linesChanged)
    {
        this.linesChanged = linesChanged;
    }

    /**
     * Equality needs the exact same class, not just the interface. A subclass or another
     * HasLineCounts type with the same counts is therefore never equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        SimpleLineCounts that = (SimpleLineCounts) o;
        return Objects.equals(linesAdded, that.linesAdded) &&
                Objects.equals(linesDeleted, that.linesDeleted) &&
                Objects.equals(linesChanged, that.linesChanged);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(linesAdded, linesDeleted, linesChanged);
    }
}
