/*
 * Supplies a Jira web panel template with this object under "action" and a UserProfileData under
 * "profile". The data combines per-user values from UserProfileManager with site-wide flags from
 * GlobalSettingsManager. getUserProfileJson serializes a newly built copy for the page. Each call
 * builds the data again, so it reflects the settings at render time.
 */
package com.alnodex.jira.git.services.users.profile;

import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.alnodex.jira.git.rest.UserProfileManager;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.utils.UrlManager;
import com.alnodex.jira.git.utils.json.ObjectMapperWithEscapes;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserProfilePanel implements ContextProvider {

  private static final Logger log = LoggerFactory.getLogger(UserProfilePanel.class);

  private final BuildProperties         buildProperties;
  private final UserProfileManager      userProfileManager;
  private final GlobalSettingsManager   globalSettingsManager;
  private final UrlManager              urlManager;

  public UserProfilePanel(BuildProperties buildProperties,
                          UserProfileManager userProfileManager,
                          GlobalSettingsManager globalSettingsManager,
                          UrlManager urlManager) {
    this.buildProperties = buildProperties;
    this.userProfileManager = userProfileManager;
    this.globalSettingsManager = globalSettingsManager;
    this.urlManager = urlManager;
  }

  /**
   * The panel takes no configuration, so the parameters are ignored.
   */
  @Override
  public void init(Map<String, String> params) {

  }

  @Override
  public Map<String, Object> getContextMap(Map<String, Object> initialContext) {
    Map<String, Object> context = new HashMap<>();
    // Exposing this object lets the template call getPluginResourceKey, getContextPath and
    // getUserProfileJson.
    context.put("action", this);
    context.put("profile", getUserProfileData());
    return context;
  }

  public String getPluginResourceKey(String resourceKey) {
    return buildProperties.getPluginResourceKey(resourceKey);
  }

  public String getContextPath() {
    return urlManager.getJiraBaseUrl();
  }

  @HtmlSafe
  public String getUserProfileJson() {
    ObjectMapper objectMapper = new ObjectMapperWithEscapes();
    try {
      return objectMapper.writeValueAsString(getUserProfileData());
    } catch (Exception e) {
      log.error("Can't serialize data to Json. ", e);
      return null;
    }
  }

  /**
   * The arguments follow the constructor order: user commit emails, user commit limit, the global
   * email flag, then the admin and user pair for GitKraken and then for GitLens.
   */
  private UserProfileData getUserProfileData() {
    return new UserProfileData(
        userProfileManager.getSendCommitEmails(),
        userProfileManager.getIssueTabRepoCommitsLimit(),
        globalSettingsManager.getSendCommitNotificationEmails(),
        globalSettingsManager.getEnabledGitKrakenApp(),
        userProfileManager.getEnabledGitKrakenApp(),
        globalSettingsManager.getEnabledGitLensApp(),
        userProfileManager.getEnabledGitLensApp()
    );
  }

}
