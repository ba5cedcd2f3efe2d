/*
 * Fallback mapping for a body with a top-level repository object, which keeps only that object's
 * git_http_url and reports no integration types.
 */
package com.alnodex.jira.git.rest.webhook;

import com.alnodex.jira.git.services.integration.IntegrationType;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * @see RepositoryInfoFactory#SIMPLE_REPOSITORY_WEBHOOK_KEY
 */
public class SimpleRepositoryInfo extends RepositoryInfo {

  @Override
  public Set<IntegrationType> getIntegrationType() {
    return Collections.emptySet();
  }

  @JsonProperty("repository")
  private void mapRepository(Map<String, Object> repository) {
    if (repository != null) {
        // A missing or non-string git_http_url leaves the URL null; the id, event and other URLs
        // are never set here.
        this.gitHttpUrl = repository.get("git_http_url") instanceof String ? (String) repository.get("git_http_url") : null;
    }
  }
}
