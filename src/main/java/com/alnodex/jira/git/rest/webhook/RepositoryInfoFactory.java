/*
 * Turns a raw webhook body into the matching RepositoryInfo subclass. Headers are tried first, in
 * the fixed order GitHub, GitLab, then Amazon SNS. When none matches or the header path yields
 * null, the body is checked for a TFS publisher id and then for a top-level repository object.
 * Every parse uses one shared ObjectMapper that ignores unknown keys.
 */
package com.alnodex.jira.git.rest.webhook;

import com.alnodex.jira.git.exceptions.external.AwsSnsWrongNotificationException;
import com.alnodex.jira.git.utils.LogUtils;
import com.google.common.base.Strings;

import java.io.IOException;

import javax.ws.rs.core.HttpHeaders;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RepositoryInfoFactory {
  public static final String GITHUB_HEADER = "X-GitHub-Event";
  public static final String GITLAB_HEADER = "X-Gitlab-Event";
  public static final String AWS_CODECOMMIT_HEADER = "x-amz-sns-message-type";
  public static final String TFS_PUBLISHER_ID = "tfs";

  public static final String SIMPLE_REPOSITORY_WEBHOOK_KEY = "repository";

  private static final Logger log = LoggerFactory.getLogger(RepositoryInfoFactory.class);
  private static final ObjectMapper MAPPER = new ObjectMapper();

  static {
    // Without this, any body key lacking a field or setter would make readValue throw, and the
    // whole request would resolve to null.
    MAPPER.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  private RepositoryInfoFactory(){
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

  /**
   * Returns null for a null or empty body, for a body that no branch recognises, and for any
   * exception during parsing, which is logged with the sanitised body.
   */
  public static RepositoryInfo getRepositoryInfo(HttpHeaders headers, String body){
    try {
      if(Strings.isNullOrEmpty(body)){
        return null;
      }
      if (headers != null) {
        RepositoryInfo result = extractByHeaders(headers, body);
        if (result != null) {
          return result;
        }
      }

      return extractByBody(body);
    } catch (Exception e) {
      log.error("Could not parse web hook request for body: {}", LogUtils.sanitizeUserData(body), e);
    }
    return null;
  }

  /**
   * Failures are rethrown as AwsSnsWrongNotificationException rather than swallowed. Callers of
   * getAwsMessage see them because this runs outside the catch in getRepositoryInfo.
   */
  public static AWSCodeCommitSnsNotificationRepositoryInfo.AwsMessage parseSnsNotificationRequestMessagePart(String message) {
    try {
      return MAPPER.readValue(message, AWSCodeCommitSnsNotificationRepositoryInfo.AwsMessage.class);
    } catch (Exception e) {
      throw new AwsSnsWrongNotificationException(e);
    }
  }

  private static RepositoryInfo extractByHeaders(HttpHeaders headers, String body) throws IOException {
    // A header counts only if it is present with at least one value; if several platform headers
    // are sent, the first match in this chain decides.
    if (headers.getRequestHeader(GITHUB_HEADER) != null && !headers.getRequestHeader(GITHUB_HEADER).isEmpty()) {
      GitHubRepositoryInfo info = MAPPER.readValue(body, GitHubRepositoryInfo.class);
      // When the body set no event, the first X-GitHub-Event value, for example ping, fills it so
      // that isSupportedEventType can filter it.
      if (info.getEvent() == null) {
        info.setEvent(headers.getRequestHeader(GITHUB_HEADER).get(0));
      }
      return info;
    } else if (headers.getRequestHeader(GITLAB_HEADER) != null && !headers.getRequestHeader(GITLAB_HEADER).isEmpty()) {
      return MAPPER.readValue(body, GitLabRepositoryInfo.class);
    } else if (headers.getRequestHeader(AWS_CODECOMMIT_HEADER) != null && !headers.getRequestHeader(AWS_CODECOMMIT_HEADER).isEmpty()) {
      // Values are matched whole and exactly. An SNS type other than these two, such as
      // UnsubscribeConfirmation, returns null and falls through to body inspection.
      if (headers.getRequestHeader(AWS_CODECOMMIT_HEADER).contains("SubscriptionConfirmation")) {
        return MAPPER.readValue(body, AWSCodeCommitSnsSubscriptionConfirmationRepositoryInfo.class);
      } else if (headers.getRequestHeader(AWS_CODECOMMIT_HEADER).contains(AWSCodeCommitSnsNotificationRepositoryInfo.AWS_SNS_MESSAGE_TYPE)) {
        return MAPPER.readValue(body, AWSCodeCommitSnsNotificationRepositoryInfo.class);
      }
    }
    return null;
  }

  private static RepositoryInfo extractByBody(String body) throws IOException {
    // Throws on a body that is not a JSON object, and the caller catches it. The TFS check runs
    // first, so a TFS body that also has a top-level repository object still maps to
    // MicrosoftRepositoryInfo.
    JSONObject jsonObject = new JSONObject(body);
    if (TFS_PUBLISHER_ID.equals(jsonObject.optString("publisherId"))) {
      return MAPPER.readValue(body, MicrosoftRepositoryInfo.class);
    } else if (jsonObject.optJSONObject(SIMPLE_REPOSITORY_WEBHOOK_KEY) != null) {
      return MAPPER.readValue(body, SimpleRepositoryInfo.class);
    }
    return null;
  }
}
