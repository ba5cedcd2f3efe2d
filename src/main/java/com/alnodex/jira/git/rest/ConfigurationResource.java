/*
 * Exports every repository configuration as a tab-separated file and imports such a file to
 * create, update or delete repositories. Import parses the rows into ImportedGitProperties, turns
 * null string fields into empty strings for columns present in the header, and checks which
 * deletions and SSH key conversions still need the user's confirmation. If any do, their lists go
 * back to the client; otherwise a background thread runs ConfigurationRunnable, which validates
 * every row, applies the rows one by one, queues reindexing and waits for it. Progress is shared
 * through currentTask, which getImportProgress reads while the client polls with the thread id
 * that import returned. importConfiguration is synchronized and refuses to start while the
 * previous thread is alive.
 */
package com.alnodex.jira.git.rest;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.alnodex.jira.git.ao.dao.SshKeyView;
import com.alnodex.jira.git.exceptions.AccessDeniedException;
import com.alnodex.jira.git.exceptions.GitPluginException;
import com.alnodex.jira.git.exceptions.params.ConfigurationImportException;
import com.alnodex.jira.git.exceptions.params.ConfigurationImportMessageException;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.async.ReindexingQueueItem;
import com.alnodex.jira.git.services.audit.AuditManager;
import com.alnodex.jira.git.services.csv.BeanToCsv;
import com.alnodex.jira.git.services.csv.CsvToBean;
import com.alnodex.jira.git.services.csv.GPEditorsMappingStrategy;
import com.alnodex.jira.git.services.csv.GitPropertiesMappingStrategy;
import com.alnodex.jira.git.services.csv.HeaderColumnNameMappingStrategy;
import com.alnodex.jira.git.services.csv.TextOnlyInputStreamReader;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitviewer.configuration.ProjectMappingManager;
import com.alnodex.jira.git.services.indexer.revisions.ProgressEntry;
import com.alnodex.jira.git.services.indexer.revisions.ReindexProgressMonitor;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.services.props.ImportedGitProperties;
import com.alnodex.jira.git.services.ssh.KeyManager;
import com.alnodex.jira.git.utils.JiraUtils;
import com.alnodex.jira.git.utils.ValidationUtil;

import java.beans.IntrospectionException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Rest service which handles import/export of the configuration.</p>
 *
 */
@Path( "/configuration" )
public class ConfigurationResource {

    /**
     * Id and full display name of an existing repository that the file marks for deletion but
     * whose deletion the client has not confirmed yet; these are returned in
     * UploadStatusResponse.reposToDelete.
     */
    @XmlRootElement
    @XmlAccessorType( XmlAccessType.PROPERTY )
    @JsonIgnoreProperties ( ignoreUnknown = true )
    static class RepositoryInfo {
        private Integer id;
        private String description;

        public RepositoryInfo() {
        }

        public RepositoryInfo(Integer id, String description) {
            this.id = id;
            this.description = description;
        }

        @XmlElement
        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        @XmlElement
        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

    /**
     * An SSH key named in the import that no repository mapping uses yet, but that existing
     * repositories use on the fly. repositoriesUsingTheKey holds their display names, each
     * followed by a space.
     */
    @XmlRootElement
    @XmlAccessorType( XmlAccessType.PROPERTY )
    @JsonIgnoreProperties ( ignoreUnknown = true )
    static class CommonSshKeyInfo {

        private Integer sshKeyId;
        private String sshKeyName;
        private String repositoriesUsingTheKey;

        public CommonSshKeyInfo() {
        }

        @XmlElement
        public Integer getSshKeyId() {
            return sshKeyId;
        }

        public void setSshKeyId(Integer sshKeyId) {
            this.sshKeyId = sshKeyId;
        }

        @XmlElement
        public String getSshKeyName() {
            return sshKeyName;
        }

        public void setSshKeyName(String sshKeyName) {
            this.sshKeyName = sshKeyName;
        }

        @XmlElement
        public String getRepositoriesUsingTheKey() {
            return repositoriesUsingTheKey;
        }

        public void setRepositoriesUsingTheKey(String repositoriesUsingTheKey) {
            this.repositoriesUsingTheKey = repositoriesUsingTheKey;
        }
    }

    /**
     * JSON body of both the import and the progress calls. Import sets threadId when work starts,
     * or reposToDelete and sshKeysToBeConverted when confirmation is needed. Progress sets
     * finished and progressEntries. Fields that are not set stay null.
     */
    @XmlRootElement( name = "UploadStatus" )
    @XmlAccessorType( XmlAccessType.PROPERTY )
    @JsonIgnoreProperties ( ignoreUnknown = true )
    public static class UploadStatusResponse extends DefaultRestResponse {

        private Long threadId;
        private Set<ProgressEntry> entries;
        private Boolean finished;
        private List<RepositoryInfo> reposToDelete;
        private List<CommonSshKeyInfo> sshKeysToBeConverted;

        public UploadStatusResponse() {
        }

        @XmlElement
        public Long getThreadId() {
            return threadId;
        }

        public void setThreadId( Long id ) {
            this.threadId = id;
        }

        // With PROPERTY access the property name comes from the getter, so the entries field is
        // exposed as progressEntries.
        @XmlElement
        public Set<ProgressEntry> getProgressEntries() {
            return entries;
        }

        public void setProgressEntries( Set<ProgressEntry> ent ) {
            this.entries = ent;
        }

        @XmlElement
        public Boolean isFinished() {
            return finished;
        }

        public void setFinished( Boolean finished ) {
            this.finished = finished;
        }

        // This getter has no @XmlElement, but under XmlAccessType.PROPERTY a public getter/setter
        // pair is still bound, so the list is serialized.
        public List<RepositoryInfo> getReposToDelete() {
            return this.reposToDelete;
        }

        public void setReposToDelete(List<RepositoryInfo> reposToDelete) {
            this.reposToDelete = reposToDelete;
        }

        public List<CommonSshKeyInfo> getSshKeysToBeConverted() {
            return this.sshKeysToBeConverted;
        }

        public void setSshKeysToBeConverted(List<CommonSshKeyInfo> sshKeysToBeConverted) {
            this.sshKeysToBeConverted = sshKeysToBeConverted;
        }
    }

    /**
     * State of one import run, shared between the worker thread and progress requests. The monitor
     * collects task and error entries. indexers collects ids returned by removals and reindex
     * queueing.
     */
    private static class ImportEntry {
        ReindexProgressMonitor monitor;
        List<String> indexers;

        public ImportEntry(ReindexProgressMonitor monitor){
            this.monitor = monitor;
            // A CopyOnWriteArrayList lets getImportProgress iterate the ids from a request thread
            // while the worker thread appends to the list, without a
            // ConcurrentModificationException.
            this.indexers = new CopyOnWriteArrayList<>();
        }
    }

    /**
     * Joins message and advice with " : " and skips the null parts. For example, "Clone failed"
     * and "Check credentials" give "Clone failed : Check credentials"; if both are null the result
     * is the empty string.
     */
    private static String formatErrorMsgGPE(GitPluginException ex) {
        final ArrayList<String> messages = new ArrayList<>();

        if (ex.getMessage() != null) {
            messages.add(ex.getMessage());
        }
        if (ex.getAdvice() != null) {
            messages.add(ex.getAdvice());
        }

        return StringUtils.join(messages, " : ");
    }

    private static String formatErrorMsg(Throwable ex) {
        // Falls back to toString() when the throwable has no message, so the monitor never
        // receives a null error text.
        return ex.getMessage() == null ? ex.toString() : ex.getMessage();
    }

    /**
     * Inner, non-static class, so it uses the enclosing resource's managers and i18nHelper. It
     * runs on configurationThread with the ImportEntry that importConfiguration created.
     */
    class ConfigurationRunnable implements Runnable {

        final List<ImportedGitProperties> loadedRepos;
        final ImportEntry entry;

        ConfigurationRunnable(ImportEntry entry, List<ImportedGitProperties> loadedRepos) {
            this.entry = entry;
            this.loadedRepos = loadedRepos;
        }

        @Override
        public void run() {
            // Sort repositories by their tracked folder
            loadedRepos.sort((o1, o2) -> {
                Integer o1ParentId = o1.getTrackedFolderId() != null ? o1.getTrackedFolderId().intValue() : -1;
                Integer o2ParentId = o2.getTrackedFolderId() != null ? o2.getTrackedFolderId().intValue() : -1;

                return o1ParentId.compareTo(o2ParentId);
            });

            // Check repositories for input errors and correctness before saving
            try {
                // Validation is shown as its own monitor task before anything is changed.
                entry.monitor.beginTask(i18nHelper.getText("git.import.validation"), 0);
                boolean validatedSuccessfully = validateLoadedRepositories(entry, loadedRepos);
                entry.monitor.endTask();

                // If any row is invalid, the run ends before the apply loop, so a partly valid
                // file changes no repository.
                if (!validatedSuccessfully) {
                    entry.monitor.addValidationError(i18nHelper.getText("git.import.error.validation.failed"));
                    return;
                }
            } catch (GitPluginException ex) {
                log.error("Error of validation.", ex);
                entry.monitor.addValidationError(formatErrorMsgGPE(ex));
                return;
            } catch (Throwable ex) {
                log.error("Error of validation.", ex);
                entry.monitor.addValidationError(formatErrorMsg(ex));
                return;
            }

            // A HashSet of ImmutablePair drops duplicate (id, source) pairs, so each repository is
            // queued at most once per reindex source.
            Set<Pair<Integer, ReindexSource>> changedRepositories = new HashSet<>();

            for ( ImportedGitProperties gitProperties: loadedRepos ) {
                try {
                    // Label for progress messages: the first non-empty value among display name,
                    // origin, real root and id. For example, an empty display name with origin
                    // "git@host:a.git" gives the origin. If all are empty the label is null.
                    String identification = firstNotEmpty(
                            gitProperties.getDisplayName(),
                            gitProperties.getOrigin(),
                            gitProperties.getRealRoot(),
                            gitProperties.getId() == null ? null : gitProperties.getId().toString());

                    // Rows with an id refer to existing repositories and are deleted or updated.
                    // Rows without an id are created, even when their delete column is set.
                    if (gitProperties.getId() != null) {
                        // By the time this thread runs, importConfiguration has checked that every
                        // id marked for deletion was confirmed. The id returned by
                        // removeRepository joins indexers, so the thread also waits for the
                        // removal to be processed.
                        if (doesDeletePropertyConfirmDeletion(gitProperties)) {
                            entry.monitor.beginTask(i18nHelper.getText("git.import.delete", identification), 0);
                            entry.indexers.add(multipleRepoManager.removeRepository(gitProperties.getId(), false));
                        } else if (null == validationUtil.validateRealRoot(
                                gitProperties.getRealRoot(), gitProperties.isAbsoluteRoot(),
                                gitProperties.getId(), gitProperties.getEnableFetches(), gitProperties.getIntegrationType())) {
                            entry.monitor.beginTask(i18nHelper.getText("git.import.updating", identification), 0);

                            // Fill mapped projects from server if necessary
                            Collection<Long> mappedProjects = gitProperties.getMappedProjectIds();

                            // A null mapping means the file gave no project ids, so the
                            // repository's current mappings are read and kept. An empty collection
                            // is passed through as is.
                            if (mappedProjects == null) {
                                mappedProjects = projectMappingManager.getMappingProjectsForRepository(gitProperties.getId());
                            }

                            GitManager gitManager = multipleRepoManager.updateRepository(gitProperties.getId(), gitProperties, mappedProjects);

                            // isDisabled of null counts as enabled. Only repositories not
                            // explicitly disabled are queued for reindexing.
                            if (!Boolean.TRUE.equals(gitManager.isDisabled())) {
                                changedRepositories.add(new ImmutablePair<>(gitManager.getId(), ReindexSource.REPOSITORY_UPDATE));
                            }
                        }
                    } else {
                        entry.monitor.beginTask(i18nHelper.getText("git.import.creating", identification), 0);

                        // The monitor is passed so that setup can report its own progress. Mapped
                        // project ids are passed exactly as read, including null.
                        GitManager gitManager = multipleRepoManager.setupRepository( gitProperties, gitProperties.getMappedProjectIds(), entry.monitor );
                        if (!Boolean.TRUE.equals(gitManager.isDisabled())) {
                            changedRepositories.add(new ImmutablePair<>(gitManager.getId(), ReindexSource.INITIAL_REINDEX));
                        }
                    }
                } catch ( GitPluginException ex ) {
                    log.error("Error adding repository {}", StringUtils.firstNonBlank(gitProperties.getOrigin(), gitProperties.getFullDisplayName()), ex);
                    entry.monitor.addError(formatErrorMsgGPE( ex ));
                } catch ( Throwable ex ) {
                    log.error("Error adding repository {}", StringUtils.firstNonBlank(gitProperties.getOrigin(), gitProperties.getFullDisplayName()), ex);
                    entry.monitor.addError(formatErrorMsg( ex ));
                }
                // Closes the row's task whether the row succeeded or failed.
                entry.monitor.endTask();
            }

            // Queue all repositories which where set up or updated for re-indexing
            for (Pair<Integer, ReindexSource> changedRepoData : changedRepositories) {
                // Queueing starts only after every row has been applied. The returned ids join
                // indexers so that getImportProgress can show the queue items' messages.
                entry.indexers.add(reindexQueueManager.putToQueueReindex(changedRepoData.getKey(), changedRepoData.getValue(), 24));
            }

            // Wait for the indexing to finish
            for (String reindexId : entry.indexers) {
                // The thread stays alive until each removal and reindex id has been processed.
                // This is why getImportProgress reports finished only after indexing is done.
                multipleRepoManager.waitForReindexQueueProcessed(reindexId, true);
            }

        }

        /**
         * Returns the first item that is neither null nor empty. Whitespace-only strings count as
         * non-empty. Returns null when there is no such item or no items at all.
         */
        private String firstNotEmpty(String... items) {
            for (String item : items) {
                if (StringUtils.isNotEmpty(item)) {
                    return item;
                }
            }

            return null;
        }

        /**
         * Check loaded repositories contain valid values before configuration is touched
         * to have valid progress messages displayed to the user.
         *
         * @param entry         Import entry whose progress monitor is used to append validation messages.
         * @param loadedRepos   List of loaded repositories from the imported file to validate.
         * @return  {@code true} If the validation succeeds, otherwise {@code false}
         */
        private boolean validateLoadedRepositories(ImportEntry entry, List<ImportedGitProperties> loadedRepos) {
            // Starts at 2, the first line after the header, and grows by one for each row in list
            // order. It is used in the validators' messages.
            int lineNumber = 2;
            for (ImportedGitProperties loadedRepo : loadedRepos) {
                // When only root is given, the real root and the absolute flag are derived from
                // it. The row itself is changed, so the apply loop later uses the derived values.
                if (StringUtils.isEmpty(loadedRepo.getRealRoot()) && StringUtils.isNotEmpty(loadedRepo.getRoot())) {
                    final ImmutablePair<String, Boolean> rootPair = jiraUtils.getRelativeRepositoryRoot(loadedRepo.getRoot());
                    loadedRepo.setRealRoot(rootPair.getLeft());
                    loadedRepo.setAbsoluteRoot(rootPair.getRight());
                }

                // The checks are chained with ||, so for a row they stop at the first failure. The
                // method returns false at the first invalid row and leaves later rows unchecked.
                // Each validator records its own message in the monitor.
                if (!validationUtil.validateRealRoot(
                            loadedRepo.getRealRoot(),
                            loadedRepo.isAbsoluteRoot(),
                            loadedRepo.getId(),
                            loadedRepo.getEnableFetches(),
                            loadedRepo.getIntegrationType(),
                            entry.monitor) ||
                    !validationUtil.validateIntegration(
                            loadedRepo.getId(),
                            loadedRepo.getIntegrationType(),
                            lineNumber,
                            entry.monitor) ||
                    !validationUtil.validateOrigin(
                            loadedRepo.getOrigin(),
                            loadedRepo.getIntegrationType(),
                            entry.monitor) ||
                    !validationUtil.validateProjects(
                            loadedRepo.getMappedProjectIds(),
                            lineNumber,
                            entry.monitor) ||
                    !validationUtil.validateMapping(
                            loadedRepo,
                            lineNumber,
                            entry.monitor) ||
                    !validationUtil.validateTagsFilter(
                            loadedRepo.getTagsFilter(),
                            lineNumber,
                            entry.monitor) ||
                    !validationUtil.validateAPIPath(
                            loadedRepo.getApiPath(),
                            loadedRepo.getIntegrationType(),
                            lineNumber,
                            entry.monitor) ||
                    !validationUtil.validateFolderDepth(
                            loadedRepo.getFolderDepth(),
                            loadedRepo.getIntegrationType(),
                            lineNumber,
                            entry.monitor) ||
                    !validationUtil.validateJmesspath(
                            loadedRepo.getApiFilter(),
                            lineNumber,
                            entry.monitor) ||
                    !validationUtil.validateAwsRegion(
                            loadedRepo.getAwsRegion(),
                            loadedRepo.getIntegrationType(),
                            lineNumber,
                            entry.monitor) ||
                    !validationUtil.validateRepositoryKey(
                            loadedRepo.getRepositoryKey(),
                            lineNumber,
                            entry.monitor) ||
                    !validationUtil.validateRefSpec(
                            loadedRepo.getRefSpecCustom(),
                            lineNumber,
                            entry.monitor)) {
                    return false;
                }

                lineNumber++;
            }

            return true;
        }
    }

    private static final Logger log = LoggerFactory.getLogger( ConfigurationResource.class );

    /**
     * Compared case-insensitively with a row's delete column. Any other value, or null, means keep
     * the repository.
     */
    private static final String DELETE_VALUE = "delete";
    /**
     * The same delimiter is used to write the export and to read the import, so an exported file
     * can be imported again.
     */
    private static final char TAB_DELIMITER = '\t';

    private final MultipleGitRepositoryManager multipleRepoManager;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final ReindexQueueManager reindexQueueManager;
    private final ProjectMappingManager projectMappingManager;
    private final KeyManager keyManager;
    private final JiraUtils jiraUtils;
    private final ValidationUtil validationUtil;
    private final I18nHelper i18nHelper;
    private final AuditManager auditManager;

    /**
     * Replaced at each import and read both by the worker thread and by progress requests.
     */
    private ImportEntry currentTask;
    /**
     * The last import thread started. Its id is the token clients pass to getImportProgress, and
     * isAlive() decides both busy and finished.
     */
    private Thread configurationThread;

    public ConfigurationResource(final MultipleGitRepositoryManager multipleRepoManager,
                                 final GitPluginPermissionManager gitPluginPermissionManager,
                                 final ReindexQueueManager reindexQueueManager,
                                 final ProjectMappingManager projectMappingManager,
                                 final KeyManager keyManager,
                                 final JiraUtils jiraUtils,
                                 final ValidationUtil validationUtil,
                                 final AuditManager auditManager,
                                 final I18nHelper i18nHelper) {
        this.multipleRepoManager = multipleRepoManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.reindexQueueManager = reindexQueueManager;
        this.projectMappingManager = projectMappingManager;
        this.keyManager = keyManager;
        this.jiraUtils = jiraUtils;
        this.validationUtil = validationUtil;
        this.auditManager = auditManager;
        this.i18nHelper = i18nHelper;
    }

    /**
     * Replaces currentTask with a fresh monitor and an empty list of ids, which drops the progress
     * of the previous import. importConfiguration calls this before parsing, even when it then
     * starts no thread.
     */
    void initializeProgress() {
        currentTask = new ImportEntry(new ReindexProgressMonitor());
    }

    /**
     * Treats the header as invalid when the mapping strategy finds no property for column 0 or
     * introspection fails. Both cases throw the same keyed ConfigurationImportException.
     */
    private void validateHeader(HeaderColumnNameMappingStrategy<ImportedGitProperties> headerColumnNameMappingStrategy) {
        try {
            if (headerColumnNameMappingStrategy.findDescriptor(0) == null) {
                throw new ConfigurationImportException("git.import.error.invalid.header");
            }
        } catch (IntrospectionException ie) {
            throw new ConfigurationImportException("git.import.error.invalid.header");
        }
    }

    @GET
    @Produces( "text/tab-separated-values" )
    public Response exportConfiguration() {
        if ( !gitPluginPermissionManager.hasAdminAccess() ){
            throw new AccessDeniedException();
        }

        if (multipleRepoManager.areRepositoriesLoading()) {
            return Response.temporaryRedirect(URI.create("../../../secure/GIJViewGitRepositories.jspa")).build();
        }

        final List<GProperties> collection = new ArrayList<>();

        // The collection is built now, so the file reflects the repositories at request time even
        // though it is written later.
        final Collection<GitManager> gitManagers = multipleRepoManager.getGitManagerList();
        for ( GitManager gitManager : gitManagers ) {
            final ImportedGitProperties gitProperties = new ImportedGitProperties(jiraUtils);
            // Each exported row is an ImportedGitProperties filled from the stored entity plus the
            // manager's web linking, SSL, SSH key and project mapping values.
            GProperties.Util.fillProperties( gitProperties, gitManager.getEntity(), jiraUtils);

            GProperties.Util.setWebLinking(gitProperties, gitManager.getWebLink());
            gitProperties.setDisableSslVerification(gitManager.isDisableSslVerification());
            gitProperties.setSshKeyId(gitManager.getSshKeyId());
            gitProperties.setProjectMapping(multipleRepoManager.getMappingProjectsForRepository(gitManager.getId()));
            // The GitHub App PEM, client id, client secret and webhook secret are cleared, so
            // these values are never written into the exported file.
            gitProperties.setGithubAppPem(null);
            gitProperties.setGithubAppClientId(null);
            gitProperties.setGithubAppClientSecret(null);
            gitProperties.setGithubAppWebhookSecret(null);

            collection.add( gitProperties );
        }

        final Response.ResponseBuilder resp = Response.ok();
        resp.header("Content-disposition", "attachment;filename=repository-config.tsv");
        // The lambda runs when the response body is written, after auditing and return.
        // OutputStreamWriter without a charset uses the platform default encoding.
        resp.entity( (StreamingOutput) outputStream -> {
            final Writer out = new BufferedWriter(
                    new OutputStreamWriter(outputStream)
            );

            // Uses no quote character, a backslash escape and "\n" line ends, with tabs between
            // columns.
            try (final CSVWriter csvWriter = new CSVWriter(out, TAB_DELIMITER, CSVWriter.NO_QUOTE_CHARACTER, '\\', "\n")) {
                try {
                    new BeanToCsv<GProperties>().write(new GitPropertiesMappingStrategy(), csvWriter, collection);
                } catch (IntrospectionException ex) {
                    // StreamingOutput.write may only throw IOException or WebApplicationException,
                    // so the IntrospectionException is wrapped.
                    throw new WebApplicationException(ex);
                }
                csvWriter.flush();
            }
        });
        // Export is audited as a bulk change with true; import passes false.
        auditManager.auditBulkChangeOperation(true);

        return resp.build();
    }

    /**
     * Builds one CommonSshKeyInfo for each key id that keyManager still knows. Ids whose key
     * lookup returns null are skipped. For example, key 5 used by repositories "a" and "b" gives
     * "a b ".
     */
    private List<CommonSshKeyInfo> generateSshKeysOnFlyInfo(Map<Integer, Collection<SingleGitManager>> onflyInfo) {
        List<CommonSshKeyInfo> result = new ArrayList<>();

        for (Map.Entry<Integer, Collection<SingleGitManager>> sshKeyOnflyInfo: onflyInfo.entrySet()) {
            Integer sshKeyId = sshKeyOnflyInfo.getKey();
            SshKeyView sshKey = keyManager.getKey(sshKeyId);

            if (sshKey != null) {
                StringBuilder repositories = new StringBuilder();
                for (GitManager repo: sshKeyOnflyInfo.getValue()) {
                    repositories.append(repo.getDisplayName()).append(" ");
                }

                final CommonSshKeyInfo info = new CommonSshKeyInfo();
                info.setSshKeyId(sshKeyId);
                info.setSshKeyName(sshKey.getKeyName());
                info.setRepositoriesUsingTheKey(repositories.toString());
                result.add(info);
            }
        }

        return result;
    }

    @POST
    @Produces( "application/json" )
    @RequiresXsrfCheck
    public synchronized Response importConfiguration(@MultipartFormParam("file") final FilePart config, @MultipartFormParam("confirmed-delete[]") List<FilePart> confirmedDelete, @MultipartFormParam("confirmed-sshkeys[]") List<FilePart> confirmedSshKeys) throws IOException {
        final UploadStatusResponse response = new UploadStatusResponse();

        if ( !gitPluginPermissionManager.hasAdminAccess() ){
            throw new AccessDeniedException();
        }

        if ( configurationThread != null && configurationThread.isAlive() ) {
            throw new ConfigurationImportException( "git.import.error.resource.busy" );
        }

        initializeProgress();

        // Without a file part nothing is parsed and the response carries no fields, but the call
        // is still audited.
        if ( config != null ) {
            try (final Reader reader = new BufferedReader( new TextOnlyInputStreamReader( config.getInputStream() ))) {
                try (final CSVReader csvReader = new CSVReader( reader, TAB_DELIMITER )) {
                    final CsvToBean<ImportedGitProperties> csvToBean = new CsvToBean<>();
                    final HeaderColumnNameMappingStrategy<ImportedGitProperties> headerColumnNameMappingStrategy = new GPEditorsMappingStrategy();

                    final List<ImportedGitProperties> loadedRepos = csvToBean.parse( headerColumnNameMappingStrategy, csvReader );
                    // Columns whose names start with mainBranch, group or githubApp keep null
                    // values instead of being turned into empty strings.
                    postProcess( loadedRepos, headerColumnNameMappingStrategy.getHeaders(), "mainBranch", "group", "githubApp");

                    validateHeader(headerColumnNameMappingStrategy);

                    final Set<Integer> confirmedSshKeysSet = new HashSet<Integer>();
                    // Each confirmed id is read with Integer.parseInt, so a non-numeric value
                    // throws NumberFormatException out of this method before any thread starts.
                    for (FilePart part : confirmedSshKeys) {
                        confirmedSshKeysSet.add(Integer.parseInt(part.getValue()));
                    }
                    final Set<Integer> confirmedDeleteSet = new HashSet<Integer>();
                    for (FilePart part : confirmedDelete) {
                        confirmedDeleteSet.add(Integer.parseInt(part.getValue()));
                    }

                    final List<RepositoryInfo> reposToDelete = new ArrayList<>();
                    final Collection<Integer> newlyAssociatedSshKeys = new HashSet<>();

                    for (ImportedGitProperties gitProperty: loadedRepos) {
                        final Integer repoId = gitProperty.getId();
                        // An id marked for deletion that has no repository aborts the whole import
                        // with a message. Only deletions not yet confirmed are listed.
                        if (doesDeletePropertyConfirmDeletion(gitProperty) && repoId != null) {
                            final GitManager repository = multipleRepoManager.getGitManager(repoId);
                            if (repository == null) {
                                throw new ConfigurationImportMessageException(i18nHelper.getText("git.import.error.could.not.delete.repository", repoId));
                            }
                            if (!confirmedDeleteSet.contains(repoId)) {
                                reposToDelete.add(new RepositoryInfo(repoId, repository.getFullDisplayName()));
                            }
                        }
                        // SSH key ids the client has not confirmed are collected for the
                        // conversion check below.
                        if (gitProperty.getSshKeyId() != null && !confirmedSshKeysSet.contains(gitProperty.getSshKeyId())) {
                            newlyAssociatedSshKeys.add(gitProperty.getSshKeyId());
                        }
                    }

                    List<CommonSshKeyInfo> convertedSshKeys = new ArrayList<>();
                    if (!newlyAssociatedSshKeys.isEmpty()) {
                        // Keeps only keys that no repository mapping uses yet and that keyManager
                        // knows. For example, file keys {3,5,8}, with 3 already mapped and 8
                        // unknown, leave {5}. Key 5 is reported only if some repository uses it on
                        // the fly.
                        Set<Integer> currentlyAssociatedKeys = multipleRepoManager.getMappingRepositoriesForSshKeys().keySet();
                        newlyAssociatedSshKeys.removeAll(currentlyAssociatedKeys);
                        newlyAssociatedSshKeys.retainAll(keyManager.getSshIdsList());

                        if (!newlyAssociatedSshKeys.isEmpty()) {
                            Map<Integer, Collection<SingleGitManager>> onflySshKeysInfo = multipleRepoManager.getOnFlyMappingRepositoriesForSshKeys();
                            Map<Integer, Collection<SingleGitManager>> newlyAssociatedOnflyInfo = new HashMap<>();

                            for (Integer sshKeyId : newlyAssociatedSshKeys) {
                                if (onflySshKeysInfo.containsKey(sshKeyId)) {
                                    newlyAssociatedOnflyInfo.put(sshKeyId, onflySshKeysInfo.get(sshKeyId));
                                }
                            }

                            convertedSshKeys = generateSshKeysOnFlyInfo(newlyAssociatedOnflyInfo);
                        }
                    }

                    // A thread starts only when nothing is left to confirm, and its id is returned
                    // for polling. Otherwise the lists are returned and nothing is changed,
                    // although currentTask has already been reset.
                    if (reposToDelete.isEmpty() && convertedSshKeys.isEmpty()) {
                        configurationThread = new Thread(new ConfigurationRunnable( currentTask, loadedRepos ), "alnodex-gitplugin-ConfigurationResource-thread" );
                        configurationThread.start();

                        response.setThreadId( configurationThread.getId() );
                    }
                    else {
                        if (!reposToDelete.isEmpty()) {
                            response.setReposToDelete(reposToDelete);
                        }
                        if (!convertedSshKeys.isEmpty()) {
                            response.setSshKeysToBeConverted(convertedSshKeys);
                        }
                    }
                }
            }
        }
        auditManager.auditBulkChangeOperation(false);

        return Response.ok( response ).build();
    }

    /**
     * Uses reflection on GProperties' declared methods to find getters that return String and
     * setters whose first parameter is String, keyed by property name. For each row and each
     * header column not matching an ignored prefix, a null value is replaced with "". Columns in
     * the file therefore become "" when empty, while columns absent from the header stay null.
     * Header names must equal property names exactly to match.
     */
    private void postProcess( final List<? extends GProperties> loadedRepos, final List<String> headers, final String... ignoreHeaders ) {
        final Map<String, Method> setters = new HashMap<>();
        final Map<String, Method> getters = new HashMap<>();
        final Method[] methods = GProperties.class.getDeclaredMethods();

        for (Method method : methods) {
            // Drops the three-letter prefix and lowercases the next character; for example,
            // "getApiPath" becomes "apiPath".
            final String keyName = method.getName().substring(3, 4).toLowerCase() + method.getName().substring(4);
            if (method.getName().startsWith("get")){
                if (method.getReturnType() == String.class) {
                    getters.put(keyName, method);
                }
            } else if (method.getName().startsWith("set")){
                if (method.getParameterTypes().length > 0 && method.getParameterTypes()[0] == String.class) {
                    setters.put(keyName, method);
                }
            }
        }

        for (GProperties gProperties: loadedRepos) {
            for (String header : headers) {
                boolean skip = false;
                // Prefix match: "githubAppPem" is skipped because of "githubApp", and "groupName"
                // because of "group".
                for (int i = 0; !skip && i < ignoreHeaders.length; i++) {
                    skip = header.startsWith(ignoreHeaders[i]);
                }
                if (skip) {
                    log.debug("Post processing for the '{}' header is ignored.", header);
                    continue;
                }
                try {
                    final Method getter = getters.get(header);
                    if (getter != null) {
                        final Object value = getter.invoke(gProperties);
                        if (value == null) {
                            final Method setter = setters.get(header);
                            if (setter != null) {
                                setter.invoke(gProperties, "");
                            }
                        }
                    }
                } catch (InvocationTargetException | IllegalAccessException ex) {
                    log.error("Failed to post-process property {}", header, ex);
                }
            }
        }
    }

    @GET
    @Path( "/progress" )
    @Produces( "application/json" )
    public Response getImportProgress( @QueryParam( "thread_id" ) Long threadId ) {
        final UploadStatusResponse response = new UploadStatusResponse();

        if ( configurationThread != null ) {
            // A matching id reports finished once the thread is no longer alive. A missing or
            // different id adds an error to the current monitor on every such call and reports
            // finished.
            if (threadId != null && configurationThread.getId() == threadId) {
                response.setFinished( !configurationThread.isAlive() );
            }
            else {
                currentTask.monitor.addError(i18nHelper.getText("git.import.error.wrong.id"));
                response.setFinished(true);
            }

            // A LinkedHashSet keeps the monitor entries first and then each queue item's messages,
            // in order, and drops entries that ProgressEntry equality treats as duplicates.
            final Set<ProgressEntry> entries = new LinkedHashSet<>(currentTask.monitor.getEntries());

            for (String reindexId: currentTask.indexers) {
                final ReindexingQueueItem reindexingQueueItem = reindexQueueManager.getReindexQueueItem(reindexId);
                // Queue items the manager no longer returns are skipped.
                if (null != reindexingQueueItem) {
                    entries.addAll(
                            reindexingQueueItem.getMessages().stream().map(ProgressEntry::new).collect(Collectors.toList())
                    );
                }
            }

            response.setProgressEntries( entries );
        }

        return Response.ok( response ).build();
    }

    private boolean doesDeletePropertyConfirmDeletion(ImportedGitProperties gitProperties) {
        // equalsIgnoreCase(null) is false, so a row with no delete value is never deleted;
        // "DELETE" or "Delete" both count as delete.
        return DELETE_VALUE.equalsIgnoreCase(gitProperties.getDelete());
    }

}
