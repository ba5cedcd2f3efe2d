/*
 * Keeps typed per-user settings in the Jira user property set, under "bbb.gp.userSettings." plus
 * the SettingsKey name. Reads fall back to the key default when there is no user or no stored
 * value, and removing a setting brings the default back.
 */
package com.alnodex.jira.git.services.users.settings;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.opensymphony.module.propertyset.PropertyImplementationException;
import com.opensymphony.module.propertyset.PropertySet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UserSettingsManager {

  private final static String PREFIX = "bbb.gp.userSettings.";

  private final UserPropertyManager userPropertyManager;

  public UserSettingsManager(UserPropertyManager userPropertyManager) {
    this.userPropertyManager = userPropertyManager;
  }

  public Object getSettings(@Nullable ApplicationUser user, SettingsKey key) {
    if (user == null) {
      // With no user, the property store is never read. For example,
      // USER_PROFILE__ISSUE_TAB_REPO_COMMITS_LIMIT gives 10.
      return key.getDefaultValue();
    }
    Object result = getPropertyValue(userPropertyManager.getPropertySet(user), getProperty(key.getName()));
    if (result == null) {
      result = key.getDefaultValue();
    }
    return result;
  }

  public void setSettings(@Nonnull ApplicationUser user, SettingsKey key, Object settings) {
    // setAsActualType stores the value with a type chosen from its Java type, so an Integer reads
    // back as an Integer.
    userPropertyManager.getPropertySet(user).setAsActualType(getProperty(key.getName()), settings);
  }

  public void removeSettings(ApplicationUser user, SettingsKey key) {
    userPropertyManager.getPropertySet(user).remove(getProperty(key.getName()));
  }

  private String getProperty(String keyName) {
    return PREFIX + keyName;
  }

  /**
   * If the typed read throws PropertyImplementationException, the raw stored object is returned
   * instead.
   */
  private Object getPropertyValue(PropertySet propertySet, String property) {
    try {
      return propertySet.getAsActualType(property);
    } catch (PropertyImplementationException pie) {
      return propertySet.getObject(property);
    }
  }

}
