/*
 * Plugin exception with a fixed message, raised when a Lucene writer that is already closed would
 * have to be re-created.
 */
package com.alnodex.jira.git.exceptions.internal;

import com.alnodex.jira.git.exceptions.GitPluginException;

public class LuceneWriterAlreadyClosedException extends GitPluginException {
    public LuceneWriterAlreadyClosedException() {
        super("Lucene writer has been already closed. Can not re-create it.");
    }
}
