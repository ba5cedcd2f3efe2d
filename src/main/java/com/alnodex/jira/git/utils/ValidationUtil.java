/*
 * Checks repository settings and import data for a Jira git integration, and returns a verdict or
 * a localized message built with I18nHelper. Many checks come in pairs: one overload returns a
 * boolean, message or list, and the other takes an import line number and a
 * ReindexProgressMonitor, records a localized error on the monitor and returns false. Root checks
 * resolve paths through JiraUtils and test file-system access, and they may create missing
 * folders. Origin checks hand local paths to the static RootValidationUtil, which uses JGit to
 * detect a repository on disk. The only state is the collaborators injected through the
 * constructor, which never change after construction.
 */
package com.alnodex.jira.git.utils;

import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.scheduler.cron.CronExpressionValidator;
import com.atlassian.streams.api.common.Pair;
import com.alnodex.jira.git.action.NumberValidationUtil;
import com.alnodex.jira.git.exceptions.GitPluginException;
import com.alnodex.jira.git.exceptions.ReadPermissionException;
import com.alnodex.jira.git.exceptions.SslHandshakeException;
import com.alnodex.jira.git.exceptions.params.WrongParameterValueException;
import com.alnodex.jira.git.exceptions.repository.InvalidOriginException;
import com.alnodex.jira.git.exceptions.repository.InvalidRootException2;
import com.alnodex.jira.git.services.async.ScanningProgressMonitor;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitviewer.configuration.ProjectMappingManager;
import com.alnodex.jira.git.services.indexer.revisions.ReindexProgressMonitor;
import com.alnodex.jira.git.services.integration.ExternalApiService;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.services.props.ImportedGitProperties;

import io.burt.jmespath.jackson.JacksonRuntime;
import io.burt.jmespath.parser.ParseException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.io.pem.PemReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.util.FS;

import static com.alnodex.jira.git.services.integration.IntegrationType.GITLAB_SERVER;
import static com.alnodex.jira.git.services.integration.IntegrationType.GITLAB_SERVER_LEGACY;
import static com.alnodex.jira.git.services.integration.IntegrationType.isGitHubApp;
import static java.lang.String.format;
import static java.lang.String.join;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

public class ValidationUtil {
    /**
     * Message key given to WrongParameterValueException when a pagination value is out of range.
     */
    public static final String GIT_ERROR_RANGE_VALUE_PARAM = "git.error.range.value.param";
    /**
     * Used with String.matches, so the whole key must match. Allowed: lowercase ASCII letters,
     * characters from U+00A1 to U+FFFF, digits, whitespace, backslash, dot, @, colon, tilde,
     * underscore and hyphen. Uppercase ASCII letters fall outside every range, so "my repo.1"
     * passes and "MyRepo" fails.
     */
    public static final String REPOSITORY_KEY_PATTERN = "[a-z\\u00a1-\\uffff0-9\\s\\\\.@:~_-]+";
    /**
     * Inclusive upper bound for a FILESPACE folder depth, also inserted into the out-of-range
     * message.
     */
    public static final int FOLDER_DEPTH_MAX = 5;
    /**
     * Inclusive lower bound for a FILESPACE folder depth.
     */
    public static final int FOLDER_DEPTH_MIN = 1;
    /**
     * Length limit shared by the TFS collection and AWS region checks. A 256-character value
     * fails.
     */
    private static final int DEFAULT_AO_VARCHAR_LENGTH = 255;

    /**
     * Region codes paired with display names. validateAwsRegion compares only the code (first
     * element) with case-sensitive equals, so "US-EAST-1" is rejected.
     */
    public static final List<Pair<String, String>> AWS_REGIONS = Collections.unmodifiableList(
            Arrays.asList(
                    Pair.pair("us-east-1", "US East (N. Virginia)"),
                    Pair.pair("us-east-2", "US East (Ohio)"),
                    Pair.pair("us-west-1", "US West (N. California)"),
                    Pair.pair("us-west-2", "US West (Oregon)"),
                    Pair.pair("ap-east-1", "Asia Pacific (Hong Kong)"),
                    Pair.pair("ap-south-1", "Asia Pacific (Mumbai)"),
                    Pair.pair("ap-northeast-2", "Asia Pacific (Seoul)"),
                    Pair.pair("ap-southeast-1", "Asia Pacific (Singapore)"),
                    Pair.pair("ap-southeast-2", "Asia Pacific (Sydney)"),
                    Pair.pair("ap-northeast-1", "Asia Pacific (Tokyo)"),
                    Pair.pair("ca-central-1", "Canada (Central)"),
                    Pair.pair("eu-central-1", "EU (Frankfurt)"),
                    Pair.pair("eu-west-1", "EU (Ireland)"),
                    Pair.pair("eu-west-2", "EU (London)"),
                    Pair.pair("eu-south-1", "EU (Milan)"),
                    Pair.pair("eu-west-3", "EU (Paris)"),
                    Pair.pair("eu-north-1", "EU (Stockholm)"),
                    Pair.pair("me-south-1", "Middle East (Bahrain)"),
                    Pair.pair("sa-east-1", "South America (S\u00e3o Paulo)")
            )
    );



    /**
     * Turns message keys and their arguments into localized error text for every message this
     * class builds.
     */
    private final I18nHelper i18nHelper;
    private final ProjectManager projectManager;
    private final ProjectMappingManager projectMappingManager;
    private final JiraUtils jiraUtils;
    private final CronExpressionValidator cronExpressionValidator;

    public ValidationUtil(I18nHelper i18nHelper, ProjectManager projectManager, JiraUtils jiraUtils, ProjectMappingManager projectMappingManager, CronExpressionValidator cronExpressionValidator) {
        this.i18nHelper = i18nHelper;
        this.projectManager = projectManager;
        this.projectMappingManager = projectMappingManager;
        this.jiraUtils = jiraUtils;
        this.cronExpressionValidator = cronExpressionValidator;
    }

    /**
     * Delegates to the String-returning overload and records any message on the monitor, so it
     * shares that overload's side effect of creating missing folders when fetches are enabled.
     */
    public boolean validateRealRoot(String root, Boolean isAbsoluteRoot, Integer repositoryId, Boolean enableFetches,
                                           IntegrationType integrationType, ReindexProgressMonitor monitor) {
        String error = validateRealRoot(root, isAbsoluteRoot, repositoryId, enableFetches, integrationType);
        if (null != error) {
            monitor.addError(error);
        }
        return (null == error);
    }

    /**
     * Fails only when an integration type is given without a repository id. A null type with a
     * null id passes.
     */
    public boolean validateIntegration(Integer repositoryId,
                                          IntegrationType integrationType, int lineNumber,
                                          ReindexProgressMonitor monitor) {
        if (null == repositoryId && integrationType != null) {
            monitor.addError(i18nHelper.getText("git.errors.you.must.specify.the.id.of.the.integration", lineNumber));
            return false;
        }
        return true;
    }

    /**
     * Returns null for valid input and a localized message otherwise. A null root and any external
     * integration skip all checks. The checks run in this order: blank root, undefined absolute
     * flag, access on the nearest existing folder, then existence or creation of the folder
     * itself.
     */
    public String validateRealRoot(String root, Boolean isAbsoluteRoot, Integer repositoryId, Boolean enableFetches,
                                   IntegrationType integrationType) {
        if (root == null)
            return null;
        boolean isExternal = integrationType != null && integrationType.isExternal();
        if (isExternal)
            return null;
        
        if (isBlank(root)) {
            return (repositoryId == null)
                    ? i18nHelper.getText("git.errors.you.must.specify.the.root.of.the.repository.repo.id.na")
                    : i18nHelper.getText("git.errors.you.must.specify.the.root.of.the.repository.repo.id", repositoryId);
        }

        if (isAbsoluteRoot == null)
            return i18nHelper.getText("git.errors.you.must.define.whether.the.root.is.absolute", root);

        // The root is resolved through JiraUtils according to isAbsoluteRoot before any
        // file-system test.
        File file = new File(jiraUtils.getAbsoluteRepositoryRoot(root, isAbsoluteRoot));

        // Access is checked before mkdirs below, so no folder is created under an ancestor that
        // lacks the needed permission.
        String error = checkFoldersTreeAccess(file, enableFetches, root);
        // A missing folder fails when fetches are disabled. When fetches are enabled it is created
        // with mkdirs, and only a failed creation is an error. When enableFetches is null, a
        // missing folder passes.
        if (error != null) {
            return error;
        } else if (
                (!file.exists() && Boolean.TRUE.equals(enableFetches) && !file.mkdirs()) ||
                (!file.exists() && Boolean.FALSE.equals(enableFetches))
        ) {
            return i18nHelper.getText("git.errors.path.is.invalid.advice", root);
        }
        return null;
    }

    /**
     * Checks the target itself when it exists. Otherwise it walks up to the nearest existing
     * ancestor and checks that one. For example, with /data/git existing, /data/git/a/b tests
     * /data/git. If no ancestor exists, the loop ends with a null parent and no error.
     */
    private String checkFoldersTreeAccess(File file, Boolean enableFetches, String root) {
        if (file.exists()) {
            String error = checkFileAccess(file, enableFetches);
            if (error != null) {
                return i18nHelper.getText(error, root);
            }
        } else {
            File parent = file.getParentFile();
            boolean hasAccess = false;
            while (parent != null && !hasAccess) {
                if (parent.exists()) {
                    String error = checkFileAccess(parent, enableFetches);
                    if (error != null) {
                        return i18nHelper.getText(error, root);
                    }
                    hasAccess = true;
                } else {
                    parent = parent.getParentFile();
                }
            }
        }
        return null;
    }

    /**
     * Returns a message key, not text; the caller formats it with the root. Write access is
     * required when fetches are enabled, because folders may be created or written there.
     * Otherwise read access is enough.
     */
    private String checkFileAccess(File file, Boolean enableFetches) {
        if (Boolean.TRUE.equals(enableFetches)) {
            if (!file.canWrite()) {
                return "git.errors.path.no.write.access";
            }
        } else if (!file.canRead()) {
            return "git.errors.path.no.read.access";
        }

        return null;
    }

    /**
     * Throws InvalidRootException2 with "(null)" when the manager has no absolute root, or with
     * the path when the folder is absent. Otherwise it returns the existing folder.
     */
    public static File validateRoot(@Nonnull SingleGitManager repository) {
        String root = repository.getAbsoluteRoot();
        if (root == null) {
            throw new InvalidRootException2("(null)", null);
        }

        File rootFolder = new File(root);
        if (!rootFolder.exists())
            throw new InvalidRootException2(root, null);

        return rootFolder;
    }

    /**
     * Returns true for a null origin. The origin is parsed by JGit's URIish and classified by
     * URIType. UNKNOWN is rejected, LOCAL is checked on disk, and other types pass without
     * contacting anything. Syntax errors and GitPluginException are sent to the monitor.
     */
    public boolean validateOrigin(String origin, IntegrationType integrationType, ReindexProgressMonitor monitor) {
        if (origin == null) {
            return true;
        }
        //we only check that the origin is valid if this is not based on an integration
        if(integrationType != null){
            return true;
        }

        try {
            URIish uriish = new URIish(origin);
            URIType uriType = URIType.parseUri(uriish);
            if (uriType == URIType.UNKNOWN) {
                monitor.addError(i18nHelper.getText("git.error.invalid.origin", origin));
                return false;
            }

            if (uriType == URIType.LOCAL) {
                // a local origin must be a readable folder holding a git repository
                RootValidationUtil.validateLocalRoot(uriish.getPath());
            }
            return true;

        } catch (URISyntaxException | GitPluginException ex) {
            monitor.addError(ex);
            return false;
        }
    }

    public String validateFilespaceFolderRoot(String origin) {
        if (org.apache.commons.lang.StringUtils.isBlank(origin)) {
            return i18nHelper.getText("git.errors.you.must.specify.the.root.of.the.repository");
        }
        if (!origin.endsWith("/*") && !origin.endsWith("\\*")) {
            return i18nHelper.getText("git.errors.path.should.end.with.asterisk", origin);
        }
        String path = origin.substring(0, origin.length()-1);
        // enableFetches is false, so no folders are created here
        return validateRealRoot(path, true, null, false, IntegrationType.FILESPACE);
    }

    /**
     * Invalid ids are joined with ", " into a single message together with the import line number.
     */
    public boolean validateProjects(Collection<Long> projectIds, int lineNumber, ReindexProgressMonitor monitor) {
        List<Long> invalidProjectIds = validateProjects(projectIds);
        if(!invalidProjectIds.isEmpty()) {
            String ids = StringUtils.join(invalidProjectIds, ", ");
            monitor.addError(i18nHelper.getText("git.import.error.invalid.project.ids.line", ids, String.valueOf(lineNumber)));
            return false;
        }
        return true;
    }

    /**
     * A null collection yields an empty list. Ids that ProjectManager cannot resolve are returned
     * in input order, and duplicates appear once per occurrence.
     */
    public List<Long> validateProjects(Collection<Long> projectIds) {
        List<Long> invalidProjectIds = new ArrayList<>();
        if (projectIds == null) {
            return invalidProjectIds;
        }
        for (Long projectId : projectIds) {
            if (projectManager.getProjectObj(projectId) == null) {
                invalidProjectIds.add(projectId);
            }
        }
        return invalidProjectIds;
    }

    /**
     * Checks the imported repository against its own mapped ids. The error is three localized
     * parts joined by single spaces: the problem with the display name, advice, then the line
     * number.
     */
    public boolean validateMapping(ImportedGitProperties loadedRepo, int lineNumber, ReindexProgressMonitor monitor) {
        if (!validateMapping(loadedRepo, loadedRepo.getMappedProjectIds())) {
            String errorText = join(" ",
                i18nHelper.getText("git.error.empty.project.mapping", loadedRepo.getDisplayName()),
                i18nHelper.getText("git.error.empty.project.mapping.advice"),
                i18nHelper.getText("git.import.line.number", lineNumber));
            monitor.addError(errorText);
            return false;
        }
        return true;
    }


    /**
     * Check new and old projects in mapping. Mapping should exist for not global GWV enabled repositories.
     * @param repo repository to check
     * @param mappedProjectIds list of mapped projects
     * @return true if repo is valid, otherwise - false
     */
    public boolean validateMapping(GProperties repo, Collection<Long> mappedProjectIds) {
        // Only a repository with the viewer flag TRUE, the global flag not TRUE, and no ids given
        // needs a mapping. A null viewer flag passes, and a null global flag counts as not global.
        if (Boolean.TRUE.equals(repo.isGitViewerEnabled())
                && !Boolean.TRUE.equals(repo.isGlobal())
                && !CollectionUtils.isNotEmpty(mappedProjectIds)
        ) {
            // An existing repository may already have a stored mapping
            if (repo.getId() != null) {
                Collection<Long> projects = projectMappingManager.getMappingProjectsForRepository(repo.getId());
                if (CollectionUtils.isNotEmpty(projects)) {
                    return true;
                }
            }
            // Reached when a new repository (null id) has no ids, or a saved one has no stored
            // mapping either.
            return false;
        }
        return true;
    }

    /**
     * The message carries the filter text and the line number as a string.
     */
    public boolean validateTagsFilter(String tagsFilter, int lineNumber, ReindexProgressMonitor monitor) {
        if (!validateTagsFilter(tagsFilter)) {
            monitor.addError(i18nHelper.getText("git.import.error.invalid.tags.filter.wrong-pattern.line", tagsFilter, String.valueOf(lineNumber)));
            return false;
        }
        return true;
    }

    /**
     * Empty or blank filters mean no filtering and pass. Anything else must compile as a
     * java.util.regex pattern.
     */
    public boolean validateTagsFilter(String tagsFilter) {
        return isEmpty(tagsFilter) || isBlank(tagsFilter) || isTagsFilterPatternCorrect(tagsFilter);
    }

    private boolean isTagsFilterPatternCorrect(String tagsPattern) {
        return isValidRegexp(tagsPattern);
    }

    /**
     * The message is the localized invalid-path text, then ". ", then the line-number text.
     */
    public boolean validateAPIPath(String apiPath, IntegrationType integrationType, int lineNumber, ReindexProgressMonitor monitor) {
        if (!validateAPIPath(apiPath, integrationType)) {
            String errorText = format("%s. %s",
                i18nHelper.getText("git.repository.integration-setting.api-path.invalid"),
                i18nHelper.getText("git.import.line.number", lineNumber));
            monitor.addError(errorText);
            return false;
        }
        return true;
    }

    public boolean validateAPIPath(String apiPath, IntegrationType integrationType) {
        if (isEmpty(apiPath)) {
            return true;
        }
        if (!(GITLAB_SERVER.equals(integrationType) || GITLAB_SERVER_LEGACY.equals(integrationType)) && !apiPath.startsWith("/")) {
            return false;
        }
        try {
            new URI("http://google.com" + (apiPath.startsWith("/") ? "" : "?") + apiPath);
            return true;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    public boolean validateJmesspath(String apiFilter, int lineNumber, ReindexProgressMonitor monitor) {
        if (!validateJmesspath(apiFilter)) {
            String errorText = format("%s. %s",
                i18nHelper.getText("git.repository.integration-setting.api-filter.error.wrong-format"),
                i18nHelper.getText("git.import.line.number", lineNumber));
            monitor.addError(errorText);
            return false;
        }
        return true;
    }

    /**
     * A filter passes if it compiles as a JMESPath expression on a new Jackson runtime. An empty
     * filter passes, and only ParseException counts as invalid.
     */
    public boolean validateJmesspath(String apiFilter) {
        if (isEmpty(apiFilter)) {
            return true;
        }
        try {
            new JacksonRuntime().compile(apiFilter);
            return true;
        } catch (ParseException ex) {
            return false;
        }
    }

    /**
     * Folder Depth should be set only for FileSpace, for other repositories should be null.
     */
    public boolean validateFolderDepthIsAbsent(Integer folderDepth, IntegrationType type) {
        // True when presence matches the type: FILESPACE needs a value, and every other type,
        // including null, needs null.
        return (IntegrationType.FILESPACE != type && folderDepth == null) || (IntegrationType.FILESPACE == type && folderDepth != null);
    }

    public boolean validateFolderDepth(Integer folderDepth, IntegrationType type) {
        // The range test runs only after the presence test passes, so a FILESPACE depth is
        // non-null when unboxed. For example: FILESPACE with 3 gives true, FILESPACE with 6 gives
        // false, and another type with null gives true.
        return validateFolderDepthIsAbsent(folderDepth, type)
                && (IntegrationType.FILESPACE != type || (folderDepth >= FOLDER_DEPTH_MIN && folderDepth <= FOLDER_DEPTH_MAX));
    }

    /**
     * Reports two different messages. One is for a depth present or missing against the type. The
     * other is for an out-of-range FILESPACE depth, and it includes the bounds and the value
     * given.
     */
    public boolean validateFolderDepth(Integer folderDepth, IntegrationType type, int lineNumber, ReindexProgressMonitor monitor) {
        if (!validateFolderDepthIsAbsent(folderDepth, type)) {
            String errorText = format("%s %s",
                    i18nHelper.getText("git.error.missing.folderDepth.required"),
                    i18nHelper.getText("git.import.line.number", lineNumber));
            monitor.addError(errorText);
            return false;
        }
        if (!validateFolderDepth(folderDepth, type)) {
            String error = i18nHelper.getText("git.repository.integration-setting.folder-depth.wrong-interval",
                    String.valueOf(FOLDER_DEPTH_MIN), String.valueOf(FOLDER_DEPTH_MAX));
            String errorText = format("%s %s %s", error, folderDepth,
                    i18nHelper.getText("git.import.line.number", lineNumber));
            monitor.addError(errorText);
            return false;
        }
        return true;
    }

    /**
     * Null passes; only the length limit is checked.
     */
    public boolean validateTfsCollection(String tfsCollection) {
        if (tfsCollection != null && tfsCollection.length() > DEFAULT_AO_VARCHAR_LENGTH) {
            return false;
        }
        return true;
    }

    public boolean validateAwsRegion(String awsRegion, IntegrationType integrationType, int lineNumber, ReindexProgressMonitor monitor) {
        if (!validateAwsRegion(awsRegion, integrationType)) {
            String errorText = format("%s %s %s",
                    i18nHelper.getText("git.repository.awsRegion.invalid"), awsRegion,
                    i18nHelper.getText("git.import.line.number", lineNumber));
            monitor.addError(errorText);
            return false;
        }
        return true;
    }

    /**
     * Length is checked first. A type that is not AWS must have an empty region, so "us-east-1"
     * fails there. An AWS type must name a listed code, so a null or empty region fails because no
     * code equals it.
     */
    public boolean validateAwsRegion(String awsRegion, IntegrationType integrationType) {
        if (awsRegion != null && awsRegion.length() > DEFAULT_AO_VARCHAR_LENGTH) {
            return false;
        }
        if (!IntegrationType.isAws(integrationType) && isEmpty(awsRegion)) {
            return true;
        }
        if (!IntegrationType.isAws(integrationType) && isNotEmpty(awsRegion)) {
            return false;
        }
        return validateAwsRegion(awsRegion);
    }

    /**
     * Linear scan over AWS_REGIONS that compares codes only.
     */
    private boolean validateAwsRegion(String awsRegion) {
        for (Pair<String,String> iAwsRegion : AWS_REGIONS) {
            if (iAwsRegion.first().equals(awsRegion)) {
                return true;
            }
        }
        return false;
    }

    /**
     *  A blank key is accepted.
     */
    public boolean validateRepositoryKey(String repositoryKey) {
        return isBlank(repositoryKey) || repositoryKey.matches(REPOSITORY_KEY_PATTERN);
    }

    /**
     * The message includes the rejected key and the line number.
     */
    public boolean validateRepositoryKey(String repositoryKey, int lineNumber, ReindexProgressMonitor monitor) {
        if (!validateRepositoryKey(repositoryKey)) {
            monitor.addError(i18nHelper.getText("git.import.error.invalid.repository.key.line", repositoryKey, String.valueOf(lineNumber)));
            return false;
        }
        return true;
    }

    /**
     * A null id fails before the range check. Otherwise the id must lie between 1 and
     * Long.MAX_VALUE according to NumberValidationUtil.isInRange.
     */
    public boolean validateGithubAppId(Long githubAppAppId) {
        return githubAppAppId != null && NumberValidationUtil.isInRange(githubAppAppId, 1, Long.MAX_VALUE);
    }

    public boolean validateGithubAppOrg(String githubAppAppOrg) {
        return StringUtils.isNotBlank(githubAppAppOrg);
    }

    public boolean validateGithubAppName(String githubAppAppName) {
        return StringUtils.isNotBlank(githubAppAppName);
    }

    public boolean validateGithubAppSlug(String githubAppAppSlug) {
        return StringUtils.isNotBlank(githubAppAppSlug);
    }

    /**
     * Any string that java.net.URI accepts passes, including relative references. A string with a
     * space, such as "my app", fails.
     */
    public boolean validateGithubAppHtmlUrl(String githubAppAppHtmlUrl) {
        if (StringUtils.isBlank(githubAppAppHtmlUrl)) return false;

        try {
            new URI(githubAppAppHtmlUrl);
            return true;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * A null id fails. Otherwise the id must lie between 1 and Integer.MAX_VALUE according to
     * NumberValidationUtil.isInRange.
     */
    public boolean validateGithubAppInstallationId(Integer githubAppAppInstallationId) {
        return githubAppAppInstallationId != null && NumberValidationUtil.isInRange(githubAppAppInstallationId, 1, Integer.MAX_VALUE);
    }

    /**
     * The stored value is decrypted through EncryptedString before parsing. The key passes only if
     * a PEM object can be read from the decrypted text. Text with no PEM block returns null and
     * fails, and an IOException also fails.
     */
    public boolean validateGithubAppPem(String githubAppAppPem) {
        if (StringUtils.isBlank(githubAppAppPem)) return false;

        try (PemReader pemReader = new PemReader(new StringReader(new EncryptedString(githubAppAppPem).decrypt()))) {
            return pemReader.readPemObject() != null;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean validateGithubAppSecret(String githubAppAppSecret) {
        return StringUtils.isNotBlank(githubAppAppSecret);
    }

    public boolean validateGithubAppClientId(String githubAppAppClientId) {
        return StringUtils.isNotBlank(githubAppAppClientId);
    }

    public boolean validateGithubAppClientSecret(String githubAppAppClientSecret) {
        return StringUtils.isNotBlank(githubAppAppClientSecret);
    }

    public boolean validateGithubAppWebhookSecret(String githubAppAppWebhookSecret) {
        return StringUtils.isNotBlank(githubAppAppWebhookSecret);
    }

    /**
     * Needs a PAT or password unless the integration is a GitHub App. It then builds the external
     * API and runs a full scan with a fresh ScanningProgressMonitor; only a scan that completes
     * counts as valid. An SSL handshake failure passes when SSL verification is enabled and fails
     * when it is disabled. Any other Throwable fails.
     */
    public boolean validateExternalRepo(ExternalServiceFactory externalServiceFactory, GProperties properties) {
        if(properties.getEncryptedPat().isEmpty() && properties.getEncryptedPassword().isEmpty() && !isGitHubApp(properties.getIntegrationType())) return false;
        try{
            ExternalServiceFactory.ExternalServiceProperties props =
                    new ExternalServiceFactory.ExternalServiceProperties(properties);
            ExternalApiService trackedFolderService = externalServiceFactory.buildApi(props);
            trackedFolderService.scan(new ScanningProgressMonitor());
        }
        catch (SslHandshakeException ex) {
            return !properties.isDisableSslVerification();
        }
        catch(Throwable ex) {
            return false;
        }
        return true;
    }

    /**
     * Splits on commas and returns the trimmed entries that JGit rejects as refspecs. Blank
     * entries, such as the gap in "a,,b", are accepted. A blank input returns an empty list.
     */
    public Collection<String> validateRefSpecCustom(String refSpecCustom) {
        if(StringUtils.isNotBlank(refSpecCustom)) {
            String[] refs = refSpecCustom.split(",");
            List<String> invalidRefs = new ArrayList<>(refs.length);
            for (String ref : refs) {
                if (!validateRefSpec(ref.trim())) {
                    invalidRefs.add(ref.trim());
                }
            }
            return invalidRefs;
        }
        return Collections.emptyList();
    }

    /**
     * Blank refs pass. Any exception from JGit's RefSpec constructor marks the ref invalid.
     */
    private boolean validateRefSpec(String ref) {
        if(StringUtils.isNotBlank(ref)) {
            try {
                new RefSpec(ref);
            } catch (Exception ex) {
                return false;
            }
        }
        return true;
    }

    /**
     * The message includes the rejected ref and the line number.
     */
    public boolean validateRefSpec(String ref, int lineNumber, ReindexProgressMonitor monitor) {
        if (!validateRefSpec(ref)) {
            String errorText = format("%s. %s",
                    i18nHelper.getText("git.repository.ref.spec.error.format", ref),
                    i18nHelper.getText("git.import.line.number", lineNumber));
            monitor.addError(errorText);
            return false;
        }
        return true;
    }

    /**
     * Pattern.compile throws NullPointerException on null, and that is not caught here.
     * validateTagsFilter passes only non-blank strings.
     */
    public boolean isValidRegexp(String regexp) {
        try {
            Pattern.compile(regexp);
            return true;
        } catch (PatternSyntaxException ex) {
            return false;
        }
    }

    /**
     * Limit is checked before offset, so when both are bad only the limit is reported. Limit must
     * be 1 to 100 and offset 0 to Integer.MAX_VALUE, as judged by NumberValidationUtil.isInRange.
     */
    public void validatePaginationParameters(Integer offset, Integer limit){
        if (!NumberValidationUtil.isInRange(limit, 1, 100)) {
            throw new WrongParameterValueException(GIT_ERROR_RANGE_VALUE_PARAM, "limit", 1, 100);
        }
        if (!NumberValidationUtil.isInRange(offset, 0, Integer.MAX_VALUE)) {
            throw new WrongParameterValueException(GIT_ERROR_RANGE_VALUE_PARAM, "offset", 0, Integer.MAX_VALUE);
        }
    }


    /**
     * Delegates to the scheduler's cron validator.
     */
    public boolean isValidCronExpression(String expression) {
        return cronExpressionValidator.isValid(expression);
    }

    /**
     * Static JGit helpers with no state, used by origin validation to confirm that a local path
     * holds a repository.
     */
    public static class RootValidationUtil {
        /**
         * If root is itself a git directory (bare or a .git folder), it is used directly.
         * Otherwise the search for a git dir starts at root, with the parent set as a ceiling so
         * the upward search stops there. JGit signals that no directory was found with
         * IllegalArgumentException, which is rethrown as IOException with the absolute path.
         */
        public static Repository initializeRepoByRoot(File root) throws IOException {
            RepositoryBuilder builder = new RepositoryBuilder();
            if (RepositoryCache.FileKey.isGitRepository(root, FS.DETECTED)) {
                builder.setGitDir(root);
            } else {
                builder.addCeilingDirectory(root.getParentFile()).findGitDir(root);
            }
            try {
                return builder.build();
            } catch (IllegalArgumentException e) {
                throw new IOException(root.getAbsolutePath() + " is not git directory");
            }
        }

        /**
         * Tries to detect an embedded or bare git repository
         * @param rootPath The folder to check
         * @return true only if it's a git repository. false otherwise.
         */
        public static boolean hasRepository(File rootPath) {
            // The repository is opened only to prove it can be, and is closed at once by
            // try-with-resources. Any exception counts as no repository, and a missing path
            // returns false without trying.
            if (rootPath.exists()) {
                try(final Repository repo = initializeRepoByRoot(rootPath)) {
                    return true;
                } catch(Exception e) {
                    return false;
                }
            }
            return false;
        }

        /**
         * Checks run in order: existence, readability, then repository presence. A missing path
         * and a non-repository both throw InvalidOriginException with the given path, while an
         * unreadable path throws ReadPermissionException with its absolute path.
         */
        public static void validateLocalRoot(String repositoryRoot) {
            File local = new File(repositoryRoot);
            if (!local.exists()) {
                throw new InvalidOriginException(repositoryRoot);
            }
            if (!local.canRead()) {
                throw new ReadPermissionException(local.getAbsolutePath());
            }
            if (!hasRepository(local)) {
                throw new InvalidOriginException(repositoryRoot);
            }
        }

    }

}
