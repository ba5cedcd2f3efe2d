package com.alnodex.common.git.diff.bean;

/**
 * One line of a diff hunk: its text, its number in the old and in the new revision and whether
 * it was added, deleted or left as context.
 */
public class CodeLine
{
    /** Kind of a diff line */
    public enum CodeLineType
    {
        ADD, DELETE, CONTEXT
    }

    private String code;

    /** line number in the old revision, null (or 0) when the line is not there */
    private Long lineNo;

    /** line number in the new revision, null (or 0) when the line is not there */
    private Long lineNoNew;

    private CodeLineType type;

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public Long getLineNo()
    {
        return lineNo;
    }

    public void setLineNo(Long lineNo)
    {
        this.lineNo = lineNo;
    }

    public Long getLineNoNew()
    {
        return lineNoNew;
    }

    public void setLineNoNew(Long lineNoNew)
    {
        this.lineNoNew = lineNoNew;
    }

    public CodeLineType getType()
    {
        return type;
    }

    public void setType(CodeLineType type)
    {
        this.type = type;
    }
}
