/*
 * Immutable value describing a commit author, whether or not that author is a known Jira user. The
 * seven final fields are serialized directly through JAXB field access. Jackson builds instances
 * through the annotated constructor. equals and hashCode cover all seven fields, so two instances
 * are equal only when every field matches.
 */
package com.alnodex.jira.git.services.users;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * FIELD access makes JAXB read the private fields directly, so the getter names do not affect the
 * element names.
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
     * The JSON property names match the field names, so an instance can be rebuilt from its own
     * serialized form.
     */
    @JsonCreator
    public AuthorInfo(@JsonProperty("isAJiraUser") boolean isAJiraUser,
                      @JsonProperty("displayName") String displayName,
                      @JsonProperty("userName") String userName,
                      @JsonProperty("accountId") String accountId,
                      @JsonProperty("avatarUrl") String avatarUrl,
                      @JsonProperty("profileUrl") String profileUrl,
                      @JsonProperty(value = "email") String email) {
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

    /**
     * The getter is named getIsAJiraUser rather than isAJiraUser.
     */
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
        if (this == o) return true;
        // getClass comparison means an instance of a subclass never equals an AuthorInfo.
        if (o == null || getClass() != o.getClass()) return false;
        AuthorInfo that = (AuthorInfo) o;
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
        return Objects.hash(isAJiraUser, displayName, userName, accountId, avatarUrl, profileUrl, email);
    }
}
