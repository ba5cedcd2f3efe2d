/*
 * Immutable snapshot of one repository's state: its id and display name, whether it is being
 * indexed, whether diff and git viewer features are on, when it was last indexed, its master
 * branch, its origin and two repository URLs. Every value is fixed by the constructor and only
 * read back through getters. The class does not override equals or hashCode, so two instances
 * compare by identity.
 */
package com.alnodex.common.bean;

import java.util.Date;

public class RepoData {

  private final String  repoId;
  private final String  displayName;
  private final boolean indexing;
  private final boolean diffEnabled;
  private final boolean gitViewerEnabled;
  private final Date    lastIndexedDate;
  private final String  masterBranch;
  private final String  origin;
  private final String  gkRepositoryUrl;
  private final String  glRepositoryUrl;

  /**
   * All ten arguments are positional, and the three booleans sit side by side, so swapping two of
   * them still compiles but silently flips the wrong feature.
   */
  public RepoData(String repoId, String displayName, boolean isIndexing, boolean isDiffEnabled,
            boolean isGitViewerEnabled, Date lastIndexedDate, String masterBranch, String origin,
                  String gkRepositoryUrl, String glRepositoryUrl) {
    this.repoId = repoId;
    this.displayName = displayName;
    this.indexing = isIndexing;
    this.diffEnabled = isDiffEnabled;
    this.gitViewerEnabled = isGitViewerEnabled;
    this.lastIndexedDate = lastIndexedDate;
    this.masterBranch = masterBranch;
    this.origin = origin;
    this.gkRepositoryUrl = gkRepositoryUrl;
    this.glRepositoryUrl = glRepositoryUrl;
  }

  public String getOrigin() {
    return origin;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getRepoId() {
    return repoId;
  }

  public boolean isIndexing() {
    return indexing;
  }

  public boolean isDiffEnabled() {
    return diffEnabled;
  }

  public Date getLastIndexedDate() {
    return lastIndexedDate;
  }

  public boolean isGitViewerEnabled() {
    return gitViewerEnabled;
  }

  public String getMasterBranch() {
    return masterBranch;
  }

  public String getGkRepositoryUrl() {
    return gkRepositoryUrl;
  }

  public String getGlRepositoryUrl() {
    return glRepositoryUrl;
  }
}
