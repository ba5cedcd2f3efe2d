/*
 * Wraps a failure met while parsing a regular webhook request as a plugin exception, keeping the
 * original throwable as its cause.
 */
package com.alnodex.jira.git.exceptions.internal;

import com.alnodex.jira.git.exceptions.GitPluginException;

public class CanNotParseRegularWebhookRequest extends GitPluginException {

    public static CanNotParseRegularWebhookRequest generate(final Throwable ex) {
        return new CanNotParseRegularWebhookRequest(ex);
    }

    public CanNotParseRegularWebhookRequest(final Throwable cause) {
        super(cause);
    }

}
