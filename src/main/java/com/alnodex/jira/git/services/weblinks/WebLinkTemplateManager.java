/*
 * Lists weblink templates and looks one up, or its name, by type.
 */
package com.alnodex.jira.git.services.weblinks;

import java.util.List;

public interface WebLinkTemplateManager {
    List<WebLinkTemplate> getWebLinkTemplates();

    String getNameByType(String type);

    WebLinkTemplate getByType(String type);
}
