package com.alnodex.jira.git.services.users.frontendsettings;

/**
 * Keys the frontend may read and write per user. Only the string name is stored and looked up, so
 * changing a string here hides values already saved under the old one.
 */
public enum FrontendKey {

  /**
   * selected tab on git viewer configuration page
   */
  CONFIGURATION_REPO_LIST("configuration-repo-list"),

  /**
   * git viewer page - selected tab
   */
  GITVIEWER_PAGE_SELECTED_TAB("gitviewer-page-selected-tab"),

  /**
   * gitviewer page 'Browse' tab - files list
   */
  GITVIEWER_PAGE_BROWSE__FILES_LIST("gitviewer-browse-page__files-list"),

  /**
   * gitviewer page 'Compare' tab - issues list
   */
  GITVIEWER_PAGE_COMPARE__ISSUES_LIST("gitviewer-page-compare__issues-list"),

  /**
   * list of all repositories list order
   */
  GITVIEWER_PAGE_ALL_REPOS__ALL_REPOS_LIST_ORDER("gitviewer-page-all-repos__all-repos-list-order"),

  /**
   * list of all repositories list sort
   */
  GITVIEWER_PAGE_ALL_REPOS__ALL_REPOS_LIST_SORT("gitviewer-page-all-repos__all-repos-list-sort"),

  /**
   * list of all repositories list limit
   */
  GITVIEWER_PAGE_ALL_REPOS__ALL_REPOS_LIST_LIMIT("gitviewer-page-all-repos__all-repos-list-limit"),

  /**
   * commits page limit
   */
  GITVIEWER_PAGE_COMMITS__LIMIT("gitviewer-page-commits__limit", "15"),

  /**
   * git kraken promotion banner is collapsed/shown
   */
  GIJ_TO_GK_BANNER_IS_SHOWN("gij-to-gk-banner-is-shown", Boolean.TRUE.toString()),

  /**
   * git lens promotion banner is collapsed/shown
   */
  GIJ_TO_GL_BANNER_IS_SHOWN("gij-to-gl-banner-is-shown", Boolean.TRUE.toString());

  /**
   * Upper bound for the commits page limit. This enum only declares it and does not enforce it.
   */
  public static final Integer GITVIEWER_PAGE_COMMITS__LIMIT_MAX_VALUE = 50;

  private final String name;
  private final String defaultValue;

  /**
   * A key built this way has a null default, so reading it before it is set yields null.
   */
  FrontendKey(String name) {
    this(name, null);
  }

  FrontendKey(String name, String defaultValue) {
    this.name = name;
    this.defaultValue = defaultValue;
  }

  String getName() {
    return name;
  }

  String getDefaultValue() {
    return defaultValue;
  }

  /**
   * Linear scan by stored name. It returns null for an unknown or null name, and callers treat
   * that null as "no such key".
   */
  static FrontendKey getKey(String keyName) {
    for (FrontendKey key : values()) {
      if (key.getName().equals(keyName)) {
        return key;
      }
    }
    return null;
  }

}
