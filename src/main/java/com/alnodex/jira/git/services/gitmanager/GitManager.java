/*
 * Defines the contract for one configured repository entry: its identity and names, credentials
 * and GitHub App settings, root location, feature flags, activation state, indexing timestamps,
 * web links, external-integration settings and ref spec choices. GitManagerRegistryImpl builds
 * implementations from stored repository rows and calls checkMigrateFields and then
 * initActiveState on each one before storing it. Callers filter managers with predicates such as
 * BY_ACTIVE_AND_ENABLED. They sort managers by kind through accept(Visitor), so they never need
 * the concrete class.
 */
package com.alnodex.jira.git.services.gitmanager;

import com.alnodex.jira.git.services.async.ReindexLogEntry;
import com.alnodex.jira.git.services.gitmanager.visitors.Visitor;
import com.alnodex.jira.git.services.indexer.CachedRepositoryInfo;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.services.weblinks.WebLink;
import com.alnodex.jira.git.services.weblinks.linkrenderer.WebLinkRenderer;
import com.alnodex.jira.git.utils.B3StringUtils;
import com.alnodex.jira.git.utils.EncryptedString;

import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.ImmutablePair;

public interface GitManager  {
  /**
   * Keeps a manager only if it is active and isDisabled is not exactly TRUE, so a null disabled
   * flag counts as enabled; e.g. active with isDisabled() == null passes, active with TRUE fails.
   */
  Predicate<GitManager> BY_ACTIVE_AND_ENABLED = g -> g.isActive() && !Boolean.TRUE.equals(g.isDisabled());

  Integer getId();

  String getDisplayName();

  /**
   * Derived from getGroup and getDisplayName through B3StringUtils, so implementations only need
   * to supply those two values.
   */
  default String getFullDisplayName() {
    return B3StringUtils.getFullDisplayName(getGroup(), getDisplayName());
  }

  String getGroup();

  void setGroup(String group);

  String getOrigin();

  Long getGithubAppId();

  void setGithubAppId(Long appId);

  String getGithubAppSecret();

  void setGithubAppSecret(String secret);

  String getGithubAppPem();

  void setGithubAppPem(String pem);

  String getGithubAppName();

  void setGithubAppName(String name);

  String getGithubAppHtmlUrl();

  void setGithubAppHtmlUrl(String htmlUrl);

  Boolean getGithubAppSuspended();

  void setGithubAppSuspended(Boolean suspended);

  Integer getGithubAppInstallationId();

  void setGithubAppInstallationId(Integer installationId);

  String getGithubAppSlug();

  void setGithubAppSlug(String slug);

  String getGithubAppOrg();

  void setGithubAppOrg(String org);

  String getGithubAppClientId();

  void setGithubAppClientId(String clientId);

  String getGithubAppClientSecret();

  void setGithubAppClientSecret(String clientSecret);

  String getGithubAppWebhookSecret();

  void setGithubAppWebhookSecret(String webhookSecret);

  Integer getSshKeyId();

  String getUsername();

  EncryptedString getPassword();

  EncryptedString getPat();

  String getMainBranch();

  String getTagsFilter();

  void setPrHideFilter(String prHideFilter);

  String getPrHideFilter();

  Boolean isRequireUserPat();

  String getNonEmptyMainBranch();

  void setSshKeyId(@Nullable Integer sshKeyId);

  @Deprecated
  String getRoot();

  /**
   * absolute repository location
   */
  String getAbsoluteRoot();

  String getRealRoot();

  Boolean isAbsoluteRoot();

  /**
   * Sets a root string and a Boolean flag together as one pair, so both change in a single call.
   */
  void setRootPair(ImmutablePair<String, Boolean> rootPair);

  Boolean isRevisionIndexing();

  boolean isActive();

  void activate();

  /**
   * The message gives the reason for going inactive; the registry passes "onRegistryClose" on
   * close and a localized reset text when a manager is removed.
   */
  void deactivate(String message);

  /**
   * Called by the registry right after checkMigrateFields, when a manager is first created from
   * its row.
   */
  void initActiveState();

  void checkMigrateFields();

  @Nonnull
  String getInactiveMessage();

  Boolean getEnableFetches();

  Boolean isDisableSslVerification();

  void setDisableSslVerification(Boolean disableSslVerification);

  Boolean getSendCommitEmails();

  Integer getMaxMinsToCommitEmail();

  @Nonnull
  RepositoryStatus getRepositoryStatus();

  @Nonnull
  List<ReindexLogEntry> getRepositoryIndexingLog();

  Boolean isDisabled();

  void setDisabled(Boolean disabled);

  Boolean isHosted();

  void setHosted(Boolean isHosted);

  void setMainBranch(String mainBranch);

  Boolean isSmartCommitsEnabled();

  Boolean isGitViewerEnabled();

  Boolean isSourcesDiffViewEnabled();

  void setSourcesDiffViewEnabled(Boolean sourcesDiffViewEnabled);

  Boolean isGlobal();

  void update(GProperties properties);

  void updateGithubAppInstallation(Integer installationId);

  void reload(boolean isUpdateOptional);

  Date getInitDate();

  void setInitDate(Date initDate);

  CachedRepositoryInfo getCachedInfo();

  GProperties getEntity();

  Date getLastIndexedDate();

  void setLastIndexedDate(Date date);

  void resetLastIndexedCommitInfo();

  void resetBranchesInfo();

  long getLastMRIndexedDate();

  void setLastMRIndexedDate(long date);

  void resetLastMRIndexedInfo();

  void setGitViewerEnabled(Boolean enabled);

  void setGlobal(Boolean val);

  void setRequireUserPat(Boolean requireUserPat);

  String getRepositoryHostingUrl();

  String getRepositoryHostingUrl(String projectKey);

  void setSmartCommitsEnabled(Boolean smartCommitsEnabled);

  Boolean isCommitsValidationRequired();

  String getRepositoryKey();

  void setTrackedFolderId(Integer id);

  /**
   * A null value marks a top-level manager in the registry's filters and factory; a non-null value
   * is the id of a parent row that the registry must also load.
   */
  Integer getTrackedFolderId();

  void setFolderDepth(Integer depth);

  Integer getFolderDepth();

  WebLink getWebLink();

  void setWebLink(WebLink webLink);

  @Nonnull
  WebLinkRenderer getLinkRenderer();

  void setApiPath(String apiPath);

  String getApiPath();

  void setApiFilter(String apiFilter);

  String getApiFilter();

  void setTfsCollection(String tfsCollection);

  String getTfsCollection();

  void setAwsRegion(String awsRegion);

  String getAwsRegion();

  Boolean isTrustFolderStat();

  void setTrustFolderStat(Boolean val);

  Long getRepoUpdateId();

  void setRepoUpdateId(Long repoUpdateId);

  List<SingleGitManager> getRepositories();

  /**
   * Entry point for the registry's collector visitors; a GitPluginException thrown here is logged
   * by the registry, and the walk moves on to the next manager.
   */
  void accept(Visitor managerVisitor);

  IntegrationType getIntegrationType();

  void setIntegrationType(IntegrationType integrationType);

  void setExternalRepositoryProps(ExternalRepository externalRepository);

  IntegrationType isExternalRepoApiSupported();

  /**
   * Defaults to false for any implementation that does not override it.
   */
  default boolean isActiveWithoutIndex() {
    return false;
  }

  Boolean isRefSpecHeads();

  void setRefSpecHeads(Boolean refSpecHeads);

  Boolean isRefSpecTags();

  void setRefSpecTags(Boolean refSpecTags);

  Boolean isRefSpecNotes();

  void setRefSpecNotes(Boolean refSpecNotes);

  Boolean isRefSpecChanges();

  void setRefSpecChanges(Boolean refSpecChanges);

  String getRefSpecCustom();

  void setRefSpecCustom(String refSpecCustom);

  /**
   * Only managers whose state equals GProperties.State.INITIALIZED appear in the registry's
   * getGitManagerList and getTopManagersList.
   */
  GProperties.State getState();

  void setState(GProperties.State state);


  /**
   * Carries one error as a short message, a full message and a RepositoryStatus.Type
   * classification.
   */
  interface ErrorMessage {
    String getFullMessage();

    String getMessage();

    RepositoryStatus.Type getErrorType();
  }
}
