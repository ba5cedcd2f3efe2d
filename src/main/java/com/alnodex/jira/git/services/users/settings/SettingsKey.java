package com.alnodex.jira.git.services.users.settings;

/**
 * Per-user settings with typed defaults. The runtime type of each default, Boolean or Integer, is
 * what callers get when nothing is stored, so their casts depend on it.
 */
public enum SettingsKey {
  //profile
  /**
   * User option to receive emails about commits
   */
  USER_PROFILE__SEND_COMMIT_EMAILS("gp-general-send-commit-emails", true),
  /**
   * User option to set number of commits on issue tab
   */
  USER_PROFILE__ISSUE_TAB_REPO_COMMITS_LIMIT("gp-user-issue-tab-repo-commits-limit", 10),
  /**
   * Old git notification has been received by user
   */
  USER_RECEIVED_OLD_GIT_NOTIFICATION("gp-user-received-old-git-notification", false),

  /**
   * GitKraken app state chosen by user, -1 by default
   */
  USER_PROFILE__ENABLED_GIT_KRAKEN_APP("gp-general-enabled-git-kraken-app", -1),

  /**
   * GitLens
   */
  USER_PROFILE__ENABLED_GIT_LENS_APP("gp-general-enabled-git-lens-app", -1),

  /**
   * Comma-separated ids of the repositories the user watched, before watchers moved to AO; read
   * and removed by the 2.10.4 migration only
   */
  REPOSITORY_WACTH_MANAGER("gp-repository-watch-manager", null);

  private final String name;
  private final Object defaultValue;

  SettingsKey(String name, Object defaultValue) {
    this.name = name;
    this.defaultValue = defaultValue;
  }

  String getName() {
    return name;
  }

  Object getDefaultValue() {
    return defaultValue;
  }

  /**
   * Returns null for an unknown name.
   */
  static SettingsKey getKey(String keyName) {
    for (SettingsKey key : values()) {
      if (key.getName().equals(keyName)) {
        return key;
      }
    }
    return null;
  }

}
