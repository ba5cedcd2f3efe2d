/*
 * Holds a snapshot of global settings as a flat bean that Jackson turns to and from JSON, with
 * three small nested value types for projects, issue statuses and nodes. The two-argument
 * constructor copies most values from a GlobalSettingsManager in one pass, and a caller-supplied
 * flag gates the three code-review values. The no-argument constructor and the setters serve
 * deserialization and callers that fill in the remaining fields afterwards, such as the project
 * and status lists. Nothing here validates or persists: each getter returns the field as stored,
 * and each setter replaces it.
 */
package com.alnodex.jira.git.rest.settings;

import com.atlassian.scheduler.config.Schedule;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;

import java.util.Collection;
import java.util.Collections;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * With default auto-detection Jackson maps this class through its public getters and setters, not
 * its private fields, so JSON property names follow the accessor names. For example,
 * getReverseSortCommitTab gives reverseSortCommitTab and getIsDataCenter gives isDataCenter,
 * whatever the field is called. Unknown properties in incoming JSON are skipped instead of failing
 * deserialization.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class GlobalSettings {

  /**
   * Neither constructor assigns this field, so it stays null until a setter call or incoming JSON
   * supplies it.
   */
  private Boolean codeCommentsHidden;
  /**
   * Like the status list below, this is never filled by the manager constructor; it stays null
   * unless setProjects or JSON supplies it.
   */
  private Collection<Project> projects;
  private Collection<IssueStatus> statuses;
  /**
   * Stays null unless the code-review flag passed to the manager constructor is true; see the
   * gated block there.
   */
  private Boolean showCodeReviewTab;
  /**
   * The Boolean wrapper fields are three-state: an instance built from JSON that omits a property
   * keeps null there, and callers must tell that apart from false.
   */
  private Boolean showCommitsTab;
  private Boolean showRollupTab;
  private Boolean touchIssueLastUpdatedDate;
  private Boolean sendCommitNotificationEmails;
  private Boolean codeReviewNeedsResolvedStatus;
  private Boolean enableGitActivityStream;
  private Boolean enableBranchCreation;
  private Boolean enablePullReqCreation;
  private String branchNameTemplate;
  private String branchNameSpaceSeparator;
  private Integer branchNameMaxLength;
  private String emailRegexPattern;
  private Boolean enableAutomationForJira;
  private Boolean enableJql;
  private Boolean showTags;
  private Boolean showCodeSourcePanel;
  private Boolean showMainBranch;
  private Boolean enabledCodeComments;
  /**
   * The interval, cron string and schedule type for the reindex job are carried side by side and
   * copied independently; this class does not check that the type agrees with whichever of the
   * other two is set.
   */
  private Long reindexJobRunIntervalInMins;
  private String reindexJobRunCron;
  private Schedule.Type reindexJobRunScheduleType;
  private Integer maxOpenPackFilesCount;
  /**
   * Same interval, cron and type triple as above, for the gc and revision validation job, with the
   * same independent copying.
   */
  private Long gcAndRevisionValidationJobRunIntervalInMins;
  private String gcAndRevisionValidationJobRunCron;
  private Schedule.Type gcAndRevisionValidationJobRunScheduleType;
  private Integer gcJobMaxLooseObjectsCount;
  private Integer gcJobMaxPackFilesCount;
  private Integer diffSizeThreshold;
  private String diffEncoding;
  private Integer processBinariesType;
  /**
   * Not copied from the manager; only setKeepOnlySpecifiedBinaries or JSON sets it.
   */
  private Boolean keepOnlySpecifiedBinaries;
  private String filelistToProcess;
  private Integer gitOperationsTimeoutInSeconds;
  /**
   * Named with an is prefix, but exposed as reverseSortCommitTab because Jackson follows the
   * getter and setter rather than this private field.
   */
  private Boolean isReverseSortCommitTab;
  private Integer maxAgeSmartCommitInDays;


  /**
   * These fields are private and have no getters, so field visibility ANY is what lets Jackson
   * read and write id, name and key. Jackson calls the empty constructor first and then fills
   * those fields.
   */
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class Project {
    private Long id;
    private String name;
    private String key;

    public Project() {
    }

    /**
     * Stores the arguments as given, nulls included; no check is made on the key or the name.
     */
    public Project(Long id, String name, String key) {
      this.id = id;
      this.name = name;
      this.key = key;
    }
  }

  /**
   * Uses the same field-based mapping as Project. The id here is a String, while
   * codeReviewNeedsIssueStatusesIds holds Integer ids, so comparing the two needs a conversion.
   */
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class IssueStatus {
    private String id;
    private String name;

    public IssueStatus() {
    }

    public IssueStatus(String id, String name) {
      this.id = id;
      this.name = name;
    }
  }

  /**
   * The fields are public, so Jackson would map them even without the field visibility setting.
   * Instances go into indexingNodes, whose Integer ids match the element type of
   * indexingDedicatedNodes.
   */
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class NodeInfo {
    public Integer id;
    public String name;

    public NodeInfo() {
    }

    public NodeInfo(Integer id, String name) {
      this.id = id;
      this.name = name;
    }
  }


  /**
   * Defaults to Collections.emptySet(), which is immutable: adding to the collection returned by
   * the getter throws UnsupportedOperationException, so replace it through the setter instead. The
   * manager constructor fills none of the three project id sets.
   */
  private Collection<Long> codeReviewProjectsIds = Collections.emptySet();

  private Collection<Long> commitsProjectsIds = Collections.emptySet();

  private Collection<Long> rollupProjectsIds = Collections.emptySet();

  /**
   * Unlike the project id sets, the manager constructor fills this one, but only when the
   * code-review flag is true. Otherwise it keeps the empty default, so a reader sees an empty
   * collection, not null.
   */
  private Collection<Integer> codeReviewNeedsIssueStatusesIds = Collections.emptySet();

  /**
   * Records the flag given to the manager constructor. It stays null when that constructor gets a
   * null manager or when the no-argument constructor is used.
   */
  private Boolean codeReviewFeatureEnable;

  /**
   * The three cache sizes are copied as the manager returns them; this class applies no minimum or
   * maximum.
   */
  private Integer revisionCacheSize;
  private Integer branchCacheSize;
  private Integer tagCacheSize;

  private Boolean enableRepoBrowser;
  private Boolean enableSourceCodeDiff;

  private Boolean requireUserPat;
  private Boolean secureMode;

  private Integer permissionCacheMaxAge;
  private Integer permissionCacheMaxSize;
  /**
   * No range is enforced here; the value passes through exactly as the manager or the JSON gives
   * it.
   */
  private Integer permissionCacheInvalidationPrcnt;

  private Boolean enabledAuditLog;
  /**
   * This class keeps the reference it receives from the manager or the setter and hands the same
   * reference out from the getter.
   */
  private AuditLogSettings auditLogSettings;

  private Boolean indexingMergeRequestsAPI;
  private Boolean indexingMergeRequestsCommits;

  private Integer maxShowedGitCommitsPerPage;

  /**
   * Not set by the manager constructor. Its JSON property name is isDataCenter, taken from
   * getIsDataCenter and setIsDataCenter.
   */
  private Boolean isDataCenter;

  private Boolean indexingAllowAll;
  /**
   * This list and indexingDedicatedNodes are set only through their setters or JSON, while
   * indexingAllowAll is copied from the manager.
   */
  private Collection<NodeInfo> indexingNodes;
  private Collection<Integer> indexingDedicatedNodes;

  /**
   * Jackson uses this constructor when building an instance from JSON. Every field keeps its
   * declared default: null for all but the four id collections, which start as empty sets.
   */
  public GlobalSettings() {}

  private Boolean enableGitKrakenApp;

  private Boolean enableGitLensApp;
  
  /**
   * Reads each setting through one getter call on the manager and assigns it to the matching
   * field; the only branch is the code-review flag. For example, with the flag false,
   * showCodeReviewTab and codeReviewNeedsResolvedStatus stay null, codeReviewNeedsIssueStatusesIds
   * stays empty, and codeReviewFeatureEnable becomes false.
   */
  public GlobalSettings(GlobalSettingsManager globalSettingsManager, boolean isCodeReviewFeatureEnabled) {
    // A null manager is allowed and yields the same object as the no-argument constructor,
    // including a null codeReviewFeatureEnable, because that assignment also sits inside this
    // check.
    if (globalSettingsManager != null) {
      showCommitsTab = globalSettingsManager.getShowCommitsIssueTab();
      showRollupTab = globalSettingsManager.getShowRollUpIssueTab();
      touchIssueLastUpdatedDate = globalSettingsManager.getTouchIssueLastUpdatedDate();
      sendCommitNotificationEmails = globalSettingsManager.getSendCommitNotificationEmails();
      // The manager getter has no InMins in its name; the value is stored with no unit conversion.
      reindexJobRunIntervalInMins = globalSettingsManager.getReindexJobRunInterval();
      reindexJobRunCron = globalSettingsManager.getReindexJobRunCron();
      reindexJobRunScheduleType = globalSettingsManager.getReindexJobRunScheduleType();
      maxOpenPackFilesCount = globalSettingsManager.getMaxOpenPackFilesCount();
      gcAndRevisionValidationJobRunIntervalInMins = globalSettingsManager.getGcAndRevisionValidationJobRunInterval();
      gcAndRevisionValidationJobRunCron = globalSettingsManager.getGcAndRevisionValidationJobRunCron();
      gcAndRevisionValidationJobRunScheduleType = globalSettingsManager.getGcAndRevisionValidationJobRunScheduleType();
      gcJobMaxLooseObjectsCount = globalSettingsManager.getGcJobMaxLooseObjectsCount();
      gcJobMaxPackFilesCount = globalSettingsManager.getGcJobMaxPackFilesCount();
      enableGitActivityStream = globalSettingsManager.getEnabledActivityStream();
      enableBranchCreation = globalSettingsManager.getEnabledBranchCreation();
      enablePullReqCreation = globalSettingsManager.getEnabledPullReqCreation();
      branchNameTemplate = globalSettingsManager.getBranchNameTemplate();
      branchNameSpaceSeparator = globalSettingsManager.getBranchNameSpaceSeparator();
      branchNameMaxLength = globalSettingsManager.getBranchNameMaxLength();
      emailRegexPattern = globalSettingsManager.getEmailRegexPattern();
      enableAutomationForJira = globalSettingsManager.getAutomationForJira();
      enableJql = globalSettingsManager.getEnabledJql();
      showTags = globalSettingsManager.getShowTags();
      showCodeSourcePanel = globalSettingsManager.getShowCodeSourcePanel();
      showMainBranch = globalSettingsManager.getShowMainBranch();
      enabledCodeComments = globalSettingsManager.getEnabledCodeComments();
      diffSizeThreshold = globalSettingsManager.getDiffSizeThreshold();
      diffEncoding = globalSettingsManager.getDiffEncoding();
      processBinariesType = globalSettingsManager.getProcessBinariesType();
      filelistToProcess = globalSettingsManager.getFilelistToProcess();
      // Stored without conversion into the field named for seconds.
      gitOperationsTimeoutInSeconds = globalSettingsManager.getGitOperationsTimeout();
      isReverseSortCommitTab = globalSettingsManager.getReverseSortCommitTab();

      // This flag gates only these three reads; every other setting, including
      // maxAgeSmartCommitInDays below, is copied whether or not the feature is enabled.
      if (isCodeReviewFeatureEnabled) {
        showCodeReviewTab = globalSettingsManager.getShowCodeReviewIssueTab();
        codeReviewNeedsResolvedStatus = globalSettingsManager.getCodeReviewRequiredResolvedStatus();
        // If the manager returns null here, the empty default is replaced by null.
        codeReviewNeedsIssueStatusesIds = globalSettingsManager.getCodeReviewRequiredIssueStatusesIds();
      }
      maxAgeSmartCommitInDays = globalSettingsManager.getMaxAgeSmartCommitInDays();
      // Recorded even when false, so a reader can tell a disabled feature apart from the nulls
      // left in the gated fields above.
      codeReviewFeatureEnable = isCodeReviewFeatureEnabled;

      revisionCacheSize = globalSettingsManager.getRevisionCacheSize();
      branchCacheSize = globalSettingsManager.getBranchCacheSize();
      tagCacheSize = globalSettingsManager.getTagCacheSize();

      enableRepoBrowser = globalSettingsManager.getEnabledRepoBrowser();
      enableSourceCodeDiff = globalSettingsManager.getEnabledSourceCodeDiff();

      requireUserPat = globalSettingsManager.getRequireUserPat();
      secureMode = globalSettingsManager.getSecureMode();

      permissionCacheMaxAge = globalSettingsManager.getPermissionCacheMaxAge();
      permissionCacheMaxSize = globalSettingsManager.getPermissionCacheMaxSize();
      permissionCacheInvalidationPrcnt = globalSettingsManager.getPermissionCacheInvalidationPercent();

      enabledAuditLog = globalSettingsManager.getEnabledAuditLog();
      auditLogSettings = globalSettingsManager.getAuditLogSettings();

      indexingMergeRequestsAPI = globalSettingsManager.getIndexingMergeRequestsAPI();
      indexingMergeRequestsCommits = globalSettingsManager.getIndexingMergeRequestsCommits();
      maxShowedGitCommitsPerPage = globalSettingsManager.getMaxShowedGitCommitsPerPage();
      // Copies only the allow-all flag; the node list and the dedicated node ids are not read from
      // the manager.
      indexingAllowAll = globalSettingsManager.getIndexingAllowAllNodes();

      enableGitKrakenApp = globalSettingsManager.getEnabledGitKrakenApp();
      enableGitLensApp = globalSettingsManager.getEnabledGitLensApp();
    }
  }

  /**
   * No constructor assigns this field, so the getter reports whatever the last setter call or JSON
   * supplied, or null.
   */
  public Boolean getCodeCommentsHidden() {
    return codeCommentsHidden;
  }

  public void setCodeCommentsHidden(Boolean codeCommentsHidden) {
    this.codeCommentsHidden = codeCommentsHidden;
  }

  /**
   * The JSON property name enabledCodeComments comes from this getter, not from the enable prefix
   * that most other switches use.
   */
  public Boolean getEnabledCodeComments() {
    return enabledCodeComments;
  }

  public void setEnabledCodeComments(Boolean enabledCodeComments) {
    this.enabledCodeComments = enabledCodeComments;
  }

  /**
   * Returns the stored collection itself, so the caller shares it with this object.
   */
  public Collection<Project> getProjects() {
    return projects;
  }

  public void setProjects(Collection<Project> projects) {
    this.projects = projects;
  }

  public Collection<IssueStatus> getStatuses() {
    return statuses;
  }

  public void setStatuses(Collection<IssueStatus> statuses) {
    this.statuses = statuses;
  }

  public Boolean getShowCodeReviewTab() {
    return showCodeReviewTab;
  }

  public void setShowCodeReviewTab(Boolean showCodeReviewTab) {
    this.showCodeReviewTab = showCodeReviewTab;
  }

  public Boolean getShowCommitsTab() {
    return showCommitsTab;
  }

  public void setShowCommitsTab(Boolean showCommitsTab) {
    this.showCommitsTab = showCommitsTab;
  }

  public Boolean getShowRollupTab() {
    return showRollupTab;
  }

  public void setShowRollupTab(Boolean showRollupTab) {
    this.showRollupTab = showRollupTab;
  }

  public Boolean getTouchIssueLastUpdatedDate() {
    return touchIssueLastUpdatedDate;
  }

  public void setTouchIssueLastUpdatedDate(Boolean touchIssueLastUpdatedDate) {
    this.touchIssueLastUpdatedDate = touchIssueLastUpdatedDate;
  }

  public Boolean getSendCommitNotificationEmails() {
    return sendCommitNotificationEmails;
  }

  public void setSendCommitNotificationEmails(Boolean sendCommitNotificationEmails) {
    this.sendCommitNotificationEmails = sendCommitNotificationEmails;
  }

  public Boolean getCodeReviewNeedsResolvedStatus() {
    return codeReviewNeedsResolvedStatus;
  }

  public void setCodeReviewNeedsResolvedStatus(Boolean codeReviewNeedsResolvedStatus) {
    this.codeReviewNeedsResolvedStatus = codeReviewNeedsResolvedStatus;
  }

  public Boolean getEnableGitActivityStream() {
    return enableGitActivityStream;
  }

  public void setEnableGitActivityStream(Boolean enableGitActivityStream) {
    this.enableGitActivityStream = enableGitActivityStream;
  }

  public Boolean getEnableBranchCreation() {
    return enableBranchCreation;
  }

  public void setEnableBranchCreation(Boolean enableBranchCreation) {
    this.enableBranchCreation = enableBranchCreation;
  }

  public Boolean getEnablePullReqCreation() {
    return enablePullReqCreation;
  }

  public void setEnablePullReqCreation(Boolean enablePullReqCreation) {
    this.enablePullReqCreation = enablePullReqCreation;
  }

  public String getBranchNameTemplate() {
    return branchNameTemplate;
  }

  public void setBranchNameTemplate(String branchNameTemplate) {
    this.branchNameTemplate = branchNameTemplate;
  }

  public String getBranchNameSpaceSeparator() {
    return branchNameSpaceSeparator;
  }

  public void setBranchNameSpaceSeparator(String branchNameSpaceSeparator) {
    this.branchNameSpaceSeparator = branchNameSpaceSeparator;
  }

  public Integer getBranchNameMaxLength() {
    return branchNameMaxLength;
  }

  public void setBranchNameMaxLength(Integer branchNameMaxLength) {
    this.branchNameMaxLength = branchNameMaxLength;
  }

  public String getEmailRegexPattern() {
    return emailRegexPattern;
  }

  public void setEmailRegexPattern(String emailRegexPattern) {
    this.emailRegexPattern = emailRegexPattern;
  }

  public Boolean getEnableAutomationForJira() {
    return enableAutomationForJira;
  }

  public void setEnableAutomationForJira(Boolean enableAutomationForJira) {
    this.enableAutomationForJira = enableAutomationForJira;
  }

  public Boolean getEnableJql() {
    return enableJql;
  }

  public void setEnableJql(Boolean enableJql) {
    this.enableJql = enableJql;
  }

  public Boolean getShowTags() {
    return showTags;
  }

  public void setShowTags(Boolean showTags) {
    this.showTags = showTags;
  }

  public Boolean getShowCodeSourcePanel() {
    return showCodeSourcePanel;
  }

  public void setShowCodeSourcePanel(Boolean showCodeSourcePanel) {
    this.showCodeSourcePanel = showCodeSourcePanel;
  }

  public Boolean getShowMainBranch() {
    return showMainBranch;
  }

  public void setShowMainBranch(Boolean showMainBranch) {
    this.showMainBranch = showMainBranch;
  }

  public Long getReindexJobRunIntervalInMins() {
    return reindexJobRunIntervalInMins;
  }

  public void setReindexJobRunIntervalInMins(Long reindexJobRunIntervalInMins) {
    this.reindexJobRunIntervalInMins = reindexJobRunIntervalInMins;
  }

  public String getReindexJobRunCron() {
    return reindexJobRunCron;
  }

  public void setReindexJobRunCron(String reindexJobRunCron) {
    this.reindexJobRunCron = reindexJobRunCron;
  }

  /**
   * Returns the scheduler enum value unchanged; Jackson writes it by its constant name.
   */
  public Schedule.Type getReindexJobRunScheduleType() {
    return reindexJobRunScheduleType;
  }

  public void setReindexJobRunScheduleType(Schedule.Type reindexJobRunScheduleType) {
    this.reindexJobRunScheduleType = reindexJobRunScheduleType;
  }

  public Integer getMaxOpenPackFilesCount() {
    return maxOpenPackFilesCount;
  }

  public void setMaxOpenPackFilesCount(Integer maxOpenPackFilesCount) {
    this.maxOpenPackFilesCount = maxOpenPackFilesCount;
  }

  public Long getGcAndRevisionValidationJobRunIntervalInMins() {
    return gcAndRevisionValidationJobRunIntervalInMins;
  }

  public void setGcAndRevisionValidationJobRunIntervalInMins(Long gcAndRevisionValidationJobRunIntervalInMins) {
    this.gcAndRevisionValidationJobRunIntervalInMins = gcAndRevisionValidationJobRunIntervalInMins;
  }

  public String getGcAndRevisionValidationJobRunCron() {
    return gcAndRevisionValidationJobRunCron;
  }

  public void setGcAndRevisionValidationJobRunCron(String gcAndRevisionValidationJobRunCron) {
    this.gcAndRevisionValidationJobRunCron = gcAndRevisionValidationJobRunCron;
  }

  public Schedule.Type getGcAndRevisionValidationJobRunScheduleType() {
    return gcAndRevisionValidationJobRunScheduleType;
  }

  public void setGcAndRevisionValidationJobRunScheduleType(Schedule.Type gcAndRevisionValidationJobRunScheduleType) {
    this.gcAndRevisionValidationJobRunScheduleType = gcAndRevisionValidationJobRunScheduleType;
  }

  public Integer getGcJobMaxLooseObjectsCount() {
    return gcJobMaxLooseObjectsCount;
  }

  public void setGcJobMaxLooseObjectsCount(Integer gcJobMaxLooseObjectsCount) {
    this.gcJobMaxLooseObjectsCount = gcJobMaxLooseObjectsCount;
  }

  public Integer getGcJobMaxPackFilesCount() {
    return gcJobMaxPackFilesCount;
  }

  public void setGcJobMaxPackFilesCount(Integer gcJobMaxPackFilesCount) {
    this.gcJobMaxPackFilesCount = gcJobMaxPackFilesCount;
  }

  public Integer getDiffSizeThreshold() {
    return diffSizeThreshold;
  }

  public void setDiffSizeThreshold(Integer diffSizeThreshold) {
    this.diffSizeThreshold = diffSizeThreshold;
  }

  public String getDiffEncoding() {
    return diffEncoding;
  }

  public void setDiffEncoding(String diffEncoding) {
    this.diffEncoding = diffEncoding;
  }

  public Integer getProcessBinariesType() {
    return processBinariesType;
  }

  public void setProcessBinariesType(Integer processBinariesType) {
    this.processBinariesType = processBinariesType;
  }

  public Boolean getKeepOnlySpecifiedBinaries() {
    return keepOnlySpecifiedBinaries;
  }

  public void setKeepOnlySpecifiedBinaries(Boolean keepOnlySpecifiedBinaries) {
    this.keepOnlySpecifiedBinaries = keepOnlySpecifiedBinaries;
  }

  public String getFilelistToProcess() {
    return filelistToProcess;
  }

  public void setFilelistToProcess(String filelistToProcess) {
    this.filelistToProcess = filelistToProcess;
  }

  public Integer getGitOperationsTimeoutInSeconds() {
    return gitOperationsTimeoutInSeconds;
  }

  public void setGitOperationsTimeoutInSeconds(Integer gitOperationsTimeoutInSeconds) {
    this.gitOperationsTimeoutInSeconds = gitOperationsTimeoutInSeconds;
  }

  /**
   * Exposes the is-prefixed field under the property name reverseSortCommitTab.
   */
  public Boolean getReverseSortCommitTab() {
    return isReverseSortCommitTab;
  }

  public void setReverseSortCommitTab(Boolean reverseSortCommitTab) {
    isReverseSortCommitTab = reverseSortCommitTab;
  }

  public Integer getMaxAgeSmartCommitInDays() {
    return maxAgeSmartCommitInDays;
  }

  public void setMaxAgeSmartCommitInDays(Integer maxAgeSmartCommitInDays) {
    this.maxAgeSmartCommitInDays = maxAgeSmartCommitInDays;
  }

  /**
   * Returns the immutable empty default when no ids were set, so callers must not add to the
   * result.
   */
  public Collection<Integer> getCodeReviewNeedsIssueStatusesIds() {
    return codeReviewNeedsIssueStatusesIds;
  }

  public void setCodeReviewNeedsIssueStatusesIds(Collection<Integer> codeReviewNeedsIssueStatusesIds) {
    this.codeReviewNeedsIssueStatusesIds = codeReviewNeedsIssueStatusesIds;
  }

  public Collection<Long> getCodeReviewProjectsIds() {
    return codeReviewProjectsIds;
  }

  public void setCodeReviewProjectsIds(Collection<Long> codeReviewProjectsIds) {
    this.codeReviewProjectsIds = codeReviewProjectsIds;
  }

  public Collection<Long> getCommitsProjectsIds() {
    return commitsProjectsIds;
  }

  public void setCommitsProjectsIds(Collection<Long> commitsProjectsIds) {
    this.commitsProjectsIds = commitsProjectsIds;
  }

  public Collection<Long> getRollupProjectsIds() {
    return rollupProjectsIds;
  }

  public void setRollupProjectsIds(Collection<Long> rollupProjectsIds) {
    this.rollupProjectsIds = rollupProjectsIds;
  }

  public Boolean getCodeReviewFeatureEnable() {
    return codeReviewFeatureEnable;
  }

  public void setCodeReviewFeatureEnable(Boolean codeReviewFeatureEnable) {
    this.codeReviewFeatureEnable = codeReviewFeatureEnable;
  }

  public Integer getPermissionCacheMaxSize() {
    return permissionCacheMaxSize;
  }

  public void setPermissionCacheMaxSize(Integer permissionCacheMaxSize) {
    this.permissionCacheMaxSize = permissionCacheMaxSize;
  }

  public Integer getPermissionCacheInvalidationPrcnt() {
    return permissionCacheInvalidationPrcnt;
  }

  public void setPermissionCacheInvalidationPrcnt(Integer permissionCacheInvalidationPrcnt) {
    this.permissionCacheInvalidationPrcnt = permissionCacheInvalidationPrcnt;
  }

  public Integer getRevisionCacheSize() {
    return revisionCacheSize;
  }

  public void setRevisionCacheSize(Integer revisionCacheSize) {
    this.revisionCacheSize = revisionCacheSize;
  }

  public Integer getBranchCacheSize() {
    return branchCacheSize;
  }

  public void setBranchCacheSize(Integer branchCacheSize) {
    this.branchCacheSize = branchCacheSize;
  }

  public Integer getTagCacheSize() {
    return tagCacheSize;
  }

  public void setTagCacheSize(Integer tagCacheSize) {
    this.tagCacheSize = tagCacheSize;
  }

  public Boolean getEnableRepoBrowser() {
    return enableRepoBrowser;
  }

  public void setEnableRepoBrowser(Boolean enableRepoBrowser) {
    this.enableRepoBrowser = enableRepoBrowser;
  }

  public Boolean getEnableSourceCodeDiff() {
    return enableSourceCodeDiff;
  }

  public void setEnableSourceCodeDiff(Boolean enableSourceCodeDiff) {
    this.enableSourceCodeDiff = enableSourceCodeDiff;
  }

  public Boolean getRequireUserPat() {
    return requireUserPat;
  }

  public void setRequireUserPat(Boolean requireUserPat) {
    this.requireUserPat = requireUserPat;
  }

  public Boolean getSecureMode() {
    return secureMode;
  }

  public void setSecureMode(Boolean secureMode) {
    this.secureMode = secureMode;
  }

  public Integer getPermissionCacheMaxAge() {
    return permissionCacheMaxAge;
  }

  /**
   * The parameter name differs from the field and the property name permissionCacheMaxAge; only
   * the accessor name matters for JSON.
   */
  public void setPermissionCacheMaxAge(Integer permissionCacheMaxAgeInHours) {
    this.permissionCacheMaxAge = permissionCacheMaxAgeInHours;
  }

  public Boolean getEnabledAuditLog() {
    return enabledAuditLog;
  }

  public void setEnabledAuditLog(Boolean enabledAuditLog) {
    this.enabledAuditLog = enabledAuditLog;
  }

  public AuditLogSettings getAuditLogSettings() {
    return auditLogSettings;
  }

  public void setAuditLogSettings(AuditLogSettings auditLogSettings) {
    this.auditLogSettings = auditLogSettings;
  }

  public Boolean getIndexingMergeRequestsAPI() {
    return indexingMergeRequestsAPI;
  }

  public void setIndexingMergeRequestsAPI(Boolean indexingMergeRequestsAPI) {
    this.indexingMergeRequestsAPI = indexingMergeRequestsAPI;
  }

  public Boolean getIndexingMergeRequestsCommits() {
    return indexingMergeRequestsCommits;
  }

  public void setIndexingMergeRequestsCommits(Boolean indexingMergeRequestsCommits) {
    this.indexingMergeRequestsCommits = indexingMergeRequestsCommits;
  }

  public Integer getMaxShowedGitCommitsPerPage() {
    return maxShowedGitCommitsPerPage;
  }

  public void setMaxShowedGitCommitsPerPage(Integer maxShowedGitCommitsPerPage) {
    this.maxShowedGitCommitsPerPage = maxShowedGitCommitsPerPage;
  }

  /**
   * With the get prefix on a name that already starts with is, the JSON property is isDataCenter,
   * not dataCenter.
   */
  public Boolean getIsDataCenter() {
    return isDataCenter;
  }

  public void setIsDataCenter(Boolean dataCenter) {
    isDataCenter = dataCenter;
  }

  public Boolean getIndexingAllowAll() {
    return indexingAllowAll;
  }

  public void setIndexingAllowAll(Boolean indexingAllowAll) {
    this.indexingAllowAll = indexingAllowAll;
  }

  /**
   * Returns null unless setIndexingNodes was called or JSON supplied the list, since neither
   * constructor assigns it.
   */
  public Collection<NodeInfo> getIndexingNodes() {
    return indexingNodes;
  }

  public void setIndexingNodes(Collection<NodeInfo> indexingNodes) {
    this.indexingNodes = indexingNodes;
  }

  public Collection<Integer> getIndexingDedicatedNodes() {
    return indexingDedicatedNodes;
  }

  public void setIndexingDedicatedNodes(Collection<Integer> indexingDedicatedNodes) {
    this.indexingDedicatedNodes = indexingDedicatedNodes;
  }

  public Boolean getEnableGitKrakenApp() {
    return enableGitKrakenApp;
  }
  
  public void setEnableGitKrakenApp(Boolean enableGitKrakenApp) {
    this.enableGitKrakenApp = enableGitKrakenApp;
  }

  public Boolean getEnableGitLensApp() {
    return enableGitLensApp;
  }
  
  /**
   * Like the other switches, this setter and its getter pass the wrapper value through unchanged,
   * null included.
   */
  public void setEnableGitLensApp(Boolean enableGitLensApp) {
    this.enableGitLensApp = enableGitLensApp;
  }
}
