/*
 * Gerrit-specific wrapper with both parent constructors. The one-argument form uses ex.toString()
 * as the advice key; the two-argument form uses the given key or the default.
 */
package com.alnodex.jira.git.exceptions.external;

import javax.annotation.Nonnull;

public class WrappedGerritAPIException extends WrappedIntegrationAPIException {
    public WrappedGerritAPIException(@Nonnull Throwable ex) {
        super(ex);
    }

    public WrappedGerritAPIException(@Nonnull Throwable ex, String adviceKey) {
        super(ex, adviceKey);
    }
}
