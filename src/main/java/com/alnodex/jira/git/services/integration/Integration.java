/*
 * Holds one integration's settings as plain strings, mapped to and from JSON by Jackson 1. Unknown
 * JSON properties are ignored when reading, and null fields are left out when writing.
 */
package com.alnodex.jira.git.services.integration;

import java.util.function.Predicate;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Integration {

  /**
   * Matches keys that contain GITLAB_ anywhere, e.g. GITLAB_SERVER matches but a bare GITLAB does
   * not.
   */
  public static final Predicate<Integration> FILTER_GITLAB_SERVICES = (integration) -> integration.key.contains("GITLAB_");

  private String type;
  private String endpoint;
  private String webLinkType;
  private String webLinkTypeBaseUrl;
  private String lozenge;
  private String key;

  public Integration(String type, String endpoint, String webLinkType, String webLinkTypeBaseUrl, String lozenge, String key) {
    this.type = type;
    this.endpoint = endpoint;
    this.webLinkType = webLinkType;
    this.webLinkTypeBaseUrl = webLinkTypeBaseUrl;
    this.lozenge = lozenge;
    this.key = key;
  }

  /**
   * Copies the six fields into a new instance; since they are immutable strings, changing the copy
   * through its setters leaves the original unchanged.
   */
  public Integration clone() {
    return new Integration(type,endpoint,webLinkType,webLinkTypeBaseUrl,lozenge,key);
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getEndpoint() {
    return endpoint;
  }

  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }

  public String getWebLinkType() {
    return webLinkType;
  }

  public void setWebLinkType(String webLinkType) {
    this.webLinkType = webLinkType;
  }

  public String getWebLinkTypeBaseUrl() {
    return webLinkTypeBaseUrl;
  }

  public void setWebLinkTypeBaseUrl(String webLinkTypeBaseUrl) {
    this.webLinkTypeBaseUrl = webLinkTypeBaseUrl;
  }

  public String getLozenge() {
    return lozenge;
  }

  public void setLozenge(String lozenge) {
    this.lozenge = lozenge;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

}
