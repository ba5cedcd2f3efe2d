/*
 * Immutable snapshot of a user's commit email option, issue tab commit limit and GitKraken/GitLens
 * app choices, together with the matching global or admin flags. UserProfilePanel builds it from
 * the settings managers and serializes it to JSON. Jackson can also rebuild it through the
 * annotated constructor, which matches arguments by property name.
 */
package com.alnodex.jira.git.services.users.profile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Extra JSON properties are skipped instead of failing deserialization, and JAXB reads the private
 * fields directly.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class UserProfileData {

  private final boolean sendCommitEmails;
  private final boolean globalSendCommitEmails;
  private final int issueTabRepoCommitsLimit;
  private final boolean adminEnableGitKrakenApp;
  /**
   * The user's app choice is an int, unlike the boolean admin flag beside it, so it can hold more
   * than on/off.
   */
  private final int userEnableGitKrakenApp;
  private final boolean adminEnableGitLensApp;
  private final int userEnableGitLensApp;

  /**
   * The parameter order differs from the field order: the limit comes before the global email
   * flag. Jackson matches arguments by name, but Java callers pass them by position, so they must
   * follow this order.
   */
  @JsonCreator
  public UserProfileData(@JsonProperty("sendCommitEmails") boolean sendCommitEmails,
                         @JsonProperty("issueTabRepoCommitsLimit") int issueTabRepoCommitsLimit,
                         @JsonProperty("globalSendCommitEmails") boolean globalSendCommitEmails,
                         @JsonProperty("adminEnableGitKrakenApp") boolean adminEnableGitKrakenApp,
                         @JsonProperty("userEnableGitKrakenApp") int userEnableGitKrakenApp,
                         @JsonProperty("adminEnableGitLensApp") boolean adminEnableGitLensApp,
                         @JsonProperty("userEnableGitLensApp") int userEnableGitLensApp) {
    this.sendCommitEmails              = sendCommitEmails;
    this.issueTabRepoCommitsLimit      = issueTabRepoCommitsLimit;
    this.globalSendCommitEmails        = globalSendCommitEmails;
    this.adminEnableGitKrakenApp       = adminEnableGitKrakenApp;
    this.userEnableGitKrakenApp        = userEnableGitKrakenApp;
    this.adminEnableGitLensApp         = adminEnableGitLensApp;
    this.userEnableGitLensApp          = userEnableGitLensApp;
  }

  /**
   * Each getter name yields the same JSON property name as its constructor argument, so serialized
   * output can be read back through the constructor.
   */
  public boolean getSendCommitEmails() {
    return sendCommitEmails;
  }

  public boolean getGlobalSendCommitEmails() {
    return globalSendCommitEmails;
  }

  public int getIssueTabRepoCommitsLimit() {
    return issueTabRepoCommitsLimit;
  }

  public boolean getAdminEnableGitKrakenApp() {
    return adminEnableGitKrakenApp;
  }

  public int getUserEnableGitKrakenApp() {
    return userEnableGitKrakenApp;
  }

  public boolean getAdminEnableGitLensApp() {
    return adminEnableGitLensApp;
  }

  public int getUserEnableGitLensApp() {
    return userEnableGitLensApp;
  }
}
