/*
 * Backs the form for adding a git repository: the action framework fills the fields through
 * setters, doValidation checks them, and doExecute creates the repository record and then starts a
 * background thread that clones it. The same instance also implements GProperties, so it is handed
 * to the repository manager and to the clone runnable as the property source for the new
 * repository. Field defaults come from GitPropertyKey and from global settings read in the
 * constructor. A non-null detectorigin changes the flow: validation is skipped, and execution only
 * looks up an origin for the entered root before showing the form again.
 */
package com.alnodex.jira.git.action.repository;

import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.streams.api.common.Pair;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.alnodex.jira.git.action.GitActionSupport;
import com.alnodex.jira.git.action.NumberValidationUtil;
import com.alnodex.jira.git.ao.dao.SshKeyView;
import com.alnodex.jira.git.exceptions.GitPluginException;
import com.alnodex.jira.git.rest.wizard.CloneParams;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.services.props.GitPropertyKey;
import com.alnodex.jira.git.services.ssh.KeyManager;
import com.alnodex.jira.git.services.weblinks.WebLinkTemplate;
import com.alnodex.jira.git.services.weblinks.WebLinkTemplateManager;
import com.alnodex.jira.git.services.wizard.RepositoryCloneRunnable;
import com.alnodex.jira.git.services.wizard.WizardConnectionValidator;
import com.alnodex.jira.git.utils.EncryptedString;
import com.alnodex.jira.git.utils.JiraUtils;
import com.alnodex.jira.git.utils.ValidationUtil;
import com.alnodex.jira.git.utils.json.GsonHolder;

import java.io.File;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Add new git repository action.
 *
 */

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class AddGitRepositoryAction extends GitActionSupport implements GProperties {

    public static final Pattern AWS_ORIGIN_PATTERN = Pattern.compile("(https|http)://git-codecommit.*");

    /* Git Repository Properties */
    private String root;
    // Repository path as typed, trimmed by its setter; it is combined with absoluteRoot by
    // jiraUtils.getAbsoluteRepositoryRoot and checked by validationUtil.validateRealRoot.
    private String realRoot;
    // Passed together with realRoot to both validation and absolute-root resolution; it stays null
    // until the form sets it.
    private Boolean absoluteRoot;
    private String origin;
    private Long githubAppId;
    private String githubAppPem;
    private Boolean githubAppSuspended;
    private String githubAppName;
    private String githubAppHtmlUrl;
    private Integer githubAppInstallationId;
    private String githubAppInstallAppUrl;
    private String githubAppInstallationUrl;
    private String githubAppSlug;
    private String githubAppOrg;
    private String githubAppClientId;
    private String githubAppClientSecret;
    private String githubAppWebhookSecret;

    // Forwarded unchanged into the CloneParams built in CREATE_REPOSITORY.
    private Integer sshKeyId;
    private String group;
    private String displayName;
    private String repositoryKey;
    // These flags start from the GitPropertyKey defaults, so a form submitted without them
    // produces the same values as the stored property defaults.
    private Boolean revisionIndexing = GitPropertyKey.GIT_REVISION_INDEXING_KEY.getDefaultBooleanValue();
    private Boolean enableFetches = GitPropertyKey.GIT_ENABLE_FETCHES.getDefaultBooleanValue();
    private Boolean sendCommitEmails = GitPropertyKey.GIT_SEND_COMMIT_EMAILS.getDefaultBooleanValue();
    private Integer maxMinsToCommitEmail = GitPropertyKey.GIT_MAX_MINS_TO_COMMIT_EMAIL.getDefaultIntValue();
    private Boolean disabled = GitPropertyKey.GIT_REPOSITORY_DISABLED.getDefaultBooleanValue();
    private Boolean hosted = GitPropertyKey.GIT_REPOSITORY_HOSTED.getDefaultBooleanValue();
    private Boolean enableSmartCommits = GitPropertyKey.GIT_REPOSITORY_SMARTCOMMITS_ENABLED.getDefaultBooleanValue();
    private Boolean disableSslVerification = GitPropertyKey.GIT_DISABLE_SSL_VERIFICATION.getDefaultBooleanValue();
    private String webLinkType; // Web link preset id
    private String viewFormat;
    private String changesetFormat;
    private String fileAddedFormat;
    private String fileModifiedFormat;
    private String fileDeletedFormat;
    private String mergeRequestFormat;
    private String branchLinkFormat;
    // Any non-null value switches the action into origin-detection mode through
    // isDetectionRequired.
    private String detectorigin;

    private String username;
    // Starts as EncryptedString.NULL rather than null, which matches the @Nonnull contract of
    // setEncryptedPassword and lets the clone step pass it on directly.
    private EncryptedString password = EncryptedString.NULL;
    private EncryptedString pat = EncryptedString.NULL;
    private String mainBranch;
    private String tagsFilter;
    private String prHideFilter;
    private Boolean requireUserPat;
    private String apiPath;
    private String apiFilter;
    private Integer folderDepth;
    private String tfsCollection;
    private String awsRegion;
    // Unlike most flags here, this one is not taken from GitPropertyKey; it starts as TRUE.
    private Boolean showAllTags = Boolean.TRUE;
    private Boolean isGitViewerEnabled;
    private Boolean isGlobal = true;
    private Boolean isSourcesDiffViewEnabled;
    private Date initDate; // written only through forceSetInitDate
    private Boolean commitsValidationRequired = GitPropertyKey.GIT_COMMITS_VALIDATION_REQUIRED.getDefaultBooleanValue();

    /* Auxiliary fields */
    protected final WebLinkTemplateManager webLinkTemplateManager;
    // Lazily filled by getWebLinkTemplates on first use and then reused for the rest of this
    // action instance.
    private List<WebLinkTemplate> webLinkTemplates;
    private final ProjectManager projectManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final KeyManager keyManager;
    private List<Project> projects;
    // Starts as an immutable empty set; both setters replace it with a new HashSet instead of
    // changing it in place. It is passed to createSingleRepository.
    private Set<Long> mappedProjectsIds = Collections.emptySet();
    private final ValidationUtil validationUtil;
    private final JiraUtils jiraUtils;
    private final ExternalServiceFactory externalServiceFactory;
    // When not TRUE, validateRepositoryParameters skips every connection check. The value is also
    // copied into the form JSON.
    private Boolean showConnectionSettings = true;
    private Boolean showFeatureSettings = true;
    // Assigned in the constructor, where its default depends on whether the instance runs as Data
    // Center.
    private Boolean trustFolderStat;

    // Ref-spec flags start from their GitPropertyKey defaults; refSpecCustom has no default and is
    // checked by validateRefSpecCustom.
    private Boolean refSpecHeads = GitPropertyKey.GIT_REF_SPEC_HEADS.getDefaultBooleanValue();
    private Boolean refSpecTags = GitPropertyKey.GIT_REF_SPEC_TAGS.getDefaultBooleanValue();
    private Boolean refSpecNotes = GitPropertyKey.GIT_REF_SPEC_NOTES.getDefaultBooleanValue();
    private Boolean refSpecChanges = GitPropertyKey.GIT_REF_SPEC_CHANGES.getDefaultBooleanValue();
    private String refSpecCustom;


    // Upper bound for the display name length, used both in the range check and in the error
    // message text.
    public static final int MAX_DISPLAY_NAME_LENGTH = 255;

    // Receives its collaborators by injection, registers the bundled configuration web resource,
    // and seeds several fields from global settings so a new repository starts with the site-wide
    // choices until the form overrides them.
    public AddGitRepositoryAction(PluginLicenseManager licenseManager,
                                  MultipleGitRepositoryManager multipleGitRepositoryManager,
                                  JiraWebResourceManager webResourceManager,
                                  GitPluginPermissionManager gitPluginPermissionManager,
                                  GitRepositoryPermissionManager gitRepositoryPermissionManager,
                                  WebLinkTemplateManager webLinkTemplateManager, ProjectManager projectManager,
                                  BuildProperties buildProperties,
                                  GlobalSettingsManager globalSettingsManager,
                                  KeyManager keyManager, PluginAccessor pluginAccessor,
                                  ValidationUtil validationUtil, JiraUtils jiraUtils,
                                  ExternalServiceFactory externalServiceFactory) {
        super(licenseManager, multipleGitRepositoryManager, gitPluginPermissionManager,
                gitRepositoryPermissionManager, buildProperties, pluginAccessor);
        this.webLinkTemplateManager = webLinkTemplateManager;
        this.projectManager = projectManager;
        this.globalSettingsManager = globalSettingsManager;
        this.keyManager = keyManager;
        this.validationUtil = validationUtil;
        this.jiraUtils = jiraUtils;
        this.externalServiceFactory = externalServiceFactory;
        // Asks for the out-bundled-configuration resource so the page that renders this action
        // includes it.
        webResourceManager.requireResource(buildProperties.getPluginResourceKey("out-bundled-configuration"));
        // The default for trusting folder stats differs between Data Center and other deployments,
        // so it is read here rather than in the field initializer.
        this.trustFolderStat = GitPropertyKey.GIT_TRUST_FOLDER_STAT.getDefaultBooleanValue(jiraUtils.isDataCenter());
        // These three values come from GlobalSettingsManager at construction time; later changes
        // to the form fields do not affect the global settings.
        this.isGitViewerEnabled = isGlobalGitViewerEnabled();
        this.isSourcesDiffViewEnabled = isGlobalSourceCodeDiffEnabled();
        this.requireUserPat = isGlobalRequireUserPat();
    }

    @Override
    public void doValidation() {
        // The parent checks run first, in both normal and detection mode; only the repository
        // checks below are skipped during detection.
        super.doValidation();
        // run validation only if we not detecting any source
        // otherwise we need to reload form without any validation errors (substitution from fetched root will not work otherwise)
        if (isDetectionRequired()) {
            return;
        }
        validateRepositoryParameters();
    }

    // Only a null check is made, so any submitted detectorigin parameter, whatever its content,
    // triggers detection.
    protected boolean isDetectionRequired() {
        return detectorigin != null;
    }

    @Override
    public String getRoot() {
        return root;
    }

    @Override
    public void setRoot(final String root) {
        this.root = root != null ? root.trim() : null; // strip surrounding whitespace
    }

    @Override
    public String getRealRoot() {
        return realRoot;
    }

    @Override
    public void setRealRoot(final String realRoot) {
        this.realRoot = realRoot != null ? realRoot.trim() : null; // strip surrounding whitespace
    }

    @Override
    public Boolean isAbsoluteRoot() {
        return absoluteRoot;
    }

    @Override
    public void setAbsoluteRoot(final Boolean absoluteRoot) {
        this.absoluteRoot = absoluteRoot;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    @Override
    public Boolean getRevisionIndexing() {
        return revisionIndexing;
    }

    @Override
    public void setRevisionIndexing(final Boolean revisionIndexing) {
        this.revisionIndexing = revisionIndexing;
    }

    @Override
    @Deprecated
    public Integer getRevisionCacheSize() {
        // Deprecated property: the getter always returns null and the setter below discards its
        // argument.
        return null;
    }

    @Override
    @Deprecated
    public void setRevisionCacheSize(Integer revisionCacheSize) {
    }

    @Override
    public String getWebLinkType() {
        return webLinkType;
    }

    @Override
    public void setWebLinkType(String webLinkType) {
        this.webLinkType = webLinkType;
    }

    @Override
    public String getChangesetFormat() {
        return changesetFormat;
    }

    // Returns exactly what getChangesetFormat returns; the other *FormatHtml getters in this class
    // follow the same pattern, with no escaping or conversion.
    public String getChangesetFormatHtml() {
        return getChangesetFormat();
    }

    @Override
    public void setChangesetFormat(String changesetFormat) {
        this.changesetFormat = changesetFormat;
    }

    @Override
    public String getFileAddedFormat() {
        return fileAddedFormat;
    }

    public String getFileAddedFormatHtml() {
        return getFileAddedFormat();
    }

    @Override
    public void setFileAddedFormat(String fileAddedFormat) {
        this.fileAddedFormat = fileAddedFormat;
    }

    @Override
    public String getViewFormat() {
        return viewFormat;
    }

    public String getViewFormatHtml() {
        return getViewFormat();
    }

    @Override
    public void setViewFormat(String viewFormat) {
        this.viewFormat = viewFormat;
    }

    @Override
    public String getFileModifiedFormat() {
        return fileModifiedFormat;
    }

    public String getFileModifiedFormatHtml() {
        return getFileModifiedFormat();
    }

    @Override
    public void setFileModifiedFormat(String fileModifiedFormat) {
        this.fileModifiedFormat = fileModifiedFormat;
    }

    @Override
    public String getFileDeletedFormat() {
        return fileDeletedFormat;
    }

    public String getFileDeletedFormatHtml() {
        return getFileDeletedFormat();
    }

    @Override
    public void setFileDeletedFormat(String fileDeletedFormat) {
        this.fileDeletedFormat = fileDeletedFormat;
    }

    @Override
    public String getMergeRequestFormat() {
        return mergeRequestFormat;
    }

    @Override
    public void setMergeRequestFormat(String mergeRequestFormat) {
        this.mergeRequestFormat = mergeRequestFormat;
    }

    @Override
    public String getBranchLinkFormat() {
        return branchLinkFormat;
    }

    @Override
    public void setBranchLinkFormat(String branchLinkFormat) {
        this.branchLinkFormat = branchLinkFormat;
    }

    @Override
    @RequiresXsrfCheck
    public String doExecute() {
        // The permission check comes before anything else, so a user without permission never
        // reaches repository creation and gets the permissionviolation result.
        if (!hasPermissions()) {
            return "permissionviolation";
        }
        // All creation work goes through executeRepositoryAction, which adds detection handling
        // and error recovery around CREATE_REPOSITORY.
        return executeRepositoryAction(CREATE_REPOSITORY);
    }

    // Runs either origin detection or the given action. Any exception from action.execute is
    // turned into a form error message, and then action.onError decides the result and undoes any
    // partial work. Detection never calls action.execute, so nothing is created in that mode.
    final String executeRepositoryAction(final Action action) {
        try {
            if (isDetectionRequired()) {
                // validateRealRoot returns null when the root is acceptable and an error text
                // otherwise, so the origin is looked up only for a valid root.
                if (null == validationUtil.validateRealRoot(realRoot, absoluteRoot, null, enableFetches, getIntegrationType())) {
                    // pre-fill origin edit field
                    final String root = jiraUtils.getAbsoluteRepositoryRoot(realRoot, absoluteRoot);
                    // If no absolute root can be resolved, the origin the user already typed is
                    // kept as it is.
                    origin = (root == null) ? origin : getMultipleRepoManager().getOriginByRoot(root);
                }
                // INPUT is returned whether or not an origin was found, so the form is shown again
                // with the detected origin filled in.
                return INPUT;
            }
            return action.execute();
        } catch (GitPluginException exception) {
            // Plugin exceptions carry an advice text, which is appended after a single space to
            // the message.
            addErrorMessage(exception.getMessage() + ' ' + exception.getAdvice());
            return action.onError();
        } catch (UndeclaredThrowableException ex) {
            // Reports the message of the wrapped exception instead of the wrapper, because
            // UndeclaredThrowableException is what Java proxies throw around undeclared checked
            // exceptions.
            addErrorMessage(ex.getUndeclaredThrowable().getMessage());
            return action.onError();
        } catch (Throwable exception) {
            // Every other Throwable, including errors, also ends in onError, so a failed creation
            // always gets a chance to remove its record.
            addErrorMessage(exception.getMessage());
            return action.onError();
        }
    }

    // Reads the site-wide commit email setting each time it is called; nothing is cached.
    public boolean getGlobalSendCommitEmails() {
        return globalSettingsManager.getSendCommitNotificationEmails();
    }

    /**
     * Some validations implemented in the parent method.
     * Validate all necessary parameters.
     */
    public void validateRepositoryParameters() {
        // Connection-related checks run only when showConnectionSettings is exactly TRUE; null is
        // treated like false.
        if (Boolean.TRUE.equals(getShowConnectionSettings())) {
            // Records whether any earlier check failed; the external connection test at the end
            // runs only while this is still false.
            boolean hasErrors = false;

            // A blank name, including one made only of spaces, gives the required-name error.
            // Otherwise the length must lie in 1..255, so a 300-character name gets the max-length
            // error.
            if (StringUtils.isBlank(getDisplayName())) {
                addError("displayName", getText("git.errors.you.must.specify.a.name.for.the.repository"));
                hasErrors = true;
            } else if (getDisplayName() != null && !NumberValidationUtil.isInRange(getDisplayName().length(), 1, MAX_DISPLAY_NAME_LENGTH)) {
                addError("displayName", getText("git.errors.validation.the-field.string.max-length",
                    "Display Name", String.valueOf(MAX_DISPLAY_NAME_LENGTH)));
            }
            // TODO move out if-s to validation utils. Simplify them if required
            final IntegrationType integrationType = getIntegrationType();
            // A null integration type counts as not external, and in this class getIntegrationType
            // returns null.
            final boolean isExternal = integrationType != null && integrationType.isExternal();
            // The origin is required only when fetches are exactly TRUE and the repository is not
            // external; with enableFetches null or FALSE a blank origin is accepted.
            if (StringUtils.isBlank(getOrigin()) && Boolean.TRUE.equals(enableFetches) && !isExternal) {
                addError("origin", getText("git.errors.you.must.specify.the.origin.of.the.repository"));
                hasErrors = true;
            }
            // The same root check is used by detection in executeRepositoryAction; here a non-null
            // result is shown on the realRoot field.
            final String error =
                    validationUtil.validateRealRoot(getRealRoot(), isAbsoluteRoot(), null, enableFetches, getIntegrationType());
            if (null != error) {
                addError("realRoot", error);
                hasErrors = true;
            }

            // Each check below adds a field error and sets hasErrors when it fails, so one
            // submission can report several problems at once.
            if (!validationUtil.validateRepositoryKey(repositoryKey)) {
                addError("repositoryKey", getText("git.hosted.repository.key.is.not.valid.url"));
                hasErrors = true;
            }
            // check api path value
            if (!validationUtil.validateAPIPath(apiPath, getIntegrationType())) {
                addError("apiPath", getText("git.repository.integration-setting.api-path.invalid"));
                hasErrors = true;
            }
            // check JMES Path syntax
            if (!validationUtil.validateJmesspath(apiFilter)) {
                addError("apiFilter", getText("git.repository.integration-setting.api-filter.error.wrong-format"));
                hasErrors = true;
            }
            // check folder depth missing
            if (!validationUtil.validateFolderDepthIsAbsent(folderDepth, getIntegrationType())) {
                addError("folderDepth", getText("git.error.missing.folderDepth.required"));
                hasErrors = true;
            }
            // check folder depth if present
            if (!validationUtil.validateFolderDepth(folderDepth, getIntegrationType())) {
                addError("folderDepth", getText("git.repository.integration-setting.folder-depth.wrong-interval",
                        String.valueOf(ValidationUtil.FOLDER_DEPTH_MIN),
                        String.valueOf(ValidationUtil.FOLDER_DEPTH_MAX))
                );
                hasErrors = true;
            }
            // check TFS collection value
            if (!validationUtil.validateTfsCollection(tfsCollection)) {
                addError("tfsCollection", getText("git.repository.tfsCollection.length.invalid"));
                hasErrors = true;
            }
            // check AWS region value
            if (!validationUtil.validateAwsRegion(awsRegion, integrationType)) {
                addError("awsRegion", getText("git.repository.awsRegion.invalid"));
                hasErrors = true;
            }
            // check external data sources
            if (isExternal && !hasErrors) {
                if (!validationUtil.validateExternalRepo(externalServiceFactory, this)) {
                    addError("password", getText("git.errors.external-service.cannot.connect")); // shared among services
                }
            }
        }
        // check comma-separated list string
        if (!validationUtil.validateTagsFilter(getTagsFilter())) {
            addError("tagsFilter", getText("git.repository.tags.filter.error.wrong-pattern"));
        }
        // Null is allowed and skips the check; any negative value, for example -5, falls outside
        // 0..Integer.MAX_VALUE and is rejected.
        if (maxMinsToCommitEmail != null &&
                !NumberValidationUtil.isInRange(maxMinsToCommitEmail, 0, Integer.MAX_VALUE)) {
            addError("maxMinsToCommitEmail", getText("git.error.range.value.param",
                    "Max commit age in minutes", 0, Integer.MAX_VALUE));
        }
        // validateRefSpecCustom returns one message per problem; they are joined with "; ", so
        // messages a and b are shown as "a; b" in a single field error.
        final Collection<String> errors = validationUtil.validateRefSpecCustom(refSpecCustom);
        if (!errors.isEmpty()) {
            addError("refSpecCustom", getText("git.repository.ref.spec.error.format", String.join("; ", errors)));
        }
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    @Override
    public void setOrigin(final String origin) {
        // Blank input, such as "   ", is stored as null, so later checks only need to test for
        // blank or null and never see whitespace-only origins.
        if (StringUtils.isNotBlank(origin)) {
            this.origin = origin;
        } else {
            this.origin = null;
        }
    }

    @Override
    public Long getGithubAppId() {
        return githubAppId;
    }

    @Override
    public void setGithubAppId(final Long githubAppId) {
        this.githubAppId = githubAppId;
    }

    @Override
    public String getGithubAppSecret() {
        // This property is not kept by this class: the getter returns null and the setter ignores
        // its value.
        return null;
    }

    @Override
    public void setGithubAppSecret(final String githubAppSecret) {
        // not used
    }

    @Override
    public String getGithubAppPem() {
        return githubAppPem;
    }

    @Override
    public void setGithubAppPem(final String githubAppPem) {
        this.githubAppPem = githubAppPem;
    }

    @Override
    public Boolean getGithubAppSuspended() {
        return githubAppSuspended;
    }

    @Override
    public void setGithubAppSuspended(final Boolean githubAppSuspended) {
        this.githubAppSuspended = githubAppSuspended;
    }

    @Override
    public String getGithubAppName() {
        return githubAppName;
    }

    @Override
    public void setGithubAppName(final String githubAppName) {
        this.githubAppName = githubAppName;
    }

    @Override
    public String getGithubAppHtmlUrl() {
        return githubAppHtmlUrl;
    }

    @Override
    public void setGithubAppHtmlUrl(final String githubAppHtmlUrl) {
        this.githubAppHtmlUrl = githubAppHtmlUrl;
    }

    @Override
    public Integer getGithubAppInstallationId() {
        return githubAppInstallationId;
    }

    @Override
    public void setGithubAppInstallationId(final Integer githubAppInstallationId) {
        this.githubAppInstallationId = githubAppInstallationId;
    }

    public String getGithubAppInstallAppUrl() {
        return githubAppInstallAppUrl;
    }

    public void setGithubAppInstallAppUrl(final String githubAppInstallAppUrl) {
        this.githubAppInstallAppUrl = githubAppInstallAppUrl;
    }

    public String getGithubAppInstallationUrl() {
        return githubAppInstallationUrl;
    }

    public void setGithubAppInstallationUrl(final String githubAppInstallationUrl) {
        this.githubAppInstallationUrl = githubAppInstallationUrl;
    }

    @Override
    public String getGithubAppSlug() {
        return githubAppSlug;
    }

    @Override
    public void setGithubAppSlug(final String githubAppSlug) {
        this.githubAppSlug = githubAppSlug;
    }

    @Override
    public String getGithubAppOrg() {
        return githubAppOrg;
    }

    @Override
    public void setGithubAppOrg(final String githubAppOrg) {
        this.githubAppOrg = githubAppOrg;
    }

    @Override
    public String getGithubAppClientId() {
        return githubAppClientId;
    }

    @Override
    public void setGithubAppClientId(final String githubAppClientId) {
        this.githubAppClientId = githubAppClientId;
    }

    @Override
    public String getGithubAppClientSecret() {
        return githubAppClientSecret;
    }

    @Override
    public void setGithubAppClientSecret(final String githubAppClientSecret) {
        this.githubAppClientSecret = githubAppClientSecret;
    }

    @Override
    public String getGithubAppWebhookSecret() {
        return githubAppWebhookSecret;
    }

    @Override
    public void setGithubAppWebhookSecret(final String githubAppWebhookSecret) {
        this.githubAppWebhookSecret = githubAppWebhookSecret;
    }

    public WizardConnectionValidator.RequiredCredentials getCredentialsType() {
        if (IntegrationType.isAws(getIntegrationType())) {
            return WizardConnectionValidator.RequiredCredentials.REQUIRED_AMAZON_CREDENTIALS;
        }
        if (getOrigin() == null) {
            return WizardConnectionValidator.RequiredCredentials.REQUIRED_LOGIN_PASSWORD;
        }
        return AWS_ORIGIN_PATTERN.matcher(getOrigin()).matches() ?
                WizardConnectionValidator.RequiredCredentials.REQUIRED_AMAZON_CREDENTIALS :
                WizardConnectionValidator.RequiredCredentials.REQUIRED_LOGIN_PASSWORD;
    }

    @Override
    public Integer getSshKeyId() {
        return sshKeyId;
    }

    // The group field is exposed through the GProperties group-name accessors.
    @Override
    public String getGroupName() {
        return this.group;
    }

    @Override
    public void setSshKeyId(final Integer sshKeyId) {
        this.sshKeyId = sshKeyId;
    }

    @Override
    public void setGroupName(final String group) {
        this.group = group;
    }

    public String getDetectorigin() {
        return detectorigin;
    }

    public void setDetectorigin(String detectorigin) {
        this.detectorigin = detectorigin;
    }

    @Override
    public Boolean getEnableFetches() {
        return enableFetches;
    }

    @Override
    public void setEnableFetches(Boolean enableFetches) {
        this.enableFetches = enableFetches;
    }

    @Override
    public Boolean getSendCommitEmails() {
        return sendCommitEmails;
    }

    @Override
    public void setSendCommitEmails(Boolean sendCommitEmails) {
        this.sendCommitEmails = sendCommitEmails;
    }

    @Override
    public Integer getMaxMinsToCommitEmail() {
        return maxMinsToCommitEmail;
    }

    @Override
    public void setMaxMinsToCommitEmail(Integer maxMinsToCommitEmail) {
        this.maxMinsToCommitEmail = maxMinsToCommitEmail;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    // Wraps the plain form value right away with EncryptedString.make; after this only the
    // encrypted form is available through getEncryptedPassword.
    public void setPassword(String password) {
        this.password = EncryptedString.make(password);
    }

    @Override
    public EncryptedString getEncryptedPassword() {
        return password;
    }

    @Override
    public void setEncryptedPassword(@Nonnull final EncryptedString password) {
        this.password = password;
    }

    // Same wrapping as setPassword, applied to the personal access token.
    public void setPat(String pat) {
        this.pat = EncryptedString.make(pat);
    }

    @Override
    public EncryptedString getEncryptedPat() {
        return this.pat;
    }

    @Override
    public void setEncryptedPat(@Nonnull final EncryptedString pat) {
        this.pat = pat;
    }

    @Override
    public String getMainBranch() {
        return mainBranch;
    }

    @Override
    public void setMainBranch(String mainBranch) {
        this.mainBranch = mainBranch;
    }

    @Override
    public String getTagsFilter() {
        return tagsFilter;
    }

    @Override
    public Boolean isRequireUserPat() {
        return requireUserPat;
    }

    @Override
    public void setTagsFilter(String tagsFilter) {
        this.tagsFilter = tagsFilter;
    }

    @Override
    public String getPrHideFilter() {
        return prHideFilter;
    }

    @Override
    public void setPrHideFilter(String prHideFilter) {
        this.prHideFilter = prHideFilter;
    }

    public Boolean getShowAllTags() {
        return showAllTags;
    }

    public void setShowAllTags(Boolean value) {
        showAllTags = value;
    }

    @Override
    public void setRequireUserPat(Boolean requireUserPat) {
        this.requireUserPat = requireUserPat;
    }

    @Override
    public Boolean isDisabled() {
        return disabled;
    }

    @Override
    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public Boolean isHosted() {
        return hosted;
    }

    @Override
    public void setHosted(Boolean hosted) {
        this.hosted = hosted;
    }

    @Override
    public Boolean isSmartCommitsEnabled() {
        return enableSmartCommits;
    }

    @Override
    public void setSmartCommitsEnabled(Boolean enableSmartCommits) {
        this.enableSmartCommits = enableSmartCommits;
    }

    // Loads the templates on the first call only; later calls return the same list, even if the
    // manager's contents have changed since.
    public List<WebLinkTemplate> getWebLinkTemplates() {
        if (webLinkTemplates == null) {
            webLinkTemplates = webLinkTemplateManager.getWebLinkTemplates();
        }
        return webLinkTemplates;
    }

    /**
     * Get a list of shared and private ssh key names.
     *
     * @return a list of ssh key names.
     */
    public Collection<SshKeyView> getSshKeyNames() {
        // Not cached: each call asks the key manager again for the current shared and private
        // keys.
        return keyManager.getSshList();
    }

    @Override
    public Integer getId() {
        // Any call to getId or setId throws, so code that receives this object as GProperties must
        // not ask it for an id.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setId(Integer id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Get a list of all available projects in JIRA.
     *
     * @return a list of all available projects in JIRA.
     */
    public List<Project> getProjects() {
        // Loads all projects on the first call and reuses that list for the rest of this action
        // instance.
        if (projects == null) {
            projects = projectManager.getProjectObjects();
        }
        return projects;
    }

    public Collection<Long> getMappedProjectsIds() {
        return mappedProjectsIds;
    }

    public void setMappedProjectsIds(Collection<Long> mappedProjectsIds) {
        // Copies into a new HashSet, which drops duplicates and separates the stored set from the
        // caller's collection.
        this.mappedProjectsIds = new HashSet<Long>(mappedProjectsIds);
    }

    public Long[] getMappedProjectsIdsArr() {
        // The array order follows HashSet iteration order, which does not match the order the ids
        // were set in.
        return mappedProjectsIds.toArray(new Long[0]);
    }

    public void setMappedProjectsIdsArr(Long[] mappedProjectsIdsArr) {
        // Duplicates collapse here too: an input of [10, 10, 12] stores {10, 12}.
        this.mappedProjectsIds = new HashSet<Long>(Arrays.asList(mappedProjectsIdsArr));
    }

    @Override
    public Boolean isGitViewerEnabled() {
        return isGitViewerEnabled;
    }

    @Override
    public void setGitViewerEnabled(final Boolean isGitViewerEnabled) {
        this.isGitViewerEnabled = isGitViewerEnabled;
    }

    @Override
    public Boolean isSourcesDiffViewEnabled() {
        return isSourcesDiffViewEnabled;
    }

    @Override
    public void setSourcesDiffViewEnabled(final Boolean isSourcesDiffViewEnabled) {
        this.isSourcesDiffViewEnabled = isSourcesDiffViewEnabled;
    }

    @Override
    public Boolean isGlobal() {
        return isGlobal;
    }

    @Override
    public void setGlobal(final Boolean global) {
        isGlobal = global;
    }

    @Override
    public Date getInitDate() {
        return initDate;
    }

    // Submitted values are ignored, so form input cannot change initDate; only forceSetInitDate
    // writes it.
    @Override
    public void setInitDate(final Date initDate) {
        // do nothing
    }

    @Override
    public Boolean isCommitsValidationRequired() {
        return commitsValidationRequired;
    }

    @Override
    public void setCommitsValidationRequired(final Boolean commitsValidationRequired) {
        this.commitsValidationRequired = commitsValidationRequired;
    }

    public Boolean isTrackedFolder() {
        // Tracked-folder values are not kept here: both getters return null and both setters
        // ignore their input.
        return null;
    }

    public void setTrackedFolder(final Boolean isTrackedFolder) {
        // do nothing
    }

    @Override
    public Integer getTrackedFolderId() {
        return null;
    }

    @Override
    public void setTrackedFolderId(final Integer trackedFolderId) {
        // do nothing
    }

    @Override
    public Integer getFolderDepth() {
        return folderDepth;
    }

    @Override
    public void setFolderDepth(final Integer folderDepth) {
        this.folderDepth = folderDepth;
    }

    @Override
    public String getRepositoryKey() {
        return repositoryKey;
    }

    @Override
    public void setRepositoryKey(String repositoryKey) {
        this.repositoryKey = repositoryKey;
    }

    // Only writer of initDate; the public setter is a no-op.
    protected void forceSetInitDate(Date initDate) {
        this.initDate = initDate;
    }

    // Returns the field errors recorded for tagsFilter; @HtmlSafe marks the result so the Velocity
    // renderer does not escape it again.
    @HtmlSafe
    public String getTagsFilterError() {
        return getFieldErrors("tagsFilter");
    }

    @Override
    public IntegrationType getIntegrationType() {
        // In this class there is no integration type, so every IntegrationType test below and in
        // validation receives null.
        return null;
    }

    @Override
    public void setIntegrationType(final IntegrationType type) {
        // do nothing
    }

    @Override
    public Boolean isDisableSslVerification() {
        return disableSslVerification;
    }

    @Override
    public void setDisableSslVerification(Boolean disableSslVerification) {
        this.disableSslVerification = disableSslVerification;
    }

    @Override
    public State getState() {
        // State and GitLab scan parameters are not kept here: the getters return null and the
        // setters ignore their input.
        return null;
    }

    @Override
    public String getGitLabScanQueryParams() {
        return null;
    }

    @Override
    public void setGitLabScanQueryParams(String queryParams) {
        // do nothing
    }

    @Override
    public String getApiPath() {
        return apiPath;
    }

    @Override
    public void setApiPath(final String apiPath) {
        this.apiPath = apiPath;
    }

    @Override
    public String getApiFilter() {
        return apiFilter;
    }

    @Override
    public void setApiFilter(final String apiFilter) {
        this.apiFilter = apiFilter;
    }

    @Override
    public String getTfsCollection() {
        return tfsCollection;
    }

    @Override
    public void setTfsCollection(final String tfsCollection) {
        this.tfsCollection = tfsCollection;
    }

    @Override
    public String getAwsRegion() {
        return awsRegion;
    }

    @Override
    public void setAwsRegion(String awsRegion) {
        this.awsRegion = awsRegion;
    }

    @Override
    public Boolean isTrustFolderStat() {
        return trustFolderStat;
    }

    @Override
    public void setTrustFolderStat(Boolean trustFolderStat) {
        this.trustFolderStat = trustFolderStat;
    }

    @Override
    public void setState(State state) {
        // do nothing
    }

    // Each of these helpers passes getIntegrationType() to the matching static IntegrationType
    // test, so they all follow whatever that method returns.
    public boolean isAnyIntegration() {
        return IntegrationType.isAnyIntegration(getIntegrationType());
    }

    public boolean isGitlabIntegration() {
        return IntegrationType.isGitLab(getIntegrationType());
    }

    public boolean isGitHubIntegration() {
        return IntegrationType.isGitHub(getIntegrationType());
    }

    public boolean isGitHubAppIntegration() {
        return IntegrationType.isGitHubApp(getIntegrationType());
    }

    public boolean isMicrosoftIntegration() {
        return IntegrationType.isMicrosoft(getIntegrationType());
    }

    public boolean isAwsIntegration() {
        return IntegrationType.isAws(getIntegrationType());
    }

    public boolean isGerritIntegration() {
        return IntegrationType.isGerrit(getIntegrationType());
    }

    public List<Pair<String, String>> getAwsRegions() {
        // Returns the shared static list from ValidationUtil directly; it is the same list
        // validateAwsRegion checks against.
        return ValidationUtil.AWS_REGIONS;
    }

    public Boolean getShowConnectionSettings() {
        return showConnectionSettings;
    }

    public void setShowConnectionSettings(Boolean showConnectionSettings) {
        this.showConnectionSettings = showConnectionSettings;
    }

    public Boolean getShowFeatureSettings() {
        return showFeatureSettings;
    }

    public void setShowFeatureSettings(Boolean showFeatureSettings) {
        this.showFeatureSettings = showFeatureSettings;
    }

    // Collects form settings into a map through fillFormData and serializes it with Gson;
    // @HtmlSafe keeps the JSON from being escaped when it is rendered.
    @HtmlSafe
    public String getFormDataJson() {
        Map<String, Object> data = new HashMap<String, Object>();
        fillFormData(data);
        return GsonHolder.toJson(data);
    }

    // Protected, so a subclass can override it to add or replace keys; the base keys are the
    // integration type, tracked-folder status, home path and visibility flags.
    protected void fillFormData(final Map<String, Object> data) {
        data.put("integrationType", getIntegrationType());
        // True only when a tracked folder id exists; with getTrackedFolderId returning null here,
        // the value is false.
        data.put("isRepoInIntegration", Objects.nonNull(getTrackedFolderId())); // TODO for wizard we would store that in hidden field?
        // Adds a trailing separator and doubles each backslash: a Windows path C:\data becomes
        // C:\\data\\ in the string, while /var/data becomes /var/data/ unchanged.
        data.put("jiraHomePath", (getJiraHomePath() + File.separator).replace("\\", "\\\\"));
        data.put("showConnectionSettings", getShowConnectionSettings());
        data.put("showFeatureSettings", getShowFeatureSettings());
    }

    public String getJiraHomePath() {
        return jiraUtils.getPluginDataPathInsideJiraHome();
    }

    public Boolean isGlobalGitViewerEnabled() {
        return globalSettingsManager.getEnabledRepoBrowser();
    }

    public Boolean isGlobalSourceCodeDiffEnabled(){
        return globalSettingsManager.getEnabledSourceCodeDiff();
    }

    public Boolean isGlobalRequireUserPat() {
        // True when either the require-PAT setting or secure mode is exactly TRUE; null values
        // count as false.
        return Boolean.TRUE.equals(globalSettingsManager.getRequireUserPat()) || Boolean.TRUE.equals(globalSettingsManager.getSecureMode());
    }

    public boolean isSecureMode() {
        // A null secure-mode setting is treated as off.
        return Boolean.TRUE.equals(globalSettingsManager.getSecureMode());
    }

    @Override
    public Boolean isRefSpecHeads() {
        return refSpecHeads;
    }

    @Override
    public void setRefSpecHeads(final Boolean refSpecHeads) {
        this.refSpecHeads = refSpecHeads;
    }

    @Override
    public Boolean isRefSpecTags() {
        return refSpecTags;
    }

    @Override
    public void setRefSpecTags(final Boolean refSpecTags) {
        this.refSpecTags = refSpecTags;
    }

    @Override
    public Boolean isRefSpecNotes() {
        return refSpecNotes;
    }

    @Override
    public void setRefSpecNotes(final Boolean refSpecNotes) {
        this.refSpecNotes = refSpecNotes;
    }

    @Override
    public Boolean isRefSpecChanges() {
        return refSpecChanges;
    }

    @Override
    public void setRefSpecChanges(final Boolean refSpecChanges) {
        this.refSpecChanges = refSpecChanges;
    }

    @Override
    public String getRefSpecCustom() {
        return refSpecCustom;
    }

    @Override
    public void setRefSpecCustom(final String refSpecCustom) {
        this.refSpecCustom = refSpecCustom;
    }

    // Pairs the work with its rollback: executeRepositoryAction calls execute, and calls onError
    // after any exception thrown from it.
    interface Action {
        String execute();

        String onError();
    }

    // Instance field rather than static, because the anonymous class reads this action's fields
    // and keeps repoId between execute and onError for the current request.
    private final Action CREATE_REPOSITORY = new Action() {
        // Stays null until createSingleRepository returns, so onError removes nothing when
        // creation itself failed.
        private Integer repoId;

        @Override
        public String execute() {
            // Creates the stored repository from this action's properties and links it to the
            // selected project ids.
            repoId = getMultipleRepoManager().createSingleRepository(AddGitRepositoryAction.this, mappedProjectsIds);

            // without fetching and without an origin, use the absolute root as the origin
            if (Boolean.FALSE.equals(getEnableFetches()) && StringUtils.isBlank(getOrigin())) {
                setOrigin(jiraUtils.getAbsoluteRepositoryRoot(realRoot, absoluteRoot));
            }

            // Only the password is passed as a secret: both other encrypted slots get
            // EncryptedString.NULL, and the PAT field is not used here.
            final CloneParams params = new CloneParams(getOrigin(), false, getSshKeyId(),
                    EncryptedString.NULL, getUsername(), EncryptedString.NULL,
                    password, isDisableSslVerification()
            );
            Runnable responseAnswerRunnable = new RepositoryCloneRunnable(
                    keyManager, getMultipleRepoManager(),
                    params, repoId, AddGitRepositoryAction.this
            );
            // The clone runs on its own thread, so the request returns right away; exceptions
            // inside that thread are not caught by executeRepositoryAction, and onError is not
            // called for them.
            Thread cloneThread = new Thread(responseAnswerRunnable, "alnodex-gitplugin-wizard-clone-thread");
            cloneThread.start();
            // After the clone thread starts, the user is redirected to the repository list page.
            return getRedirect("GIJViewGitRepositories.jspa");
        }

        @Override
        public String onError() {
            if (repoId != null) {
                // Removes the repository created earlier in execute when a later step threw, such
                // as building the clone parameters or starting the thread.
                getMultipleRepoManager().removeRepositoryInternal(null, repoId, false);
            }
            // ERROR makes the framework show the form again with the error message added by
            // executeRepositoryAction.
            return ERROR;
        }
    };
}
