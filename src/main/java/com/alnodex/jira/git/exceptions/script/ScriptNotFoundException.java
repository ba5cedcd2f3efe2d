/*
 * Signals that a named script could not be found, optionally wrapping the cause. Its message comes
 * from the inherited getText with the script name as the argument, and it reports the generic
 * operation advice key.
 */
package com.alnodex.jira.git.exceptions.script;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class ScriptNotFoundException extends GitPluginException {

    private final String scriptName;

    public ScriptNotFoundException(String scriptName)
    {
        this.scriptName = scriptName;
    }

    public ScriptNotFoundException(String scriptName, Exception e)
    {
        super(e);
        this.scriptName = scriptName;
    }

    @Override
    public String getMessage()
    {
        return getText( "git.error.script.not.found",  scriptName ) ;
    }

    @Override
    @Nonnull
    protected String getAdviceKey()
    {
        return "git.error.operation.advice" ;
    }
}
