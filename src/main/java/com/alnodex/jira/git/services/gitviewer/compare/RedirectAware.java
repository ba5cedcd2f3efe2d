/*
 * Defines the callback that the request handler runs instead of loading page data when validation
 * has asked for a redirect.
 */
package com.alnodex.jira.git.services.gitviewer.compare;

import java.io.IOException;

public interface RedirectAware {
    void processRedirect() throws IOException;

}
