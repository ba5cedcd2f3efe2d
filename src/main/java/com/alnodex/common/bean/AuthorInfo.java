/*
 * Immutable value object describing the author of an item: a flag for whether the author is a Jira
 * user, plus names, account id, avatar and profile URLs and email. JAXB reads it for XML through
 * its fields, and codehaus Jackson builds it from JSON through the annotated constructor. Equality
 * and hashing cover all seven fields, so two instances built from the same data are
 * interchangeable as map keys or set members.
 */
package com.alnodex.common.bean;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * FIELD access makes JAXB read the private final fields directly, so each XML element takes its
 * field's name and the getters play no part in XML binding.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AuthorInfo {

  @XmlElement
  private final boolean isAJiraUser;

  @XmlElement
  private final String displayName;

  @XmlElement
  private final String userName;

  @XmlElement
  private final String accountId;

  @XmlElement
  private final String avatarUrl;

  @XmlElement
  private final String profileUrl;

  @XmlElement
  private final String email;

  /**
   * Jackson can only build instances through this constructor, so each JSON property name here
   * must match the incoming key exactly or that field stays unset.
   */
  @JsonCreator
  public AuthorInfo(@JsonProperty("isAJiraUser") boolean isAJiraUser,
                    @JsonProperty("displayName") String displayName,
                    @JsonProperty("userName") String userName,
                    @JsonProperty("accountId") String accountId,
                    @JsonProperty("avatarUrl") String avatarUrl,
                    @JsonProperty("profileUrl") String profileUrl,
                    @JsonProperty("email") String email) {
    this.isAJiraUser = isAJiraUser;
    this.displayName = displayName;
    this.userName = userName;
    this.accountId = accountId;
    this.avatarUrl = avatarUrl;
    this.profileUrl = profileUrl;
    this.email = email;
  }

  public String getEmail() {
    return email;
  }

  public boolean getIsAJiraUser() {
    return isAJiraUser;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getUserName() {
    return userName;
  }

  public String getAccountId() {
    return accountId;
  }

  public String getAvatarUrl() {
    return avatarUrl;
  }

  public String getProfileUrl() {
    return profileUrl;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means a subclass instance never equals a
    // plain AuthorInfo, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AuthorInfo that = (AuthorInfo) o;
    // Objects.equals treats two nulls as equal, so authors missing the same optional fields, such
    // as email, still compare equal.
    return isAJiraUser == that.isAJiraUser &&
            Objects.equals(displayName, that.displayName) &&
            Objects.equals(userName, that.userName) &&
            Objects.equals(accountId, that.accountId) &&
            Objects.equals(avatarUrl, that.avatarUrl) &&
            Objects.equals(profileUrl, that.profileUrl) &&
            Objects.equals(email, that.email);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields compared in equals, so equal instances always produce the same
    // hash.
    return Objects.hash(isAJiraUser, displayName, userName, accountId, avatarUrl, profileUrl, email);
  }
}
