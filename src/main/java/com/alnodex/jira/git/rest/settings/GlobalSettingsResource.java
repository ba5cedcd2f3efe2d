/*
 * Serves the plugin's global settings as a JSON REST resource for admins. GET gathers stored
 * values, per-project tab lists, projects, issue statuses and cluster nodes into a GlobalSettings
 * object. POST first runs validate, and only an empty error set lets updateSettings write the
 * fields; a null field leaves its stored value alone. updateSettings uses checkAndSetValue to spot
 * real changes, records which caches and jobs are affected in a ConfigurationEventData, and hands
 * it to the resetter once at the end. A static map gives each cluster node id a small number, so
 * the UI refers to nodes by number and POST maps those numbers back to ids.
 */
package com.alnodex.jira.git.rest.settings;

import com.atlassian.jira.bc.config.ConstantsService;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.action.NumberValidationUtil;
import com.alnodex.jira.git.exceptions.AccessDeniedException;
import com.alnodex.jira.git.exceptions.operations.OperationException;
import com.alnodex.jira.git.jiraservices.cluster.event.ConfigurationEventData;
import com.alnodex.jira.git.services.comments.ReviewManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsResetter;
import com.alnodex.jira.git.services.globalsettings.ProjectSettingsField;
import com.alnodex.jira.git.services.globalsettings.ProjectSettingsManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.utils.JiraUtils;
import com.alnodex.jira.git.utils.ValidationUtil;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Both endpoints check admin access before their try block, so an AccessDeniedException reaches
 * the caller as is rather than being turned into an OperationException.
 */
@Path("/global-settings")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class GlobalSettingsResource {

  private final JiraUtils jiraUtils;
  private final ProjectManager projectManager;
  /**
   * Used here only to list the issue statuses visible to the current user.
   */
  private final ConstantsService statusService;

  private final GlobalSettingsManager globalSettingsManager;
  private final GitPluginPermissionManager gitPluginPermissionManager;
  private final ReviewManager reviewManager;
  private final ProjectSettingsManager projectSettingsManager;
  private final GlobalSettingsResetter globalSettingsResetter;
  private final ValidationUtil validationUtil;
  /**
   * Supplies the node list that feeds the node numbering in allNodes.
   */
  private final ClusterManager clusterManager;
  private final I18nHelper i18nHelper;

  /**
   * Maps each non-blank cluster node id to a number from getNextNodeId. Being static, the numbers
   * stay the same across requests and resource instances. Entries are only ever added here, so a
   * node keeps its number once it has been seen.
   */
  private static final ConcurrentMap<String, Integer> allNodes = new ConcurrentHashMap<>();
  /**
   * Next number to give out; starting at 1 means the first node seen gets 1 and the second gets 2.
   */
  private static int lastNodeId = 1;

  public GlobalSettingsResource(final JiraUtils jiraUtils,
                                final ProjectManager projectManager,
                                final ConstantsService statusService,
                                final GlobalSettingsManager globalSettingsManager,
                                final GlobalSettingsResetter globalSettingsResetter,
                                final GitPluginPermissionManager gitPluginPermissionManager,
                                final ReviewManager reviewManager,
                                final ProjectSettingsManager projectSettingsManager,
                                final ValidationUtil validationUtil,
                                final ClusterManager clusterManager,
                                final I18nHelper i18nHelper) {
    this.jiraUtils = jiraUtils;
    this.projectManager = projectManager;
    this.statusService = statusService;

    this.globalSettingsManager = globalSettingsManager;
    this.globalSettingsResetter = globalSettingsResetter;
    this.gitPluginPermissionManager = gitPluginPermissionManager;
    this.reviewManager = reviewManager;
    this.projectSettingsManager = projectSettingsManager;
    this.validationUtil = validationUtil;
    this.clusterManager = clusterManager;
    this.i18nHelper = i18nHelper;
  }


  /**
   * Static synchronized, so two requests numbering new nodes at once cannot get the same value;
   * the post-increment returns the current number and then advances it.
   */
  private static synchronized int getNextNodeId() {
    return lastNodeId++;
  }

  @GET
  public Response getSettings() {
    if (!gitPluginPermissionManager.hasAdminAccess()) {
      throw new AccessDeniedException();
    }
    try {
      // Starts from the stored values read through the manager, with the code review flag also
      // given to the constructor.
      final GlobalSettings settings = new GlobalSettings(globalSettingsManager, jiraUtils.isCodeReviewFeatureEnabled());
      settings.setCodeCommentsHidden(jiraUtils.isCodeCommentsHidden());

      settings.setCommitsProjectsIds(projectSettingsManager.getProjectsIdsForBooleanField(ProjectSettingsField.SHOW_COMMITS_ISSUE_TAB));
      settings.setRollupProjectsIds(projectSettingsManager.getProjectsIdsForBooleanField(ProjectSettingsField.SHOW_ROLL_UP_ISSUE_TAB));
      // Review project ids are filled only when the code review feature is on; otherwise this
      // method does not set them.
      if (jiraUtils.isCodeReviewFeatureEnabled()) {
        settings.setCodeReviewProjectsIds(projectSettingsManager.getProjectsIdsForBooleanField(ProjectSettingsField.SHOW_CODE_REVIEW_ISSUE_TAB));
      }
      settings.setProjects(
              projectManager.getProjectObjects().stream()
          .map(p -> new GlobalSettings.Project(p.getId(), p.getName(), p.getKey()))
          .collect(Collectors.toList())
      );
      final ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
      // getReturnedValue unwraps the service outcome, limited to the statuses the current user can
      // see.
      final Collection<Status> statuses = statusService.getAllStatuses(currentUser).getReturnedValue();
      settings.setStatuses(
          statuses.stream()
              .map(p -> new GlobalSettings.IssueStatus(p.getId(), p.getName()))
              .collect(Collectors.toList())
      );
      settings.setIsDataCenter(jiraUtils.isDataCenter());
      // Blank node ids are skipped. Each remaining node gets its number from allNodes, reusing one
      // it already has, and the list is then sorted by name ignoring case, so "node-a" comes
      // before "node-B".
      settings.setIndexingNodes(
        clusterManager.getAllNodes().stream()
          .filter(n -> StringUtils.isNotBlank(n.getNodeId()))
          .map(n -> new GlobalSettings.NodeInfo(allNodes.computeIfAbsent(n.getNodeId(), k -> getNextNodeId()), n.getNodeId()))
          .sorted((x1, x2) -> String.CASE_INSENSITIVE_ORDER.compare(x1.name, x2.name))
          .collect(Collectors.toList())
      );
      // Dedicated nodes are stored as node ids and turned into the same numbers used in the node
      // list, so the UI can match them; collecting into a set drops duplicates.
      settings.setIndexingDedicatedNodes(globalSettingsManager.getIndexingDedicatedNodes().stream()
        .map(allNodes::get)
        .collect(Collectors.toSet())
      );
      // Returns a success flag together with the settings, both serialised as one JSON object.
      return Response.ok(ImmutableMap.of("success", true, "settings", settings)).build();
    } catch (Exception ex) {
      log.error("Can't get global settings", ex);
      throw new OperationException("Can't get global settings");
    }
  }

  @POST
  public Response setSettings(final GlobalSettings settings) {
    if (!gitPluginPermissionManager.hasAdminAccess()) {
      throw new AccessDeniedException();
    }
    try {
      Collection<String> errors = validate(settings);
      if (!errors.isEmpty()) {
        // Validation errors still return HTTP 200, marked success false, so the client reads the
        // problems from the body; nothing is stored in this case.
        return Response.ok(ImmutableMap.of("success", false, "errors", errors)).build();
      }
      updateSettings(settings);
      return Response.ok(ImmutableMap.of("success", true)).build();
    } catch (Exception ex) {
      log.error("Can't update global settings", ex);
      throw new OperationException("Can't update global settings");
    }
  }

  /**
   * Writes each field the request carries. Most fields are written whenever they are non-null,
   * whether or not they changed; only the fields passed through checkAndSetValue feed the
   * reconfiguration flags.
   */
  private void updateSettings(final GlobalSettings settings) {
    // Each flag is OR-ed in, so one true result among several related fields keeps it true.
    final ConfigurationEventData configurationEventData = new ConfigurationEventData();

    if (settings.getTouchIssueLastUpdatedDate() != null) {
      globalSettingsManager.setTouchIssueLastUpdatedDate(settings.getTouchIssueLastUpdatedDate());
    }
    if (settings.getShowCodeSourcePanel() != null) {
      globalSettingsManager.setShowCodeSourcePanel(settings.getShowCodeSourcePanel());
    }
    if (settings.getShowCommitsTab() != null) {
      globalSettingsManager.setShowCommitsIssueTab(settings.getShowCommitsTab());
    }
    if (settings.getShowRollupTab() != null) {
      globalSettingsManager.setShowRollUpIssueTab(settings.getShowRollupTab());
    }
    if (settings.getSendCommitNotificationEmails() != null) {
      globalSettingsManager.setSendCommitNotificationEmails(settings.getSendCommitNotificationEmails());
    }
    if (settings.getEnableGitActivityStream() != null) {
      globalSettingsManager.setEnabledActivityStream(settings.getEnableGitActivityStream());
    }
    if (settings.getEnableBranchCreation() != null) {
      globalSettingsManager.setEnabledBranchCreation(settings.getEnableBranchCreation());
    }
    if (settings.getEnablePullReqCreation() != null) {
      globalSettingsManager.setEnabledPullReqCreation(settings.getEnablePullReqCreation());
    }
    if (settings.getBranchNameTemplate() != null) {
      globalSettingsManager.setBranchNameTemplate(settings.getBranchNameTemplate());
    }
    if (settings.getBranchNameMaxLength() != null) {
      globalSettingsManager.setBranchNameMaxLength(settings.getBranchNameMaxLength());
    }
    if (settings.getEmailRegexPattern() != null) {
      globalSettingsManager.setEmailRegexPattern(settings.getEmailRegexPattern());
    }
    if (settings.getEnableAutomationForJira() != null) {
      globalSettingsManager.setAutomationForJira(settings.getEnableAutomationForJira());
    }
    if(settings.getEnableJql() != null) {
      globalSettingsManager.setEnabledJql(settings.getEnableJql());
    }
    if (settings.getShowTags() != null) {
      globalSettingsManager.setShowTags(settings.getShowTags());
    }
    // Interval, cron and schedule type all feed one flag. For example, the same interval with a
    // new cron gives false | true = true, and the index job is rescheduled.
    configurationEventData.rescheduleRevisionIndexJob |= checkAndSetValue(settings::getReindexJobRunIntervalInMins, globalSettingsManager::getReindexJobRunInterval, globalSettingsManager::setReindexJobRunInterval);
    configurationEventData.rescheduleRevisionIndexJob |= checkAndSetValue(settings::getReindexJobRunCron, globalSettingsManager::getReindexJobRunCron, globalSettingsManager::setReindexJobRunCron);
    configurationEventData.rescheduleRevisionIndexJob |= checkAndSetValue(settings::getReindexJobRunScheduleType, globalSettingsManager::getReindexJobRunScheduleType, globalSettingsManager::setReindexJobRunScheduleType);
    // A changed pack-file limit asks for the JGit window cache to be set up again.
    configurationEventData.setupJGitWindowCache |= checkAndSetValue(settings::getMaxOpenPackFilesCount, globalSettingsManager::getMaxOpenPackFilesCount, globalSettingsManager::setMaxOpenPackFilesCount);
    configurationEventData.rescheduleGarbageCollectorJob |= checkAndSetValue(settings::getGcAndRevisionValidationJobRunIntervalInMins, globalSettingsManager::getGcAndRevisionValidationJobRunInterval, globalSettingsManager::setGcAndRevisionValidationJobRunInterval);
    configurationEventData.rescheduleGarbageCollectorJob |= checkAndSetValue(settings::getGcAndRevisionValidationJobRunCron, globalSettingsManager::getGcAndRevisionValidationJobRunCron, globalSettingsManager::setGcAndRevisionValidationJobRunCron);
    configurationEventData.rescheduleGarbageCollectorJob |= checkAndSetValue(settings::getGcAndRevisionValidationJobRunScheduleType, globalSettingsManager::getGcAndRevisionValidationJobRunScheduleType, globalSettingsManager::setGcAndRevisionValidationJobRunScheduleType);
    if (settings.getGcJobMaxLooseObjectsCount() != null) {
      globalSettingsManager.setGcJobMaxLooseObjectsCount(settings.getGcJobMaxLooseObjectsCount());
    }
    if (settings.getGcJobMaxPackFilesCount() != null) {
      globalSettingsManager.setGcJobMaxPackFilesCount(settings.getGcJobMaxPackFilesCount());
    }
    if (settings.getDiffSizeThreshold() != null) {
      globalSettingsManager.setDiffSizeThreshold(settings.getDiffSizeThreshold());
    }
    if (settings.getDiffEncoding() != null) {
      globalSettingsManager.setDiffEncoding(settings.getDiffEncoding());
    }
    if (settings.getEnabledCodeComments() != null) {
      globalSettingsManager.setEnabledCodeComments(settings.getEnabledCodeComments());
    }
    // Written only when it differs from the stored value, unlike the plain fields around it, which
    // are written whenever present.
    if (settings.getProcessBinariesType() != null && !Objects.equals(globalSettingsManager.getProcessBinariesType(), settings.getProcessBinariesType())) {
      globalSettingsManager.setProcessBinariesType(settings.getProcessBinariesType());
    }
    if (settings.getFilelistToProcess() != null) {
      globalSettingsManager.setFilelistToProcess(settings.getFilelistToProcess());
    }
    if (settings.getGitOperationsTimeoutInSeconds() != null) {
      globalSettingsManager.setGitOperationsTimeout(settings.getGitOperationsTimeoutInSeconds());
    }
    if (settings.getReverseSortCommitTab() != null) {
      globalSettingsManager.setReverseSortCommitTab(settings.getReverseSortCommitTab());
    }
    if (settings.getBranchNameSpaceSeparator() != null) {
      globalSettingsManager.setBranchNameSpaceSeparator(settings.getBranchNameSpaceSeparator());
    }
    if (settings.getMaxAgeSmartCommitInDays() != null) {
      globalSettingsManager.setMaxAgeSmartCommitInDays(settings.getMaxAgeSmartCommitInDays());
    }
    // Each cache-size change marks only its own cache for reset.
    configurationEventData.resetRevisionCache |= checkAndSetValue(settings::getRevisionCacheSize, globalSettingsManager::getRevisionCacheSize, globalSettingsManager::setRevisionCacheSize);
    configurationEventData.resetBranchCache |= checkAndSetValue(settings::getBranchCacheSize, globalSettingsManager::getBranchCacheSize, globalSettingsManager::setBranchCacheSize);
    configurationEventData.resetTagCache |= checkAndSetValue(settings::getTagCacheSize, globalSettingsManager::getTagCacheSize, globalSettingsManager::setTagCacheSize);
    // Age, size and invalidation percent all feed the single permission-cache reset flag.
    configurationEventData.resetPermissionCache |= checkAndSetValue(settings::getPermissionCacheMaxAge, globalSettingsManager::getPermissionCacheMaxAge, globalSettingsManager::setPermissionCacheMaxAge);
    configurationEventData.resetPermissionCache |= checkAndSetValue(settings::getPermissionCacheMaxSize, globalSettingsManager::getPermissionCacheMaxSize, globalSettingsManager::setPermissionCacheMaxSize);
    configurationEventData.resetPermissionCache |= checkAndSetValue(settings::getPermissionCacheInvalidationPrcnt, globalSettingsManager::getPermissionCacheInvalidationPercent, globalSettingsManager::setPermissionCacheInvalidationPercent);
    // Any value sent for the repo browser, even an unchanged one, marks both the branch and tag
    // caches for reset.
    if (settings.getEnableRepoBrowser() != null) {
      globalSettingsManager.setEnabledRepoBrowser(settings.getEnableRepoBrowser());
      configurationEventData.resetBranchCache = true;
      configurationEventData.resetTagCache = true;
    }
    if (settings.getEnableSourceCodeDiff() != null) {
      globalSettingsManager.setEnabledSourceCodeDiff(settings.getEnableSourceCodeDiff());
    }
    if (settings.getRequireUserPat() != null) {
      globalSettingsManager.setRequireUserPat(settings.getRequireUserPat());
    }
    if (settings.getSecureMode() != null) {
      globalSettingsManager.setSecureMode(settings.getSecureMode());
    }
    if (settings.getEnabledAuditLog() != null) {
      globalSettingsManager.setEnabledAuditLog(settings.getEnabledAuditLog());
    }
    if (settings.getAuditLogSettings() != null) {
      globalSettingsManager.setAuditLogSettings(settings.getAuditLogSettings());
    }
    if (settings.getIndexingMergeRequestsAPI() != null) {
      globalSettingsManager.setIndexingMergeRequestsAPI(settings.getIndexingMergeRequestsAPI());
    }
    if (settings.getIndexingMergeRequestsCommits() != null) {
      globalSettingsManager.setIndexingMergeRequestsCommits(settings.getIndexingMergeRequestsCommits());
    }
    if (settings.getMaxShowedGitCommitsPerPage() != null) {
      globalSettingsManager.setMaxShowedGitCommitsPerPage(settings.getMaxShowedGitCommitsPerPage());
    }
    if (settings.getEnableGitKrakenApp() != null) {
      globalSettingsManager.setEnabledGitKrakenApp(settings.getEnableGitKrakenApp());
    }
    if (settings.getEnableGitLensApp() != null) {
      globalSettingsManager.setEnabledGitLensApp(settings.getEnableGitLensApp());
    }
    if (settings.getShowMainBranch() != null) {
      globalSettingsManager.setShowMainBranch(settings.getShowMainBranch());
    }
    if (jiraUtils.isCodeReviewFeatureEnabled()) {
      if (settings.getShowCodeReviewTab() != null) {
        globalSettingsManager.setShowCodeReviewIssueTab(settings.getShowCodeReviewTab());
      }
      // Falls back to the stored flag when the request leaves it out, so a request carrying only
      // status ids still honours a stored true.
      Boolean codeReviewNeedsResolvedStatus = ObjectUtils.firstNonNull(settings.getCodeReviewNeedsResolvedStatus(), globalSettingsManager.getCodeReviewRequiredResolvedStatus());
      // Clearing the status list in the request object has to happen before the ids are stored
      // below, so that the empty set is what gets saved.
      if (Boolean.TRUE.equals(codeReviewNeedsResolvedStatus)) {
        settings.setCodeReviewNeedsIssueStatusesIds(Collections.emptySet());
      }
      if (settings.getCodeReviewNeedsResolvedStatus() != null) {
        globalSettingsManager.setCodeReviewRequiredResolvedStatus(settings.getCodeReviewNeedsResolvedStatus());
      }
      if (settings.getCodeReviewNeedsIssueStatusesIds() != null) {
        // The ids are copied into a new HashSet before they are handed to the manager.
        globalSettingsManager.setCodeReviewRequiredIssueStatusesIds(new HashSet<>(settings.getCodeReviewNeedsIssueStatusesIds()));
      }
    }

    // The per-project tab lists are passed on as received, without a null check here.
    projectSettingsManager.setProjectsForBooleanField(ProjectSettingsField.SHOW_COMMITS_ISSUE_TAB, settings.getCommitsProjectsIds());
    projectSettingsManager.setProjectsForBooleanField(ProjectSettingsField.SHOW_ROLL_UP_ISSUE_TAB, settings.getRollupProjectsIds());
    if (jiraUtils.isCodeReviewFeatureEnabled()) {
      projectSettingsManager.setProjectsForBooleanField(ProjectSettingsField.SHOW_CODE_REVIEW_ISSUE_TAB, settings.getCodeReviewProjectsIds());
      // Runs only after the review project list and the review settings above have been written.
      reviewManager.closeRequestsIfRequired();
    }

    // Indexing-node settings are handled only on Data Center.
    if (jiraUtils.isDataCenter()) {
      configurationEventData.indexingNodesChanged |= checkAndSetValue(settings::getIndexingAllowAll, globalSettingsManager::getIndexingAllowAllNodes, globalSettingsManager::setIndexingAllowAllNodes);
      // Reads the value back after the set above, so a request that turns allow-all on skips the
      // dedicated list entirely.
      if (!Boolean.TRUE.equals(globalSettingsManager.getIndexingAllowAllNodes())) {
        if (settings.getIndexingDedicatedNodes() != null) {
          // The UI sends node numbers, and each one is turned back into its node id by scanning
          // allNodes for an entry with that value. Numbers with no entry become null and are
          // dropped. For example, with {nodeA=1, nodeB=2}, the input {2, 7} gives {nodeB}.
          final Set<String> newValue = settings.getIndexingDedicatedNodes().stream()
            .map(n -> allNodes.entrySet().stream()
              .filter(e -> e.getValue().equals(n))
              .map(Map.Entry::getKey)
              .findFirst()
              .orElse(null))
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
          // The already-built set is wrapped in a supplier so it can be compared with the stored
          // nodes by the shared helper.
          configurationEventData.indexingNodesChanged |= checkAndSetValue(() -> newValue, globalSettingsManager::getIndexingDedicatedNodes, globalSettingsManager::setIndexingDedicatedNodes);
        }
      }
    }

    // Runs once after every write, so the resetter receives all the collected flags together.
    globalSettingsResetter.reconfigurePluginComponents(true, configurationEventData);
  }

  // Stores the new value if one is given; returns whether it differs from the existing value.
  private <T> boolean checkAndSetValue(Supplier<T> newValue, Supplier<T> existingValue, Consumer<T> setter) {
    // A null new value stores nothing and reports no change. Otherwise the setter is called even
    // when the values are equal; only the return value differs. For example, stored 60 and sent 60
    // is stored again and gives false; sent 30 gives true; stored null and sent 30 gives true,
    // because equals(null) is false.
    if (newValue.get() != null) {
      boolean result = !newValue.get().equals(existingValue.get());
      setter.accept(newValue.get());
      return result;
    }
    return false;
  }

  /**
   * Collects every problem rather than stopping at the first. The HashSet drops identical messages
   * and keeps no fixed order. Explicit null checks skip fields the request leaves out, while the
   * manager's validator predicates receive the raw value, null included.
   */
  private Collection<String> validate(final GlobalSettings settings) {
    Collection<String> errors = new HashSet<>();
    // The permission cache age must be at least 1 when it is given.
    if (settings.getPermissionCacheMaxAge() != null && !NumberValidationUtil.isInRange(settings.getPermissionCacheMaxAge(), 1, Integer.MAX_VALUE)) {
      errors.add(i18nHelper.getText("git.error.range.value.param", "Max permission cache age", 1, Integer.MAX_VALUE));
    }
    if (!GlobalSettingsManager.MINUTES_VALIDATOR.test(settings.getReindexJobRunIntervalInMins())) {
      errors.add(i18nHelper.getText("git.error.range.value.param",  "Reindex interval", 1L, 76861433640456L));
    }
    if (settings.getReindexJobRunCron() != null && !validationUtil.isValidCronExpression(settings.getReindexJobRunCron())) {
      errors.add(i18nHelper.getText("git.error.cron.expression.value.param", "Reindex cron expression"));
    }
    if (!GlobalSettingsManager.INT_VALIDATOR.test(settings.getMaxOpenPackFilesCount())) {
      errors.add(i18nHelper.getText("git.error.range.value.param", "Max open pack files count", 1, Integer.MAX_VALUE));
    }
    if (!GlobalSettingsManager.MINUTES_VALIDATOR.test(settings.getGcAndRevisionValidationJobRunIntervalInMins())) {
      errors.add(i18nHelper.getText("git.error.range.value.param", "GC check and revision validation interval", 1L, 76861433640456L));
    }
    if (settings.getGcAndRevisionValidationJobRunCron() != null && !validationUtil.isValidCronExpression(settings.getGcAndRevisionValidationJobRunCron())) {
      errors.add(i18nHelper.getText("git.error.cron.expression.value.param", "GC check and revision validation"));
    }
    // Zero is accepted for both the loose-object and pack-file counts.
    if (settings.getGcJobMaxLooseObjectsCount() != null && !NumberValidationUtil.isInRange(settings.getGcJobMaxLooseObjectsCount(), 0, Integer.MAX_VALUE)) {
      errors.add(i18nHelper.getText("git.error.range.value.param", "Max loose objects count", 0, Integer.MAX_VALUE));
    }
    if (settings.getGcJobMaxPackFilesCount() != null && !NumberValidationUtil.isInRange(settings.getGcJobMaxPackFilesCount(), 0, Integer.MAX_VALUE)) {
      errors.add(i18nHelper.getText("git.error.range.value.param", "Max packed files count", 0, Integer.MAX_VALUE));
    }
    if (!GlobalSettingsManager.INT_VALIDATOR.test(settings.getDiffSizeThreshold())) {
      errors.add(i18nHelper.getText("git.error.range.value.param", "Max diff line count", 1, Integer.MAX_VALUE));
    }
    if (!GlobalSettingsManager.STRING_EMPTINESS_VALIDATOR.test(settings.getBranchNameTemplate())) {
      errors.add(i18nHelper.getText("git.globalsettings.integration.branch-name-template.error.required"));
    }
    // The separator may be left out, but it may not be sent as an empty string.
    if (settings.getBranchNameSpaceSeparator() != null && StringUtils.isEmpty(settings.getBranchNameSpaceSeparator())) {
      errors.add(i18nHelper.getText("git.globalsettings.integration.branch-name-templates-inner-separator.error.required"));
    }
    if (!GlobalSettingsManager.INT_VALIDATOR.test(settings.getBranchNameMaxLength())) {
      errors.add(i18nHelper.getText("git.error.range.value.param", "Max branch name length", 1, Integer.MAX_VALUE));
    }
    if (!GlobalSettingsManager.DIFF_ENCODING_VALIDATOR.test(settings.getDiffEncoding())) {
      errors.add(i18nHelper.getText("git.globalsettings.diff.encoding.invalid"));
    }
    if (!GlobalSettingsManager.INT_VALIDATOR.test(settings.getGitOperationsTimeoutInSeconds())) {
      errors.add(i18nHelper.getText("git.error.range.value.param", "Git operations timeout", 1, Integer.MAX_VALUE));
    }
    if (jiraUtils.isCodeReviewFeatureEnabled()) {
      // Both values fall back to the stored ones, so a partial request is checked against the
      // resulting combined state: when a resolved status is not required, at least one issue
      // status must remain.
      boolean codeReviewNeedsResolvedStatus = ObjectUtils.firstNonNull(settings.getCodeReviewNeedsResolvedStatus(), globalSettingsManager.getCodeReviewRequiredResolvedStatus());
      Collection<Integer> codeReviewNeedsIssueStatusesIds = ObjectUtils.firstNonNull(settings.getCodeReviewNeedsIssueStatusesIds(), globalSettingsManager.getCodeReviewRequiredIssueStatusesIds());
      if (Boolean.FALSE.equals(codeReviewNeedsResolvedStatus) && codeReviewNeedsIssueStatusesIds.isEmpty()) {
        errors.add(i18nHelper.getText("git.globalsettings.code.review.issue.statuses.error"));
      }
    }
    // Any process-binaries type other than 0 needs a non-blank file list; 0 or null needs none.
    if (settings.getProcessBinariesType() != null && settings.getProcessBinariesType() != 0 && StringUtils.isBlank(settings.getFilelistToProcess())) {
      errors.add(i18nHelper.getText("git.globalsettings.binaries.list.error"));
    }
    // Templates longer than 255 characters are rejected.
    if (settings.getBranchNameTemplate() != null && settings.getBranchNameTemplate().length() > 255) {
      errors.add(i18nHelper.getText("git.globalsettings.branchNameTemplate.error.length"));
    }
    // Length is checked first, and only a pattern of 255 characters or fewer is tested as a regex,
    // so an over-long pattern produces one error, not two.
    if (settings.getEmailRegexPattern() != null && settings.getEmailRegexPattern().length() > 255) {
      errors.add(i18nHelper.getText("git.globalsettings.emailRegexPattern.error.length"));
    } else if(settings.getEmailRegexPattern() != null && !validationUtil.isValidRegexp(settings.getEmailRegexPattern())) {
      errors.add(i18nHelper.getText("git.globalsettings.emailRegexPattern.error.wrong-regexp"));
    }
    // The upper bound is Long.MAX_VALUE divided by 86,400,000 ms per day, which is 106,751,991,167
    // days: the most days whose millisecond count still fits in a long.
    if (settings.getMaxAgeSmartCommitInDays() != null && !NumberValidationUtil.isInRange(settings.getMaxAgeSmartCommitInDays(), 0, Long.MAX_VALUE / (24*60*60*1000))) {
      errors.add(i18nHelper.getText("git.error.range.value.param", "Max commit age", 0, Long.MAX_VALUE / (24*60*60*1000)));
    }
    if (!GlobalSettingsManager.CACHE_SIZE_VALIDATOR.test(settings.getRevisionCacheSize())) {
      errors.add(i18nHelper.getText("git.error.range.value.param", "revisionCacheSize", 1, Integer.MAX_VALUE));
    }
    if (!GlobalSettingsManager.CACHE_SIZE_VALIDATOR.test(settings.getBranchCacheSize())) {
      errors.add(i18nHelper.getText("git.error.range.value.param", "branchCacheSize", 1, Integer.MAX_VALUE));
    }
    if (!GlobalSettingsManager.CACHE_SIZE_VALIDATOR.test(settings.getTagCacheSize())) {
      errors.add(i18nHelper.getText("git.error.range.value.param", "tagCacheSize", 1, Integer.MAX_VALUE));
    }
    // Commits per page must lie between 20 and 100 inclusive.
    if (settings.getMaxShowedGitCommitsPerPage() != null && !NumberValidationUtil.isInRange(settings.getMaxShowedGitCommitsPerPage(), 20, 100)) {
      errors.add(i18nHelper.getText("git.error.range.value.param", "maxShowedGitCommitsPerPage", 20, 100));
    }
    if (jiraUtils.isDataCenter()) {
      // Allow-all comes from the request or, failing that, the stored value; when it is false, a
      // non-empty dedicated list must be sent.
      boolean indexingAllowAll = (boolean) ObjectUtils.firstNonNull(settings.getIndexingAllowAll(), globalSettingsManager.getIndexingAllowAllNodes());
      if (!indexingAllowAll) {
        if (settings.getIndexingDedicatedNodes() == null || settings.getIndexingDedicatedNodes().isEmpty()) {
          errors.add(i18nHelper.getText("git.error.missing.required.param", "Dedicated indexing nodes"));
        }
      }
      if (settings.getIndexingDedicatedNodes() != null) {
        // Every node number sent must already be a value in allNodes, and in this class numbers
        // are handed out only while a GET builds the node list. The error message names the
        // unknown number.
        settings.getIndexingDedicatedNodes().forEach(n -> {
          if (allNodes.values().stream().noneMatch(a -> a.equals(n))) {
            errors.add(i18nHelper.getText("git.globalsettings.indexing.nodes.error", n));
          }
        });
      }
    }
    // An empty collection means the request passes and may be stored.
    return errors;
  }


  private static final Logger log = LoggerFactory.getLogger(GlobalSettingsResource.class);
}
