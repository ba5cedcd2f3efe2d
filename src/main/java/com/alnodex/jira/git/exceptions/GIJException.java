package com.alnodex.jira.git.exceptions;

import org.apache.commons.lang3.StringUtils;

/**
 * GIJ plugin's exception that should be shown to the user
 *
 */
public class GIJException extends Exception {
    private final GitPluginException baseEx;

    /**
     * Checked wrapper: the cause is kept both as the exception cause and for building the text.
     */
    public GIJException(GitPluginException baseEx) {
        super(baseEx);
        this.baseEx = baseEx;
    }

    /**
     * Display full advice in exception messages
     */
    @Override
    public String getMessage() {
        // The " : advice" suffix is added only when the resolved advice is non-empty, e.g.
        // "Message : Advice".
        return StringUtils.isEmpty(baseEx.getAdvice())
                ? baseEx.getMessage()
                : baseEx.getMessage() + " : " + baseEx.getAdvice();
    }
}
