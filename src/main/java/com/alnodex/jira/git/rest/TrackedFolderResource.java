/*
 * Exposes admin REST endpoints under /trackedfolders for registering, scanning and inspecting
 * tracked folders, which are aggregated git managers that group many repositories from one
 * integration or file location. A client first POSTs to scan, which validates credentials per
 * integration type and starts an asynchronous scan that returns a task id. The client then polls
 * GET scan/{taskId} until it finishes and gets the discovered repositories, or an error if the
 * scan failed. POST / registers the folder with MultipleGitRepositoryManager, and GET data and
 * repos read back its summary and a filtered, sorted page of repositories with their indexing
 * status.
 */
package com.alnodex.jira.git.rest;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringUtils;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.I18nBean;
import com.alnodex.jira.git.ao.dao.ReindexQueueDao;
import com.alnodex.jira.git.exceptions.AccessDeniedException;
import com.alnodex.jira.git.exceptions.params.MissingCredentialsException;
import com.alnodex.jira.git.exceptions.params.MissingRequiredParameterException;
import com.alnodex.jira.git.exceptions.params.WrongParameterValueException;
import com.alnodex.jira.git.exceptions.repository.IsNotIntegrationException;
import com.alnodex.jira.git.exceptions.repository.NoSuchRepoException;
import com.alnodex.jira.git.exceptions.repository.ScanErrorsException;
import com.alnodex.jira.git.rest.publicmodels.Repository;
import com.alnodex.jira.git.services.async.ReindexingQueueItem;
import com.alnodex.jira.git.services.async.ScanningManager;
import com.alnodex.jira.git.services.async.ScanningProgressAnalyser;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.GitManagerStatusCalculator;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.RefSpecProperties;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatus;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.indexer.revisions.ProgressEntry;
import com.alnodex.jira.git.services.indexer.revisions.ReindexProgressAnalyser;
import com.alnodex.jira.git.services.indexer.revisions.ReindexProgressMonitor;
import com.alnodex.jira.git.services.indexer.revisions.RevisionIndexer;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.integration.IntegrationPropertiesHolder;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.services.props.GitPropertyKey;
import com.alnodex.jira.git.utils.AESCipher;
import com.alnodex.jira.git.utils.EncryptedString;
import com.alnodex.jira.git.utils.JiraUtils;
import com.alnodex.jira.git.utils.ValidationUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ComparisonChain;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Every endpoint except getServices first checks hasAdminAccess and throws AccessDeniedException
 * otherwise. Lookups by tracked folder id throw NoSuchRepoException for an unknown id and
 * IsNotIntegrationException when the manager has no integration type.
 */
@Path("/trackedfolders")
public class TrackedFolderResource extends BaseResource {

    /**
     * Pattern used by formatDate for the lastIndexed value in getData. The trailing ZZZ prints the
     * numeric zone offset, such as +0100, so the string carries its own zone.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ssZZZ";

    /**
     * Message keys passed to MissingRequiredParameterException to name the field that failed
     * validation, not JSON property names of the request.
     */
    private static final String GIT_REPOSITORY_HOSTURL_KEY = "git.repository.hosturl";
    private static final String GIT_REPOSITORY_USERNAME_KEY = "git.repository.username";
    private static final String GIT_REPOSITORY_PASSWORD_KEY = "git.repository.password";
    private static final String GIT_REPOSITORY_PAT_KEY = "git.repository.pat";
    private static final String GIT_REPOSITORY_TYPE_KEY = "git.repository.type";

    /**
     * All collaborators are injected once through the constructor and never reassigned. The
     * resource keeps no per-request state in fields, so one instance can serve concurrent
     * requests.
     */
    private final MultipleGitRepositoryManager manager;
    private final GitPluginPermissionManager permissionManager;
    private final TimeZoneManager timeZoneManager;
    private final IntegrationPropertiesHolder integrationPropertiesHolder;
    private final I18nHelper i18nHelper;
    private final DateTimeFormatterFactory dateTimeFormatterFactory;
    private final RevisionIndexer revisionIndexer;
    private final JiraUtils jiraUtils;
    private final ReindexQueueDao reindexQueueDao;
    private final ScanningManager scanningManager;
    private final ValidationUtil validationUtil;

    public TrackedFolderResource(MultipleGitRepositoryManager manager,
                                 GitPluginPermissionManager permissionManager,
                                 TimeZoneManager timeZoneManager,
                                 IntegrationPropertiesHolder integrationPropertiesHolder,
                                 I18nHelper i18nHelper,
                                 DateTimeFormatterFactory dateTimeFormatterFactory,
                                 RevisionIndexer revisionIndexer,
                                 JiraUtils jiraUtils,
                                 ReindexQueueDao reindexQueueDao,
                                 ScanningManager scanningManager,
                                 ValidationUtil validationUtil) {
        this.manager = manager;
        this.permissionManager = permissionManager;
        this.timeZoneManager = timeZoneManager;
        this.integrationPropertiesHolder = integrationPropertiesHolder;
        this.i18nHelper = i18nHelper;
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
        this.revisionIndexer = revisionIndexer;
        this.jiraUtils = jiraUtils;
        this.reindexQueueDao = reindexQueueDao;
        this.scanningManager = scanningManager;
        this.validationUtil = validationUtil;
    }

    /**
     * Response of add and getRepositories. Because of NON_NULL inclusion, reference fields left
     * unset (origin, lastScanned, integrationType) are left out of the JSON, while primitive
     * fields such as totalCount and timeZoneOffset are always written.
     */
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class TrackedFolderResponse extends DefaultRestResponse {
        private Integer trackedFolderId;
        private String origin;
        private String root;
        private String displayName;
        private Date lastScanned;
        private List<Repository> repositories;
        /**
         * Whole-hour offset in the browser sign convention, filled from getJsTimeZoneOffset.
         */
        private int timeZoneOffset;
        private int totalCount;
        private IntegrationType integrationType;
        private boolean needDisabledSslVerification = false;

        public Integer getTrackedFolderId() {
            return trackedFolderId;
        }

        public void setTrackedFolderId(Integer trackedFolderId) {
            this.trackedFolderId = trackedFolderId;
        }

        public List<Repository> getRepositories() {
            return repositories;
        }

        public void setRepositories(List<Repository> repositories) {
            this.repositories = repositories;
        }

        public String getRoot() {
            return root;
        }

        public void setRoot(String root) {
            this.root = root;
        }

        public Date getLastScanned() {
            return lastScanned;
        }

        public void setLastScanned(Date lastScanned) {
            this.lastScanned = lastScanned;
        }

        public int getTimeZoneOffset() {
            return timeZoneOffset;
        }

        public void setTimeZoneOffset(int timeZoneOffset) {
            this.timeZoneOffset = timeZoneOffset;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getOrigin() {
            return origin;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public void setOrigin(String origin) {
            this.origin = origin;
        }

        public IntegrationType getIntegrationType() {
            return integrationType;
        }

        public void setIntegrationType(IntegrationType integrationType) {
            this.integrationType = integrationType;
        }

        public void setNeedDisabledSslVerification(boolean needDisabledSslVerification) {
            this.needDisabledSslVerification = needDisabledSslVerification;
        }

        public boolean isNeedDisabledSslVerification() {
            return needDisabledSslVerification;
        }

    }

    /**
     * Request body for add and scan, bound by Jackson. Unknown JSON properties are ignored.
     * Jackson fills fields through the setters, so password and pat arrive here already passed
     * through AESCipher.encrypt.
     */
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class TrackedFolderRequest {
        private String origin;
        private String type;
        private String username = "";  // blank (not null) by default
        private String password;
        private String pat;
        private boolean disableSslVerification;

        /**
         * Optional settings forwarded unchanged to ExternalServiceProperties or the scanner. scan
         * validates only apiFilter, and only for FILESPACE.
         */
        private String apiPath;
        private String apiFilter;
        private String tfsCollection;
        private String awsRegion;

        //refSpec
        private Boolean refSpecNotes;
        /**
         * Boxed Booleans so a missing JSON value stays null; add and scan call
         * fillRefSpecDefaultValues before these getters are read.
         */
        private Boolean refSpecChanges;
        private String refSpecCustom;
        private Boolean trustFolderStat;

        /**
         * Required by scan for FILESPACE only; add forwards it as-is, null included.
         */
        private Integer folderDepth;

        /**
         * Goes through setPassword and setPat, so the stored credentials are encrypted, matching
         * the state after Jackson binds an incoming body. Username and type are assigned directly.
         */
        @VisibleForTesting
        public static TrackedFolderRequest createRequestHowJiraReceivesIt(String origin, String type, String username, String password, String pat) {
            TrackedFolderRequest res = new TrackedFolderRequest();
            res.origin = origin;
            res.type = type;
            res.username = username;
            res.setPassword(password);
            res.setPat(pat);
            return res;
        }

        /**
         * Assigns the plain credentials straight to the fields, skipping encryption, so the object
         * holds what a client would serialize and send.
         */
        @VisibleForTesting
        public static TrackedFolderRequest createToSend(String origin, String type, String username, String password, String pat) {
            TrackedFolderRequest res = new TrackedFolderRequest();
            res.origin = origin;
            res.type = type;
            res.username = username;
            res.password = password;
            res.pat = pat;
            return res;
        }

        /**
         * Builds a FILESPACE request with no credentials and the given depth, which are the fields
         * scan requires for that type besides origin.
         */
        @VisibleForTesting
        public static TrackedFolderRequest createToSend(String origin, int folderDepth) {
            TrackedFolderRequest res = TrackedFolderRequest.createToSend(origin, IntegrationType.FILESPACE.name(), null, null, null);
            res.setFolderDepth(folderDepth);
            return res;
        }


        public String getOrigin() {
            return origin;
        }

        public void setOrigin(String origin) {
            this.origin = origin;
        }

        public String getPassword() {
            return password;
        }

        /**
         * Stores the encrypted form, so getPassword returns ciphertext, which callers wrap in
         * EncryptedString.
         */
        public void setPassword(String password) {
            this.password = AESCipher.encrypt(password);
        }

        public String getPat() {

            return pat;
        }

        /**
         * Same as setPassword: the field holds the encrypted token, not the raw one.
         */
        public void setPat(String pat) {
            this.pat = AESCipher.encrypt(pat);
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public boolean isDisableSslVerification() {
            return disableSslVerification;
        }

        public void setDisableSslVerification(boolean disableSslVerification) {
            this.disableSslVerification = disableSslVerification;
        }

        public String getApiPath() {
            return apiPath;
        }

        public void setApiPath(String apiPath) {
            this.apiPath = apiPath;
        }

        public String getApiFilter() {
            return apiFilter;
        }

        public void setApiFilter(String apiFilter) {
            this.apiFilter = apiFilter;
        }

        public String getTfsCollection() {
            return tfsCollection;
        }

        public void setTfsCollection(String tfsCollection) {
            this.tfsCollection = tfsCollection;
        }

        public String getAwsRegion() {
            return awsRegion;
        }

        public void setAwsRegion(String awsRegion) {
            this.awsRegion = awsRegion;
        }

        public Boolean isRefSpecNotes() {
            return refSpecNotes;
        }

        public void setRefSpecNotes(Boolean refSpecNotes) {
            this.refSpecNotes = refSpecNotes;
        }

        public Boolean isRefSpecChanges() {
            return refSpecChanges;
        }

        public void setRefSpecChanges(Boolean refSpecChanges) {
            this.refSpecChanges = refSpecChanges;
        }

        public String getRefSpecCustom() {
            return refSpecCustom;
        }

        public void setRefSpecCustom(String refSpecCustom) {
            this.refSpecCustom = refSpecCustom;
        }

        public Boolean isTrustFolderStat() {
            return trustFolderStat;
        }

        public void setTrustFolderStat(Boolean trustFolderStat) {
            this.trustFolderStat = trustFolderStat;
        }

        public Integer getFolderDepth() {
            return folderDepth;
        }

        public void setFolderDepth(Integer folderDepth) {
            this.folderDepth = folderDepth;
        }
    }

    /**
     * Reply of POST scan. The constructor always sets success to true; failures surface as
     * exceptions before it is built.
     */
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class ScanTrackedFolderResponse  {
        private boolean success;
        private String taskId;

        public ScanTrackedFolderResponse(String taskId) {
            this.taskId = taskId;
            this.success = true;
        }

        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }
    }

    /**
     * Poll reply of GET scan/{taskId}. The repositories list starts empty, not null, so NON_NULL
     * inclusion still writes it as an empty array before the scan finishes.
     */
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class ScanTrackedFolderStatusResponse extends DefaultRestResponse {

        private boolean finished;
        private String taskId;
        private Map<String, Double> messages;
        private boolean needDisabledSslVerification = false;
        private List<Repository> repositories = Collections.emptyList();
        /**
         * Stays null, and is left out of the JSON, until a finished ScanningProgressAnalyser
         * supplies it.
         */
        private Boolean isMoreRepositoriesAvailable;
        private IntegrationType integrationType;

        public ScanTrackedFolderStatusResponse() {
        }

        public ScanTrackedFolderStatusResponse(Throwable ex) {
            super(ex);
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }

        public boolean isFinished() {
            return finished;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public String getTaskId() {
            return taskId;
        }

        public void setMessages(Map<String, Double> messages) {
            this.messages = messages;
        }

        public Map<String, Double> getMessages() {
            return messages;
        }

        public boolean isNeedDisabledSslVerification() {
            return needDisabledSslVerification;
        }

        public void setNeedDisabledSslVerification(boolean needDisabledSslVerification) {
            this.needDisabledSslVerification = needDisabledSslVerification;
        }

        public List<Repository> getRepositories() {
            return repositories;
        }

        public void setRepositories(List<Repository> repositories) {
            this.repositories = repositories;
        }

        public Boolean isMoreRepositoriesAvailable() {
            return isMoreRepositoriesAvailable;
        }

        public void setMoreRepositoriesAvailable(Boolean moreRepositoriesAvailable) {
            isMoreRepositoriesAvailable = moreRepositoriesAvailable;
        }

        public IntegrationType getIntegrationType() {
            return integrationType;
        }

        public void setIntegrationType(IntegrationType integrationType) {
            this.integrationType = integrationType;
        }
    }

    /**
     * Both orderings use natural String order on the display name, which is case-sensitive: "Beta"
     * sorts before "alpha".
     */
    private static final Comparator<SingleGitManager> ALPHABETICAL_ORDERING = (o1, o2) -> ComparisonChain.start().compare(o1.getFullDisplayName(), o2.getFullDisplayName()).result();
    private static final Comparator<Repository> ALPHABETICAL_REPOSITORY_ORDERING = (o1, o2) -> ComparisonChain.start().compare(o1.getDisplayName(), o2.getDisplayName()).result();

    /**
     * Registers a tracked folder right away from the request, without the per-type credential
     * checks done by scan. Heads and tags refspecs always take their property defaults; only
     * notes, changes and the custom spec come from the request.
     */
    @Deprecated
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response add(TrackedFolderRequest request) {
        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }

        String origin = request.getOrigin();
        // A missing type stays null and is rejected below with the type key; a present type is
        // resolved by the integration properties holder.
        IntegrationType type = request.getType() == null ? null : integrationPropertiesHolder.getIntegrationType(request.getType());
        String username = request.getUsername();
        boolean disableSslVerification = request.isDisableSslVerification();
        String apiPath = request.getApiPath();
        String apiFilter = request.getApiFilter();

        Integer folderDepth = request.getFolderDepth();

        // Must run before the refspec getters below, because the RefSpecProperties is built from
        // whatever the request holds after this call.
        fillRefSpecDefaultValues(request);

        RefSpecProperties refSpecProperties = new RefSpecProperties (
                GitPropertyKey.GIT_REF_SPEC_HEADS.getDefaultBooleanValue(),
                GitPropertyKey.GIT_REF_SPEC_TAGS.getDefaultBooleanValue(),
                request.isRefSpecNotes(),
                request.isRefSpecChanges(),
                request.getRefSpecCustom());

        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }

        if (type == null) {
            throw new MissingRequiredParameterException(GIT_REPOSITORY_TYPE_KEY);
        }

        validateRefSpec(validationUtil, refSpecProperties);

        // Password and pat already hold ciphertext from the request setters, so EncryptedString
        // receives encrypted values, not plain ones.
        ExternalServiceFactory.ExternalServiceProperties props = new ExternalServiceFactory.ExternalServiceProperties(
                type, origin, username,
                new EncryptedString(request.getPassword()),
                new EncryptedString(request.getPat()),
                disableSslVerification,
                apiPath,
                apiFilter,
                folderDepth,
                request.getTfsCollection(),
                request.getAwsRegion(),
                request.isTrustFolderStat());

        // The returned manager supplies the id, root and display name echoed back so the client
        // can load the new folder through GET data or repos.
        AggregatedGitManager aggregatedManager = manager.addAggregatedManager(props, refSpecProperties);
        TrackedFolderResponse response = new TrackedFolderResponse();
        response.setTrackedFolderId(aggregatedManager.getId());
        response.setRoot(aggregatedManager.getAbsoluteRoot());
        response.setDisplayName(aggregatedManager.getDisplayName());
        response.setIntegrationType(type);
        response.setSuccess(true);

        return Response.ok(response).build();
    }

    /**
     * Validates the request for its integration type and starts an asynchronous scan. It returns
     * only a task id; results come from polling GET scan/{taskId}.
     */
    @POST
    @Path("scan")
    @Produces({MediaType.APPLICATION_JSON})
    public Response scan(TrackedFolderRequest request) {
        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }

        String origin = request.getOrigin();
        IntegrationType type = request.getType() == null ? null : integrationPropertiesHolder.getIntegrationType(request.getType());
        String username = request.getUsername();
        // Built from the encrypted request fields. The switch below may set these to null for
        // types that do not use them.
        EncryptedString password = new EncryptedString(request.getPassword());
        EncryptedString pat = new EncryptedString(request.getPat());
        String apiFilter = request.getApiFilter();

        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }

        if (type == null) {
            throw new MissingRequiredParameterException(GIT_REPOSITORY_TYPE_KEY);
        }

        fillRefSpecDefaultValues(request);

        validateRefSpec(validationUtil, new RefSpecProperties (
                GitPropertyKey.GIT_REF_SPEC_HEADS.getDefaultBooleanValue(),
                GitPropertyKey.GIT_REF_SPEC_TAGS.getDefaultBooleanValue(),
                request.isRefSpecNotes(),
                request.isRefSpecChanges(),
                request.getRefSpecCustom()));

        // Each type has its own set of required fields. A missing one throws
        // MissingRequiredParameterException with that field's key, and a type without a case
        // throws WrongParameterValueException. Checks run in source order, so the first missing
        // field is the one reported.
        switch (type) {
            // Self-hosted GitHub and GitLab use a host URL and a token only. Username and password
            // are cleared so they are never passed to the scanner.
            case GITHUB_SERVER:
            case GITLAB_SERVER:
                username = null;
                password = null;
                if (StringUtils.isEmpty(origin)) throw new MissingRequiredParameterException(GIT_REPOSITORY_HOSTURL_KEY);
                if (pat.isEmpty()) throw new MissingRequiredParameterException(GIT_REPOSITORY_PAT_KEY);
                break;

            // Hosted services need only a token. Origin is not checked here, so it may be empty.
            case GITHUB:
            case GITLAB:
            case AZURE:
            case VSTS:
                if (pat.isEmpty()) throw new MissingRequiredParameterException(GIT_REPOSITORY_PAT_KEY);
                break;

            // Username and password login against a host URL; the token is cleared so it does not
            // reach the scanner.
            case GERRIT:
            case GITLAB_SERVER_LEGACY:
                pat = null;
                if (StringUtils.isEmpty(origin)) throw new MissingRequiredParameterException(GIT_REPOSITORY_HOSTURL_KEY);
                if (StringUtils.isEmpty(username)) throw new MissingRequiredParameterException(GIT_REPOSITORY_USERNAME_KEY);
                if (password.isEmpty()) throw new MissingRequiredParameterException(GIT_REPOSITORY_PASSWORD_KEY);
                break;

            // Username is required along with either credential. For example, a username with a
            // password and no token passes, while a username with neither throws
            // MissingCredentialsException.
            case AZURE_DEVOPS:
            case TFS_SERVER:
                if (StringUtils.isEmpty(username)) throw new MissingRequiredParameterException(GIT_REPOSITORY_USERNAME_KEY);
                if (pat.isEmpty() && password.isEmpty()) {
                    throw new MissingCredentialsException();
                }
                break;

            // Reuses the generic fields: username holds the access key id and password holds the
            // secret key, and a region is required as well.
            case AWS:
                if (StringUtils.isEmpty(username)) throw new MissingRequiredParameterException("git.repository.aws.access-key-id");
                if (password.isEmpty()) throw new MissingRequiredParameterException("git.repository.aws.secret-access-key");
                if (StringUtils.isEmpty(request.getAwsRegion())) throw new MissingRequiredParameterException("git.repository.aws.region");
                break;

            // Origin holds the folder location. Depth must be present, but any integer value
            // passes here.
            case FILESPACE:
                if (StringUtils.isEmpty(origin)) throw new MissingRequiredParameterException("git.wizard.tracked.location");
                if (request.getFolderDepth() == null) throw new MissingRequiredParameterException("git.repository.folderDepth");
                // A null filter skips validation, while a non-null one must pass
                // validateJmesspath.
                if(apiFilter != null && !validationUtil.validateJmesspath(apiFilter)){
                    throw new WrongParameterValueException("git.repository.integration-setting.api-filter.error.wrong-format");
                }
                break;

            default:
                throw new WrongParameterValueException("git.error.parameter.value.not.supported", "type");
        }

        // Receives the possibly nulled username, password and pat from the switch, plus the
        // caller's locale from i18nHelper. The returned id is the key later used to look up the
        // analyser in the history cache.
        String taskId = scanningManager.doScanning(
                type, origin, username, password, pat,
                request.isDisableSslVerification(),
                request.getApiPath(),
                apiFilter,
                request.getFolderDepth(),
                request.getTfsCollection(),
                request.getAwsRegion(),
                true,
                i18nHelper.getLocale()
        );

        return Response.ok(new ScanTrackedFolderResponse(taskId)).build();
    }

    /**
     * Poll endpoint for a scan started by POST scan. Scan failures come back as thrown exceptions,
     * not as a response with success false. The one exception is the SSL case, which replies
     * normally with success false. Declared throws Throwable because a recorded exception is
     * rethrown as-is.
     */
    @GET
    @Path("scan/{taskId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response scan(@PathParam("taskId") final String taskId) throws Throwable {
        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }

        if (null == taskId) throw new MissingRequiredParameterException("threadId");

        ScanTrackedFolderStatusResponse scanningStatus = new ScanTrackedFolderStatusResponse();

        // The analyser is looked up by the task id that POST scan returned.
        ReindexProgressAnalyser analyser = scanningManager.getAnalysersHistoryCache()
                .getAnalyser(taskId);

        scanningStatus.setFinished(analyser.isFinished());

        // Only scanning analysers carry SSL, integration and repository data. Any other analyser
        // type goes straight to the progress and error handling below.
        if (analyser instanceof ScanningProgressAnalyser) {
            ScanningProgressAnalyser scanningAnalyser = (ScanningProgressAnalyser) analyser;

            scanningStatus.setNeedDisabledSslVerification(scanningAnalyser.getDisableSslVerification());
            scanningStatus.setIntegrationType(scanningAnalyser.getIntegrationType());
            // Returns early with success false and only the SSL flag and integration type. The
            // progress messages and errors below are not examined in this case.
            if (scanningAnalyser.getDisableSslVerification()) {
                scanningStatus.setSuccess(false);
                scanningStatus.setMessage("need Disabled Ssl Verification");
                return Response.ok(scanningStatus).build();
            }

            // Repositories are read only after the scan finishes, so earlier polls keep the empty
            // default list.
            if (analyser.isFinished()) {
                List<Repository> views = transform(scanningAnalyser.getPaths());
                scanningStatus.setRepositories(views);
                scanningStatus.setMoreRepositoriesAvailable(scanningAnalyser.isMoreRepositoriesAvailable());
            }
        }

        // When there are no parameters, the reply carries only the finished flag, the task id and
        // success true, with no messages.
        ReindexProgressAnalyser.AnalyserParameters analyserParameters = analyser.getAnalyserParameters();

        if (analyserParameters != null) {
            ReindexProgressMonitor monitor = analyserParameters.getCurrentMonitor();
            Map<String, Double> messages = monitor.getMessages();

            // Any error entry fails the whole poll, even if the analyser reports finished. When
            // there are errors, the progress messages are not returned.
            Collection<ProgressEntry> errors = monitor.getEntries().stream()
                    .filter(ProgressEntry.FILTER_ERRORS)
                    .collect(Collectors.toList());

            if (!errors.isEmpty()) {
                Collection<String> errorMessages = errors.stream()
                        .map(ProgressEntry.GET_MESSAGE)
                        .collect(Collectors.toList());

                Collection<ProgressEntry> errorsWithException = monitor.getEntries().stream()
                        .filter(ProgressEntry.FILTER_ERROR_WITH_EXCEPTION)
                        .collect(Collectors.toList());

                // An error entry that carries an exception takes priority. The first one found is
                // rethrown unchanged, and the other messages are dropped.
                if (!errorsWithException.isEmpty()) throw errorsWithException.iterator().next().getException();
                // Otherwise all error messages are joined into one HTML string. Two errors "a" and
                // "b" give "a<br/>b".
                throw new ScanErrorsException(StringUtils.join(errorMessages, "<br/>"));
            }

            scanningStatus.setMessages(messages);
        }

        scanningStatus.setSuccess(true);
        scanningStatus.setTaskId(taskId);

        return Response.ok(scanningStatus).build();
    }

    /**
     * Converts the scanner's repository set to REST views. The set has no defined order, so the
     * list is sorted by display name before returning.
     */
    private List<Repository> transform(Set<ExternalRepository> repos) {
        List<Repository> views = new ArrayList<>();
        for (ExternalRepository externalRepo : repos) {
            Repository repository = new Repository();
            repository.setRootToAbsolutePath(externalRepo.getUri());
            repository.setGroupName(externalRepo.getNamespace());
            // When the external repository has no name, the display name falls back to the
            // manager's default name derived from its URI.
            repository.setDisplayName(externalRepo.getName() != null ? externalRepo.getName() : manager.getDefaultDisplayName(externalRepo.getUri()));
            views.add(repository);
        }

        views.sort(ALPHABETICAL_REPOSITORY_ORDERING);

        return views;
    }

    /**
     * Returns a summary of one tracked folder as a JSON string serialized here with a new
     * ObjectMapper, not as a bean the JAX-RS provider serializes. showCount is a fixed 10.
     */
    @GET
    @Path("data")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getData(@QueryParam("trackedFolderId")Integer trackedFolderId) throws IOException {
        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }
        Map<String, Object> map = new HashMap<>();
        map.put("showCount", 10);

        GitManager aggregatedManager = manager.getGitManager(trackedFolderId);
        if (aggregatedManager == null) {
            throw new NoSuchRepoException(trackedFolderId);
        }

        if (aggregatedManager.getIntegrationType() == null) {
            throw new IsNotIntegrationException();
        }

        Collection<SingleGitManager> repositories = aggregatedManager.getRepositories();

        map.put("integrationType", aggregatedManager.getIntegrationType());
        map.put("totalCount", repositories.size());
        // True only when the repository count is exactly 400; for example, 399 gives false.
        map.put("isTruncated", repositories.size() == 400);
        // Same whole-hour, sign-inverted offset as getJsTimeZoneOffset computes for the repos
        // endpoint.
        map.put("zone", getJsTimeZoneOffset());
        map.put("root", aggregatedManager.getAbsoluteRoot());
        map.put("displayName", aggregatedManager.getDisplayName());
        map.put("gitViewerEnabled", aggregatedManager.isGitViewerEnabled());

        // The logged-in user's zone and locale drive lastIndexed. A folder that was never indexed
        // yields an empty string, not null.
        TimeZone zone = timeZoneManager.getLoggedInUserTimeZone();

        Locale locale = I18nBean.getLocaleFromUser(permissionManager.getCurrentUser());

        map.put("lastIndexed", formatDate(aggregatedManager.getLastIndexedDate(), zone, locale));

        return Response.ok(new ObjectMapper().writeValueAsString(map)).build();
    }

    /**
     * Filters, counts, sorts and pages the folder's repositories, then builds a view with indexing
     * status for each one on the page. Returns the page and the total match count before paging,
     * so a client can page through all matches.
     */
    private Pair<List<Repository>, Integer> getSubRepositories(GitManager aggregatedManager, int limit, int offset, @Nullable String filter, Boolean sslVerificationInfo) {
        List<SingleGitManager> rawRepositories = aggregatedManager.getRepositories();
        List<SingleGitManager> repositories = rawRepositories;
        // The filter is lower-cased and trimmed, so " Core " matches as "core". A blank or null
        // filter keeps every repository.
        if (filter != null) filter = filter.toLowerCase().trim();
        if (StringUtils.isNotBlank(filter)) {
            repositories = new ArrayList<>();
            for (SingleGitManager repo : rawRepositories) {
                if (repo.getFullDisplayName().toLowerCase().contains(filter)) {
                    repositories.add(repo);
                } else try {
                    URL orignUrl = new URL(repo.getOrigin());
                    if (orignUrl.getPath().toLowerCase().contains(filter)) {
                        repositories.add(repo);
                    }
                } catch (MalformedURLException ignored) {
                }
            }
        }
        // Counted after filtering but before paging, so it is the number of matches, not the page
        // size.
        int totalCount = repositories.size();
        repositories.sort(ALPHABETICAL_ORDERING);

        // Both bounds are clamped to [0, size]. With 25 matches, offset 20 and limit 10 give
        // 20..25, five items, and a negative offset starts at 0. A limit of 0 yields an empty page
        // that still reports the total.
        int start = Math.min(Math.max(0, offset), repositories.size());
        int end = Math.min(Math.max(0, offset + limit), repositories.size());

        repositories = repositories.subList(start, end);

        List<Repository> views = new ArrayList<>(repositories.size());

        // Fetched once per call and shared by every repository's status calculation, rather than
        // queried per repository.
        Map<Integer, ReindexingQueueItem> allRepoStatuses
                = reindexQueueDao.getAllIndexingStatuses(1);

        for (SingleGitManager repository : repositories) {
            Repository view = new Repository();
            views.add(GProperties.Util.fillProperties(view, repository.getEntity(), jiraUtils));
            view.setLastIndexedDate(repository.getLastIndexedDate());
            // SSL details are added only when the flag is explicitly true; null counts as false.
            if(Boolean.TRUE.equals(sslVerificationInfo)) {
                view.setDisableSslVerification(repository.isDisableSslVerification());
            }
            // Status comes from the repository plus the queue snapshot, then is rendered with the
            // user's relative date formatter.
            RepositoryStatus status = GitManagerStatusCalculator.getRepoStatus(repository, i18nHelper, allRepoStatuses);
            view.setRepoStatus(RepoStatus.buildRepoStatus(status, getDateTimeFormatter(), revisionIndexer, i18nHelper));
        }

        return new ImmutablePair<>(views, totalCount);
    }

    /**
     * Paged repository listing for the admin UI. The response holds the folder id, root, last
     * indexed date, the current page, the total match count and the user's hour offset.
     */
    @GET
    @Path("repos")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRepositories(
            @QueryParam("id") Integer trackedFolderId,
            @QueryParam("limit") String limitStr,
            @QueryParam("offset") String offsetStr,
            @QueryParam("filter") String filter,
            @QueryParam("sslVerificationInfo") Boolean sslVerificationInfo
    ) {
        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }

        TrackedFolderResponse response = new TrackedFolderResponse();

        GitManager aggregatedGitManager = manager.getGitManager(trackedFolderId);
        if (aggregatedGitManager == null) {
            throw new NoSuchRepoException(trackedFolderId);
        }

        if (aggregatedGitManager.getIntegrationType() == null) {
            throw new IsNotIntegrationException();
        }

        // A blank value falls back to 0, so omitting limit returns no rows but still a total. A
        // non-numeric value makes Integer.parseInt throw NumberFormatException.
        int offset = StringUtils.isBlank(offsetStr) ? 0 : Integer.parseInt(offsetStr);
        int limit = StringUtils.isBlank(limitStr) ? 0 : Integer.parseInt(limitStr);

        response.setTrackedFolderId(aggregatedGitManager.getId());
        response.setRoot(aggregatedGitManager.getAbsoluteRoot());
        response.setLastScanned(aggregatedGitManager.getLastIndexedDate());

        Pair<List<Repository>, Integer> repos = getSubRepositories(aggregatedGitManager, limit, offset, filter, sslVerificationInfo);

        response.setRepositories(repos.getLeft());
        response.setTotalCount(repos.getRight());

        response.setTimeZoneOffset(getJsTimeZoneOffset());
        response.setSuccess(true);

        return Response.ok(response).build();
    }

    /**
     * Lists the configured integrations from IntegrationPropertiesHolder, serialized to a JSON
     * string the same way as getData.
     */
    @GET
    @Path("services")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getServices() throws IOException {
        Map<String, Object> map = new HashMap<>();
        map.put("services", integrationPropertiesHolder.getIntegrations());

        return Response.ok(new ObjectMapper().writeValueAsString(map)).build();
    }


    /**
     * Converts the user's zone to the browser convention, where the offset is negated and counted
     * west of UTC, but in whole hours. The offset in effect at the current date is used, so UTC+1
     * while one hour of DST applies gives -(3,600,000 + 3,600,000) / 3,600,000 = -2, and -1
     * otherwise. Integer division truncates, so UTC+5:30 (19,800,000 ms) gives -5.
     */
    private int getJsTimeZoneOffset() {
        return -timeZoneManager.getLoggedInUserTimeZone().getOffset(System.currentTimeMillis()) / 1000 / 60 / 60;
    }

    /**
     * Built per call; getSubRepositories calls it once per repository on the page. RELATIVE style
     * formats times relative to now for the logged-in user.
     */
    private DateTimeFormatter getDateTimeFormatter() {
        return dateTimeFormatterFactory.formatter().forLoggedInUser().withStyle(DateTimeStyle.RELATIVE);
    }

    /**
     * A new SimpleDateFormat per call, because that class is not thread-safe and this resource
     * serves requests concurrently. A null date gives "".
     */
    private String formatDate(Date date, TimeZone timeZone, Locale locale) {
        if (date == null) return "";
        SimpleDateFormat sdf = new SimpleDateFormat(TrackedFolderResource.DATE_FORMAT, locale);
        sdf.setTimeZone(timeZone);
        return sdf.format(date);
    }
}
