/*
 * Looks up per-IntegrationType settings: default endpoint, web-link template key, the path mask
 * ExternalServiceFactoryImpl replaces in templates, lozenge, and Integration records.
 */
package com.alnodex.jira.git.services.integration;

import java.util.Collection;

public interface IntegrationPropertiesHolder {

  String getEndpoint(IntegrationType service);

  String getWebLinkType(IntegrationType service);

  String getWebLinkBaseUrl(IntegrationType service);

  String getLozenge(IntegrationType service);

  Collection<Integration> getIntegrations();

  Collection<Integration> getGitLabIntegrations();

  Integration getIntegrationTypeInfo(IntegrationType service);

  IntegrationType getIntegrationType(String key);

}
