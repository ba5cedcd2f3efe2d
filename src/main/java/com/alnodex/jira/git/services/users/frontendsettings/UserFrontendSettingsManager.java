/*
 * Stores and reads per-user string settings for the UI in the Jira user property set, under the
 * FrontendKey name prefixed with "UserFrontendSettings.". The overloads that take a string name
 * look up the FrontendKey and then call the FrontendKey overloads. An unknown name gives null on
 * read and a KeyDoesNotExistException on write.
 */
package com.alnodex.jira.git.services.users.frontendsettings;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;

public class UserFrontendSettingsManager {

  private static final String PREFIX = "UserFrontendSettings.";

  private final UserPropertyManager userPropertyManager;

  public UserFrontendSettingsManager(UserPropertyManager userPropertyManager) {
    this.userPropertyManager = userPropertyManager;
  }

  public String getFrontendSettings(ApplicationUser user, String frontendKeyName) {
    final FrontendKey frontendKey = FrontendKey.getKey(frontendKeyName);
    if (frontendKey == null) {
      return null;
    }
    return getFrontendSettings(user, frontendKey);
  }

  public String getFrontendSettings(ApplicationUser user, FrontendKey frontendKey) {
    // When nothing is stored, the key's default is returned. For example,
    // GITVIEWER_PAGE_COMMITS__LIMIT gives "15", while keys built with the one-argument constructor
    // give null.
    String result = userPropertyManager.getPropertySet(user).getString(getProperty(frontendKey.getName()));
    if (result == null) {
      result = frontendKey.getDefaultValue();
    }
    return result;
  }

  public void setFrontendSettings(ApplicationUser user, String frontendKey, String frontendSettings)
      throws KeyDoesNotExistException {
    FrontendKey key = FrontendKey.getKey(frontendKey);
    if (key == null) {
      throw new KeyDoesNotExistException("frontendKey doesn't exist");
    }
    setFrontendSettings(user, key, frontendSettings);
  }

  public void setFrontendSettings(ApplicationUser user, FrontendKey frontendKey, String frontendSettings) {
    // The value is stored as given, and later reads return it instead of the key default.
    userPropertyManager.getPropertySet(user).setString(getProperty(frontendKey.getName()), frontendSettings);
  }

  /**
   * For example, "gitviewer-page-commits__limit" becomes
   * "UserFrontendSettings.gitviewer-page-commits__limit".
   */
  private String getProperty(String frontendKey) {
    return PREFIX + frontendKey;
  }

}
