/*
 * Exception for ref specs in a bad format. The advice text shows every given spec, and the message
 * is the generic update-repository error title.
 */
package com.alnodex.jira.git.exceptions.repository;

import com.alnodex.jira.git.exceptions.GitPluginException;

import java.util.Collection;

import javax.annotation.Nonnull;

public class InvalidRefSpecException extends GitPluginException {

    private final Collection<String> refSpec;

    public InvalidRefSpecException(Collection<String> refSpec) {
        this.refSpec = refSpec;
    }

    @Override
    public String getMessage() {
        return getText("git.update-repository.error.title");
    }

    @Nonnull
    @Override
    public String getAdvice() {
        // Specs are joined with "; ", so ["a", "b"] becomes "a; b". Unlike StringUtils.join,
        // String.join requires a non-null collection.
        return getText("git.repository.ref.spec.error.format", String.join("; ", refSpec));
    }

}
