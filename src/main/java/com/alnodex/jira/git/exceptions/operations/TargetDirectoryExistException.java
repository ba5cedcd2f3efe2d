/*
 * Reports that a target directory already exists; it puts the directory's absolute path into the
 * localized message and points to a fixed advice key.
 */
package com.alnodex.jira.git.exceptions.operations;

import com.alnodex.jira.git.exceptions.GitPluginException;

import java.io.File;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringEscapeUtils;

public class TargetDirectoryExistException extends GitPluginException {

    private final File path;

    public TargetDirectoryExistException(final File path) {
        this.path = path;
    }

    /**
     * The path is HTML-escaped before it is inserted, so, for example, a "<" in the path becomes
     * "&lt;".
     */
    @Override
    public String getMessage() {
        return getText("git.error.target.directory.exists", StringEscapeUtils.escapeHtml(path.getAbsolutePath()));
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.target.directory.exists.advice";
    }
}
