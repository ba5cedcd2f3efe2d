/*
 * Manages one Git repository on disk through JGit for a Jira repository entity. It opens the
 * repository on activation and answers read queries: file contents, diffs, log ranges, merge
 * bases, branches, tags, notes and directory listings. It also fetches from the remote. Reads of
 * the managed repository borrow a reference-counted JGitRepositorySmartPtr from getJGitRepository
 * and close it in try-with-resources; activate swaps in a new pointer and deactivate releases the
 * current one, so a reader that already holds a reference keeps its repository until it closes.
 * Indexing state lives in the shared CachedRepositoryInfo, settings are written to the entity and
 * saved through the DAO, and tag topologies are built here and stored by TagsManager. Short branch
 * names become full refs by a prefix rule that depends on whether the repository is bare and
 * whether fetches are enabled.
 */
package com.alnodex.jira.git.services.gitmanager;

import com.atlassian.core.exception.InfrastructureException;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.common.git.Util;
import com.alnodex.common.git.diff.DiffUtils;
import com.alnodex.common.git.diff.bean.DiffResult;
import com.alnodex.jira.git.ao.dao.GitRepositoryDao;
import com.alnodex.jira.git.ao.dao.GitRepositoryView;
import com.alnodex.jira.git.ao.dao.UserPatView;
import com.alnodex.jira.git.exceptions.internal.InactiveRepositoryException;
import com.alnodex.jira.git.exceptions.internal.InternalNoSuchRepoException;
import com.alnodex.jira.git.exceptions.repository.BadRepositoryPropertyException;
import com.alnodex.jira.git.jiraservices.jobs.GitStatistics;
import com.alnodex.jira.git.services.gitmanager.visitors.Visitor;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.CachedRepositoryInfo;
import com.alnodex.jira.git.services.indexer.revisions.LogEntryCache;
import com.alnodex.jira.git.services.indexer.revisions.LogEntryCacheImpl;
import com.alnodex.jira.git.services.indexer.revisions.NoteInfo;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfoNoCommit;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.RepoApi;
import com.alnodex.jira.git.services.integration.model.MergeRequest;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.services.props.GitPropertyKey;
import com.alnodex.jira.git.services.ssh.MyTransportConfigCallback;
import com.alnodex.jira.git.services.ssh.factories.OnFlySshdKeyManager;
import com.alnodex.jira.git.services.ssh.factories.SshSessionFactoryFactory;
import com.alnodex.jira.git.services.tags.GitTag;
import com.alnodex.jira.git.services.tags.TagsManager;
import com.alnodex.jira.git.services.tags.TagsTopology;
import com.alnodex.jira.git.services.tags.TagsTopologySearcherImpl;
import com.alnodex.jira.git.services.weblinks.WebLinkDao;
import com.alnodex.jira.git.utils.JGitUtils;
import com.alnodex.jira.git.utils.JiraUtils;
import com.alnodex.jira.git.utils.LogUtils;
import com.alnodex.jira.git.utils.ProxyManager;
import com.alnodex.jira.git.utils.ValidationUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListNotesCommand;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.ShowNoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.errors.RevWalkException;
import org.eclipse.jgit.errors.TransportException;
import com.alnodex.common.git.blobmanagement.BinaryFileRemover;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.internal.storage.file.GC;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.lib.TextProgressMonitor;
import org.eclipse.jgit.notes.Note;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.RevWalkUtils;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.storage.pack.PackConfig;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.TrackingRefUpdate;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.PathFilterGroup;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single-repository implementation of the manager. getRepositories returns a one-element list
 * containing this instance, and accept hands this instance to the visitor, so callers that expect
 * several repositories can treat it the same way. Entity, DAO, cached info and the active/inactive
 * state come from AbstractGitManager.
 */
public class SingleGitManagerImpl extends AbstractGitManager implements SingleGitManager {

    private static final Logger log = LoggerFactory.getLogger(SingleGitManagerImpl.class);

    /**
     * Prefix for remote-tracking branches. getPrefixByBranch uses it for non-bare repositories
     * with fetches enabled, and resolvePrefix returns it when only the remote ref exists or the
     * remote ref contains the local one.
     */
    private static final String REF_PREFIX_REMOTE    = "refs/remotes/origin/";
    /**
     * Prefix for local branches. Bare repositories always use it, fixHead builds the main branch
     * ref with it, and resolvePrefix returns it when the local ref is the only one, is newer, or
     * has diverged.
     */
    private static final String REF_PREFIX_LOCAL     = "refs/heads/";
    /**
     * Prepended to a short tag name before findRef, so "v1.0" is looked up as refs/tags/v1.0.
     */
    private static final String REF_TAG_PREFIX       = "refs/tags/";
    /**
     * Used both to select note namespaces among all refs and to rebuild the full notes ref from
     * the short namespace keys before listing or showing notes.
     */
    private static final String REF_NOTES_PREFIX     = "refs/notes/";
    /**
     * A branch name that already starts with this is taken as a full ref name, so
     * getPrefixByBranch returns an empty prefix for it. Bare repositories with the changes refspec
     * also use it as the prefix for names starting with "changes/".
     */
    private static final String REF_REFS_PREFIX      = "refs/";
    /**
     * Initial size of the per-line byte buffer in getFileContent, 1,048,576 bytes; the buffer
     * doubles whenever a single line fills it.
     */
    private static final int    BUFFER_SIZE          = 1024 * 1024;
    /**
     * Matches a whole change ref with a two-digit shard and captures "change/patchset". For
     * example, refs/changes/45/12345/2 yields "12345/2", while refs/changes/5/12345/2 does not
     * match because the shard must be exactly two digits.
     */
    private final Pattern CHANGE_BRANCH_REGEXP = Pattern.compile("refs/changes/\\d\\d/(\\d+/\\d+)");
    /**
     * Second choice for the main branch in updateMainBranch, tried after Constants.MASTER.
     */
    private static final String MAIN = "main";

    /**
     * The only source getLogEntry consults. When it is null, getLogEntry returns null for every
     * revision.
     */
    private final LogEntryCache logEntryCache;

    /**
     * Copied into each LogEntryCacheKey by getLogEntryCacheKey. getLogEntry sets it only for the
     * length of a call that asks for suppression and resets it to false before returning.
     */
    private boolean suppressMissedRevisionWarning = false;

    private final SshSessionFactoryFactory sshSessionFactoryFactory;
    private final DiffUtils diffUtils;
    /**
     * Loads, saves and removes TagsTopology objects keyed by this repository's id.
     */
    private final @Nonnull TagsManager tagsManager;

    /**
     * Set by activateWithoutIndex and cleared by activate once the root directory checks have
     * passed.
     */
    private boolean activeWithoutIndex = false;

    /**
     * Starts as an empty pointer whose repository is null, so reads before activation see a null
     * raw repository. The field is volatile so that getJGitRepository in other threads sees the
     * pointer that activate installs.
     */
    private volatile JGitRepositorySmartPtr jGitRepositorySmartPtr = new JGitRepositorySmartPtr();

    /**
     * Reference-counted holder of one opened JGit Repository. openCount starts at 1 for the
     * manager's own reference, each borrower adds one and each close removes one. When the count
     * drops to zero or below, the repository is closed once. Example: owner 1, two readers make 3,
     * deactivate makes 2, and after both readers close the count is 0 and the repository closes.
     */
    public static class JGitRepositorySmartPtr implements AutoCloseable {
        private final Repository repository;
        /**
         * False for the empty pointer, so close never calls close on a null repository. The
         * compare-and-set in close lets only the first release that reaches zero close the
         * repository.
         */
        private final AtomicBoolean repoIsOpened = new AtomicBoolean(false);
        private final AtomicInteger openCount = new AtomicInteger(1);

        /**
         * Opens the repository through RootValidationUtil. Any IOException goes to activate, which
         * then deactivates the manager with a "no connection" message.
         */
        private JGitRepositorySmartPtr(String absoluteRoot) throws IOException {
            this.repository = ValidationUtil.RootValidationUtil.initializeRepoByRoot(new File(absoluteRoot));
            repoIsOpened.set(true);
        }

        /**
         * Empty pointer used before the first activation. getRawJGitRepository returns null from
         * it, which getFilesOfDirectory, setTrustFolderStat and setDisableSslVerification check
         * for.
         */
        private JGitRepositorySmartPtr() {
            this.repository = null;
            repoIsOpened.set(false);
        }

        /**
         * Increments without checking the current count, so it can raise a count from zero or
         * below. getJGitRepository calls it only for a pointer that was released but is still the
         * current one.
         */
        private JGitRepositorySmartPtr returnNewJGitRepositoryReference() {
            openCount.incrementAndGet();
            return this;
        }

        /**
         * Adds one reference only while the count is still above zero; false once it was released.
         */
        private boolean tryAddReference() {
            // The compare-and-set loop retries when another thread changed the count between the
            // read and the update, so concurrent borrows and closes do not lose increments. It
            // also refuses to revive a pointer that has already dropped to zero.
            int count;
            do {
                count = openCount.get();
                if (count <= 0) return false;
            } while (!openCount.compareAndSet(count, count + 1));
            return true;
        }

        public Repository getRawJGitRepository() {
            return this.repository;
        }

        /**
         * Every getJGitRepository call must be matched by one close, which try-with-resources does
         * in this class.
         */
        @Override
        public void close() {
            if (openCount.decrementAndGet() <= 0) {
                // Without this compare-and-set, a pointer handed out again after release and then
                // closed a second time would close the JGit repository twice.
                if (repoIsOpened.compareAndSet(true, false)) {
                    this.repository.close();
                }
            }
        }
    }

    /**
     * The collaborators are stored before setup runs. setup(false) throws
     * InternalNoSuchRepoException for a null entity unless the superclass's isUpdateOptional check
     * lets it return.
     */
    public SingleGitManagerImpl(final @Nonnull GitRepositoryView entity, final @Nonnull GitRepositoryDao dao, WebLinkDao webLinkDao,
                                final @Nonnull CachedRepositoryInfo cachedInfo, SshSessionFactoryFactory sshSessionFactoryFactory,
                                final @Nonnull ApplicationProperties applicationProperties, JiraUtils jiraUtils, final @Nonnull DiffUtils diffUtils,
                                final @Nonnull TagsManager tagsManager, final @Nonnull I18nHelper i18nHelper, final @Nonnull GlobalSettingsManager globalSettingsManager,
                                LogEntryCache logEntryCache, RepositoryStatusManager repositoryStatusManager, Runnable setGlobalCallback) {
        super(entity, dao, webLinkDao, cachedInfo, applicationProperties, i18nHelper, jiraUtils, repositoryStatusManager, globalSettingsManager, setGlobalCallback);
        this.sshSessionFactoryFactory = sshSessionFactoryFactory;
        this.diffUtils = diffUtils;
        this.tagsManager = tagsManager;
        this.logEntryCache = logEntryCache;
        setup(false);
    }

    /**
     * Borrows a reference to the current pointer. If tryAddReference fails and the field still
     * holds the same pointer, which is the state deactivate leaves, that pointer is handed out
     * anyway by raising its count. If activate replaced the field in the meantime, the loop
     * retries with the new pointer. The caller must close the result.
     */
    @Override
    public JGitRepositorySmartPtr getJGitRepository() {
        while (true) {
            // The volatile field is read once into a local so that the identity comparison below
            // tests the same object that was tried.
            JGitRepositorySmartPtr ptr = this.jGitRepositorySmartPtr;
            if (ptr.tryAddReference()) return ptr;
            // Released but not replaced (deactivated): hand it out as before.
            if (ptr == this.jGitRepositorySmartPtr) return ptr.returnNewJGitRepositoryReference();
        }
    }

    @Override
    public String getLastIndexedRef() {
        // Indexing state comes from the shared cached info object, not from the repository itself.
        CachedRepositoryInfo.Info info = getCachedInfo().getInfo();
        return info.getLastIndexedRef();
    }

    @Override
    public void setLastIndexedRef(String branchName) {
        CachedRepositoryInfo.Info info = getCachedInfo().getInfo();
        info.setLastIndexedRef(branchName);
    }

    @Override
    public long getLastIndexedCommitDate() {
        CachedRepositoryInfo.Info info = getCachedInfo().getInfo();
        // When no commit date has been recorded yet, Long.MAX_VALUE is returned.
        Long lastCommitDate = info.getLastCommitDate();
        return null != lastCommitDate
                ? lastCommitDate
                : Long.MAX_VALUE;
    }

    @Override
    public void setLastIndexedCommitDate(long commitDate) {
        CachedRepositoryInfo.Info info = getCachedInfo().getInfo();
        info.setLastCommitDate(commitDate);
    }

    /**
     * Get file content as list of string splitting by line breaks
     *
     * @param path     Path of file
     * @param revision revision where to find file
     * @return List<String> content or null, if the file is missing, too big or binary
     * @throws Exception any error reading the file
     */
    @Override
    public List<String> getFileContent(String path, String revision) throws Exception {
        // The stream is declared outside the try block so the finally block can close it on every
        // exit path, including the early null returns.
        InputStream stream = null;
        // UTF-8 is one of the standard charsets every Java platform must support, so lines are
        // decoded as UTF-8 in practice.
        final Charset charset = Charset.isSupported("UTF-8") ? StandardCharsets.UTF_8 : Charset.defaultCharset();
        try {
            final ObjectLoader loader = getObjectReaderForPath(path, revision);
            // getObjectReaderForPath gives null for a missing revision, a missing path or a
            // submodule entry; isLarge marks objects JGit will only stream. Both cases return
            // null.
            if (loader == null || loader.isLarge()) return null; // in case of a directory or large file
            stream = loader.openStream();
            List<String> result = new ArrayList<>();
            byte[] lastLineBuffer = new byte[BUFFER_SIZE];
            int bufferCount = 0;
            int lastByte = 0;
            // byteCount is the 1-based index of the next byte to read. The check rejects the
            // 1,000,001st byte, so a 1,000,000-byte file is still returned.
            int byteCount = 1;
            int c;
            while ((c = stream.read()) != -1) {
                if (byteCount > 1000000L) {
                    return null; // file is too big - skip it
                }
                // A line ends at CR, at LF, or at the LF of a CRLF pair, which is skipped because
                // the CR already ended the line. Example: "a\r\nb" gives ["a","b"], while "a\n\nb"
                // gives ["a","","b"].
                if ((c == '\n') || (c == '\r')) {
                    if ((lastByte != '\r') || (c != '\n')) {
                        String line = new String(lastLineBuffer, 0, bufferCount, charset);
                        bufferCount = 0;
                        result.add(line);
                    }
                } else {

                    lastLineBuffer[bufferCount++] = (byte) c;
                    // When a line fills the buffer, the buffer doubles and its contents are
                    // copied, so arbitrarily long lines fit.
                    if (bufferCount == lastLineBuffer.length) {
                        int newLength = 2 * lastLineBuffer.length;
                        byte[] doubleBuffer = new byte[newLength];
                        System.arraycopy(lastLineBuffer, 0, doubleBuffer, 0, lastLineBuffer.length);
                        lastLineBuffer = doubleBuffer;
                    }
                }

                lastByte = c;
                // A zero byte is taken as the sign of a binary file, and the whole result is
                // discarded as null.
                if (lastByte == 0) return null; // file is binary, skip it
                byteCount++;
            }
            // Text after the last line break becomes a final line, while a trailing CR or LF adds
            // no empty line. Example: "a\n" gives ["a"], and an empty blob gives [""] because
            // lastByte is still 0.
            if ((lastByte != '\r') && (lastByte != '\n')) {
                String line = new String(lastLineBuffer, 0, bufferCount, charset);
                result.add(line);
            }

            return result;
        } finally {
            // A failure to close the stream is only logged and does not replace the result or the
            // exception already in flight.
            try {
                if (stream != null) stream.close();
            } catch (IOException ex) {
                log.warn("Exception in closing stream", ex);
            }
        }

    }

    @Override
    public InputStream getBinaryFileContent(final String path, final String revision) throws Exception {
        final ObjectLoader objectLoader = getObjectReaderForPath(path, revision);
        return objectLoader != null ? objectLoader.openStream() : null;
    }

    @Override
    public DiffResult getDiffsForRevision(String revision, Long maxSizeToTruncate) throws Exception {
        // The reference is held while diffUtils computes the diff. Lines are decoded with the
        // global diff encoding setting.
        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
            return diffUtils.getDiff(repositoryPtr.getRawJGitRepository(), revision, maxSizeToTruncate, globalSettingsManager.getDiffEncoding());
        }
    }

    @Override
    public DiffResult getDiffsForFile(String revision, final String path, Long maxSizeToTruncate) throws Exception {
        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
            return diffUtils.getDiff(repositoryPtr.getRawJGitRepository(), revision, path, maxSizeToTruncate, globalSettingsManager.getDiffEncoding());
        }
    }

    @Override
    public DiffResult getDiffsForRevisions(String revisionA, String revisionB, boolean buildDiff) throws Exception {
        // buildDiff is passed through to diffUtils; the two-argument overload always passes false.
        // The path argument is null here, so the diff covers all files.
        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
            return diffUtils.getDiff(repositoryPtr.getRawJGitRepository(), revisionA, revisionB, null, globalSettingsManager.getDiffEncoding(), buildDiff);
        }
    }

    @Override
    public DiffResult getDiffsForRevisions(String revisionA, String revisionB) throws Exception {
        return getDiffsForRevisions(revisionA, revisionB, false);
    }


    @Override
    public DiffResult getDiffsForRevisionsAndFile(String revisionA, String revisionB, String path) throws Exception {
        // Same as the overload above but limited to a single path, and with no buildDiff flag.
        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
            return diffUtils.getDiff(repositoryPtr.getRawJGitRepository(), revisionA, revisionB, path, globalSettingsManager.getDiffEncoding());
        }
    }

    @Override
    public void addInitialCommit(String authorName, String authorEmail) throws IOException, GitAPIException {
        // The temporary directory serves as a throwaway work tree so a file can be added even when
        // the managed repository is bare. The finally block always deletes it.
        File tempWorkTree = Files.createTempDir();

        Repository tmpRepository = null;
        try {
            File readme = new File(tempWorkTree.getAbsolutePath() + File.separatorChar + "README.md");
            // An empty README.md is created so the add command has a file to stage; the initial
            // commit contains only this file.
            readme.createNewFile();

            RepositoryBuilder builder = new RepositoryBuilder();
            try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
                // The builder points at the managed repository's git directory with the temporary
                // work tree. The commit is therefore written into the managed repository's objects
                // and moves the branch its HEAD points to.
                builder
                        .setGitDir(repositoryPtr.getRawJGitRepository().getDirectory())
                        .setWorkTree(tempWorkTree)
                        .readEnvironment(); // scan environment GIT_* variables
            }
            // The builder was configured while the reference was held; build opens a separate
            // Repository instance for the same git directory.
            tmpRepository = builder.build();

            try (Git git = new Git(tmpRepository)) {
                // run the add-call
                AddCommand add = git.add();
                add.addFilepattern(readme.getName());
                add.call();

                // and then commit
                CommitCommand commitCommand = git.commit();
                commitCommand.setAuthor(authorName, authorEmail);
                commitCommand.setMessage("Initial commit");
                commitCommand.call();
            }

        } finally {
            // The temporary Repository is closed before its work tree is removed. deleteQuietly
            // ignores failures, so cleanup errors never mask the outcome of the commit.
            if (tmpRepository != null) tmpRepository.close();
            FileUtils.deleteQuietly(tempWorkTree);
        }
    }

    @Override
    public Long getLinesCount(String path, String revision) throws Exception {
        // Counts lines under the same rules as getFileContent. A missing, large,
        // over-1,000,000-byte or binary file counts as 0 lines rather than null. Example: "a\nb"
        // gives 2, "a\n" gives 1, and an empty blob gives 1.
        InputStream stream = null;
        Long cnt = 0L;
        try {
            final ObjectLoader loader = getObjectReaderForPath(path, revision);
            if (loader == null || loader.isLarge()) return 0L; // in case of a directory or large file
            stream = loader.openStream();
            int lastByte = 0;
            int byteCount = 1;
            int c;
            while ((c = stream.read()) != -1) {
                if (byteCount > 1000000L) {
                    return 0L; // file is too big - skip it
                }
                if ((c == '\n') || (c == '\r')) {
                    if ((lastByte != '\r') || (c != '\n')) {
                        // A CRLF pair counts as one line break because the LF that follows a CR is
                        // skipped.
                        cnt++;
                    }
                }

                lastByte = c;
                if (lastByte == 0) return 0L; // file is binary, skip it
                byteCount++;
            }
            // Trailing text without a final line break still counts as one line.
            if ((lastByte != '\r') && (lastByte != '\n')) {
                cnt++;
            }

        } finally {
            try {
                if (stream != null) stream.close();
            } catch (IOException ex) {
                log.error("Error during closing a input stream", ex);
            }
        }
        return cnt;
    }

    /**
     * Get object reader (for large strings)
     *
     * @param path path.
     * @param revision revision
     * @return ObjectLoader or null, if path or revision are not found
     * @throws IOException any JGit based exception
     */
    private ObjectLoader getObjectReaderForPath(String path, String revision) throws IOException {
        try {
            try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
                // resolve accepts any revision expression JGit understands. An unresolvable one
                // returns null instead of throwing.
                ObjectId objectId = repositoryPtr.getRawJGitRepository().resolve(revision);
                if (objectId == null) return null;

                try (ObjectReader reader = repositoryPtr.getRawJGitRepository().newObjectReader()) {
                    try (RevWalk walk = new RevWalk(reader)) {
                        // parseCommit peels an annotated tag to its commit, so a tag name works as
                        // the revision.
                        RevCommit commit = walk.parseCommit(objectId);
                        RevTree tree = commit.getTree();
                        // forPath returns null when the path does not exist in that tree. A
                        // GITLINK entry is a submodule commit that cannot be read from this
                        // repository, so it also gives null.
                        try (TreeWalk treewalk = TreeWalk.forPath(reader, path, tree)) {
                            return treewalk != null
                                    ? treewalk.getFileMode(0) != FileMode.GITLINK
                                    ? reader.open(treewalk.getObjectId(0))
                                    : null /* submodule */
                                    : null /*catch not existing rev*/;
                        }
                    }
                }
            }
        } catch (MissingObjectException ex) {
            return null;
        }
    }

    @Override
    public Set<String> getPersistedBranches() {
        // Returns the key view of the cached map, so it changes as indexed branches are added or
        // removed.
        return getCachedInfo().getInfo().getIndexedBranches().keySet();
    }

    @Override
    public Map<String, CachedRepositoryInfo.BranchItem> getPersistedBranchInfos() {
        // Returns the cached map itself, not a copy; callers that modify it change the shared
        // indexing state.
        return getCachedInfo().getInfo().getIndexedBranches();
    }

    @Override
    public void deleteBranchEntry(String branchName) {
        CachedRepositoryInfo.Info info = getCachedInfo().getInfo();
        // Removes the branch only from the cached indexing state; the Git ref is not touched.
        info.getIndexedBranches().remove(branchName);
    }

    @Override
    public boolean isChild(String parent, String child) throws IOException {
        // Both names must be non-null. A name that does not resolve reaches the private overload
        // as a null id and also ends in NullPointerException.
        if (parent == null || child == null) throw new NullPointerException();
        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
            Repository repository = repositoryPtr.getRawJGitRepository();
            ObjectId parentObj = repository.resolve(parent);
            ObjectId childObj = repository.resolve(child);
            return isChild(parentObj, childObj, repository);
        }
    }

    /**
     * An inverted method of the isMergedInto.
     * @param revision commit to look for.
     * @param branches collection of branch names.
     * @param resultContainer result collection of merged into branch names.
     * @throws MissingObjectException
     */
    @Override
    public void getBranchContains(ObjectId revision, Collection<String> branches, Collection<String> resultContainer) throws IOException {
        // Opens one reader and walk for all branches, so the revision is parsed once and tested
        // against each branch tip.
        if (revision == null) throw new NullPointerException();
        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository();
             ObjectReader reader = repositoryPtr.getRawJGitRepository().newObjectReader();
             RevWalk walk = new RevWalk(reader)) {

            final RevCommit childCommit = walk.parseCommit(revision);

            ObjectId parentObj;
            for (String branch : branches) {
                // Empty names are skipped, and so are names whose full ref name cannot be
                // determined or does not resolve.
                if (StringUtils.isEmpty(branch)) {
                    continue;
                }
                String refFullName = getRefFullName(branch);
                parentObj = refFullName == null ? null : repositoryPtr.getRawJGitRepository().resolve(refFullName);
                if (parentObj == null) continue;

                RevCommit parentCommit = walk.parseCommit(parentObj);
                // isMergedInto(child, parent) is true when the revision is reachable from the
                // branch tip. Example: a commit on master that was merged into "release" is
                // reported for both branches.
                if (walk.isMergedInto(childCommit, parentCommit)) {
                    resultContainer.add(branch);
                }
            }
        }
    }

    /**
     * True when parentObj is an ancestor of childObj or the same commit. Example: for A <- B <- C,
     * isChild(A, C) is true and isChild(C, A) is false. Each call creates its own reader and walk.
     */
    private boolean isChild(ObjectId parentObj, ObjectId childObj, Repository repository) throws IOException {
        if (parentObj == null || childObj == null) throw new NullPointerException();

        try (ObjectReader reader = repository.newObjectReader();
             RevWalk walk = new RevWalk(reader)) {
            RevCommit parentCommit = walk.parseCommit(parentObj);
            RevCommit childCommit = walk.parseCommit(childObj);

            return walk.isMergedInto(parentCommit, childCommit);
        }
    }

    @Override
    protected void checkUpdate(GProperties props) {
        throwIfChanged(props, GProperties::getGroupName, "git.update-repository.error.group-is-changed");
        if (null != props.isHosted() && null != entity.isHosted() && !props.isHosted().equals(entity.isHosted())) {
            throw new BadRepositoryPropertyException("git.update-repository.error.ishosted-is-changed");
        }
        if (null != props.getTrackedFolderId() && null != getEntity().getTrackedFolderId() && !props.getTrackedFolderId().equals(entity.getTrackedFolderId())) {
            throw new BadRepositoryPropertyException("git.update-repository.error.trackedfolderid-is-changed");
        }
        if (null != props.getIntegrationType() && null != entity.getIntegrationType() && props.getIntegrationType() != entity.getIntegrationType()) {
            throw new BadRepositoryPropertyException("git.update-repository.error.integrationtype-is-changed");
        }
        // The main branch is locked only for repositories that have a tracked folder id.
        if (entity.getTrackedFolderId() != null && null != props.getMainBranch() && null != entity.getMainBranch() && !props.getMainBranch().equals(entity.getMainBranch())) {
            throw new BadRepositoryPropertyException("git.update-repository.error.mainbranch-is-changed");
        }
    }

    @Override
    protected void afterUpdate(boolean isUpdateOptional) {
        setup(isUpdateOptional);
    }

    /**
     * The log entry cache is read through this method rather than the field, so a test can
     * substitute it.
     */
    @VisibleForTesting
    LogEntryCache getLogEntryCache() {
        return logEntryCache;
    }

    @Override
    public List<TreeItemInfo> getFilesOfDirectoryInCommit(String revisionId, final String path) {
        return getFilesOfDirectory(repository -> getLogEntry(revisionId), path);
    }

    @Override
    public List<TreeItemInfo> getFilesOfDirectoryInTag(String tagName, final String path) {
        // An unknown tag gives null. For an annotated tag the id is the tag object, which
        // parseCommit later peels to its commit.
        return getFilesOfDirectory(repository -> {
            Ref ref = repository.findRef(REF_TAG_PREFIX + tagName);
            return ref == null ? null : ref.getObjectId();
        }, path);
    }

    @Override
    public List<TreeItemInfo> getFilesOfDirectoryInBranch(final String branch, final String path) {
        return getFilesOfDirectory(repository -> {
            // A null or empty branch lists HEAD's tree; any other name goes through
            // getRefFullName.
            Ref ref = repository.findRef(branch == null || branch.isEmpty() ? Constants.HEAD : getRefFullName(branch));
            return ref == null ? null : ref.getObjectId();
        }, path);
    }

    @Override
    public Map<String, String> getTags() {
        Map<String, String> tags = getRefs(new RefTypeHelper() {
            @Override
            public Map<String, Ref> getRefs(@Nonnull Repository repository) {
                return repository.getTags();
            }

            @Override
            public boolean isValidRef(@Nonnull Repository repository, @Nonnull Ref ref) {
                return true;
            }
        });
        return filterTags(tags, getTagsFilter());
    }

    /**
     * False when the repository's hide filter matches the whole source branch of the merge request,
     * like the tags filter on tag names. A blank or invalid filter hides none.
     */
    @Override
    public boolean filterMergeRequest(MergeRequest mr) {
        // Unlike filterTags, the match here is case-insensitive, and a null compare branch is
        // matched as an empty string. Example: the hide filter "feature/.*" hides "Feature/login".
        String hidePattern = getPrHideFilter();
        if (StringUtils.isBlank(hidePattern)) {
            return true;
        }
        try {
            return !Pattern.compile(hidePattern, Pattern.CASE_INSENSITIVE).matcher(StringUtils.defaultString(mr.getCompareBranch())).matches();
        } catch (PatternSyntaxException ex) {
            return true;
        }
    }

    /**
     * Keeps the tags whose whole name matches the pattern, case-sensitively. Example: "v\d+" keeps
     * "v12" and drops "v12-rc". An empty or invalid pattern returns the input map unchanged;
     * otherwise a new map is built.
     */
    Map<String, String> filterTags(Map<String, String> allTags, String tagsPattern) {
        if (StringUtils.isEmpty(tagsPattern)) {
            return allTags;
        }

        try {
            Pattern pattern = Pattern.compile(tagsPattern);
            return allTags.entrySet().stream()
                    .filter(tag -> pattern.matcher(tag.getKey()).matches())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        } catch (PatternSyntaxException ex) {
            return allTags;
        }

    }

    @Override
    public Map<String, String> getPersistedTags() {
        TagsTopology topology = tagsManager.getTagsTopology(getId());
        return topology == null ? getTags() : topology.getTags();
    }

    @Override
    public boolean calculateTagsTopology(boolean recalculateFull) {
        // Forces a full rebuild once the stored topology has more than 20 chains and more than
        // twice the chain count recorded at its last full build. Example: an original count of 10
        // and a current size of 25 triggers it, because 25 > 20 and 25 > 20.
        TagsTopology existingTopology = tagsManager.getTagsTopology(getId());
        if (existingTopology != null && existingTopology.getSize() > 20 && existingTopology.getSize() > existingTopology.getOriginalChainCount() * 2) {
            log.info(LogUtils.getStdRepoLogString("TagsTopology has changed significantly and so will be fully recalculated for", this));
            recalculateFull = true;
        }

        TagsTopology.TagsTopologyCalcResult result = buildTagsTopology(existingTopology, recalculateFull);
        // Saves only when the build reports a change. A save failure is logged, and the method
        // still returns true.
        if (result.topologyChanged) {
            try {
                tagsManager.updateTagsTopology(getId(), result.topology);
            } catch (IOException e) {
                log.error(LogUtils.getStdRepoLogString("Error saving TagsTopology for", this), e);
            }
        }

        return result.topologyChanged;
    }

    @Override
    public @Nonnull TagsTopology.TagsTopologyCalcResult buildTagsTopology(@Nullable TagsTopology existingTopology, boolean recalculateFull) {
        log.info(LogUtils.getStdRepoLogString("Start buildTagsTopology for", this));
        long startCalcTime = System.currentTimeMillis();
        long sortTime = 0;
        // A one-element array lets the forEach lambda below increase the count.
        int[] removedCount = {0};

        // With an existing topology and no forced recalculation, that topology object is modified
        // in place.
        boolean initialCreation = existingTopology == null || recalculateFull;
        TagsTopology topology = initialCreation ? new TagsTopology() : existingTopology;
        Map<String, String> allTags = getTags();
        Set<Map.Entry<String, String>> tagsToAdd;
        if (initialCreation) {
            tagsToAdd = allTags.entrySet();
        } else {
            Map<String, String> tagsBefore = topology.getTags();

            // A tag needs adding when it is new or now points at a different id. A removal is
            // recorded when a stored tag is gone or points elsewhere. Example: if v1 moves from
            // commit X to Y, it is removed with X and added again with Y.
            tagsToAdd = allTags.entrySet().stream()
                    .filter(e -> !e.getValue().equals(tagsBefore.get(e.getKey())))
                    .collect(Collectors.toSet());
            tagsBefore.entrySet().stream()
                    .filter(e -> !e.getValue().equals(allTags.get(e.getKey())))
                    .forEach((e) -> {
                        topology.removeTag(e.getKey(), e.getValue());
                        removedCount[0]++;
                    });
        }

        long fetchTime = System.currentTimeMillis() - startCalcTime;
        // The repository is opened only when there are tags to add; pure removals need no walk.
        if (!tagsToAdd.isEmpty()) {
            try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository();
                 RevWalk walk = new RevWalk(repositoryPtr.getRawJGitRepository())) {
                walk.reset();
                // The walk sorts topologically and uses the ANY_DIFF tree filter before any tag
                // commit is parsed, so getSortedTagCommits and addTag work on a walk that is
                // already configured.
                walk.setTreeFilter(TreeFilter.ANY_DIFF);
                walk.sort(RevSort.TOPO);

                ArrayList<GitTag> tagsCommits = getSortedTagCommits(repositoryPtr.getRawJGitRepository(), walk, tagsToAdd);
                sortTime = System.currentTimeMillis() - startCalcTime - fetchTime;
                // Shared by all addTag calls, so each tag can reuse commits already resolved for
                // earlier tags.
                Map<String, RevCommit> resolvedTags = new HashMap<>();

                for (GitTag nextTag : tagsCommits) {
                    try {
                        topology.addTag(repositoryPtr.getRawJGitRepository(), walk, nextTag, resolvedTags);
                    } catch (Exception ex) {
                        log.warn(LogUtils.getStdRepoLogString("parseCommit failed for", this), ex);
                    }
                }
            }
        }
        // Records the baseline chain count after a full build, which the two-times-growth rule in
        // calculateTagsTopology compares against.
        if (initialCreation) topology.setOriginalChainCount();

        // The earlier phases are subtracted so that calcTime covers only the addTag loop.
        long calcTime = System.currentTimeMillis() - startCalcTime - sortTime - fetchTime;

        int tagsCount = topology.getTags().size();
        // A count mismatch is only logged; it can happen when tags were skipped as unparsable.
        if (allTags.size() != tagsCount) {
            log.warn("{} -- tags in repository: {}, but in topology: {}",
                    LogUtils.getStdRepoLogString("Number of tags is different for", this), allTags.size(), tagsCount);
        }

        if (log.isInfoEnabled())
            log.info(LogUtils.getStdRepoLogString("Finished buildTagsTopology for", this) + "\n" +
                    "Number of chains: " + topology.getSize() + "\n" +
                    "Number of tags:   " + tagsCount + "\n" +
                    "Added tags:       " + tagsToAdd.size() + "\n" +
                    "Removed tags:     " + removedCount[0] + "\n" +
                    "Fetch time:       " + fetchTime + " ms\n" +
                    "Sort time:        " + sortTime + " ms\n" +
                    "Calculation time: " + calcTime + " ms");

        // With no additions or removals, a missing stored topology still counts as changed, so the
        // new empty topology gets saved. An existing one is returned as unchanged.
        if (tagsToAdd.isEmpty() && removedCount[0] == 0) {
            return existingTopology == null ?
                    new TagsTopology.TagsTopologyCalcResult(true, topology) :
                    new TagsTopology.TagsTopologyCalcResult(false, existingTopology);
        } else {
            // A copy is returned, so later in-place changes to the topology are not seen by the
            // caller's result.
            return new TagsTopology.TagsTopologyCalcResult(true, topology.doClone(true), tagsToAdd.size(), removedCount[0]);
        }
    }

    @Override
    public void removeTagsTopology() {
        // Drops the stored topology; the next calculateTagsTopology then starts from scratch
        // because nothing is stored.
        tagsManager.removeTagsTopology(getId());
    }


    /**
     * Skip rule for getTagsOfCommits: a commit is skipped when one of its parents is the commit
     * handled just before it. prevCommit is updated even for skipped commits.
     */
    private static class SkipCommitLogic {
        //This value is used only on single-threaded calculation.
        private RevCommit prevCommit = null;

        /**
         * Example: for the date-ordered chain A <- B <- C, A is searched, B is skipped because its
         * parent is A, and C is skipped because its parent is B. Only the first commit of a linear
         * run reaches the topology search.
         */
        public boolean wasParentCommitProcessedAlready(@Nonnull RevCommit revCommit) {
            boolean skip = false;
            if (prevCommit != null) {
                RevCommit[] parents = revCommit.getParents();
                String finalPrevCommitName = prevCommit.getName();
                if (Arrays.stream(parents).anyMatch(parent -> finalPrevCommitName.equals(parent.getName()))) {
                    skip = true;
                }
            }
            prevCommit = revCommit;
            return skip;
        }
    }

    @Override
    public Map<String, GitTag> getTagsOfCommits(TagsTopology topology, Collection<RevisionInfoNoCommit> commits, long startTime) {
        Map<String, GitTag> result = new LinkedHashMap<>();
        if (topology.getSize() == 0) {
            return result;
        }

        long localStartTime = System.currentTimeMillis();
        AtomicInteger isMergedCount = new AtomicInteger(0);
        int commitSkippedCount = 0;

        // The commits are copied into a list so they can be sorted oldest-first without changing
        // the caller's collection. The skip rule depends on this order.
        List<RevisionInfoNoCommit> commList = new ArrayList<>(commits.size());
        commList.addAll(commits);
        commList.sort(RevisionInfoNoCommit.BY_DATE_ASC);

        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository();
             RevWalk walk = new RevWalk(repositoryPtr.getRawJGitRepository())) {
            final Repository repository = repositoryPtr.getRawJGitRepository();

            walk.setTreeFilter(TreeFilter.ANY_DIFF);
            // The walk sorts topologically (passing true adds TOPO to the existing sort) and uses
            // the ANY_DIFF filter, and is shared by every commit in the loop.
            walk.sort(RevSort.TOPO, true);
            SkipCommitLogic skipCommitLogic = new SkipCommitLogic();
            for (RevisionInfoNoCommit commit : commList) {
                try {
                    RevCommit revCommit = JGitUtils.parseCommit(repository, walk, commit.getRevisionName());
                    // Counted in the log line as "skipped".
                    if (skipCommitLogic.wasParentCommitProcessedAlready(revCommit)) {
                        ++commitSkippedCount;
                        continue;
                    }

                    (new TagsTopologySearcherImpl(topology, repository, walk, revCommit, result, isMergedCount)).getTagsOfCommit();
                } catch (Exception ex) {
                    // A commit that cannot be parsed or searched is logged, and the loop continues
                    // with the next one.
                    log.warn(LogUtils.getStdRepoLogString("parseCommit failed for", this), ex);
                }

                // Clears the walk's marks and flags after each commit, including skipped and
                // failed ones, so the next search starts clean.
                walk.reset();
            }
        }

        long end = System.currentTimeMillis();
        log.info("[getTagsOfCommits] repoId: {}, commits: {}, tags: {}, isMerged: {}, skipped: {}, time: {}",
                getId(), commits.size(), result.size(), isMergedCount.get(), commitSkippedCount, end - localStartTime);

        return result;
    }

    private ArrayList<GitTag> getSortedTagCommits(Repository repository, RevWalk walk, Set<Map.Entry<String, String>> tags) {
        // Each tag is parsed into a GitTag; tags pointing at missing commits are logged and left
        // out.
        ArrayList<GitTag> sortedTagsCommits = new ArrayList<>(tags.size());
        for (Map.Entry<String, String> tag : tags) {
            try {
                sortedTagsCommits.add(JGitUtils.parseTag(repository, walk, tag.getKey(), tag.getValue()));
            } catch (Exception ex) {
                log.warn("Tag with name {} is associated with non-existent commit {}. Ignored.", tag.getKey(), tag.getValue(), ex);
            }
        }
        // Sorted in topology order so buildTagsTopology adds tags in an order that addTag can
        // build on.
        sortedTagsCommits.sort(GitTag.TOPOLOGY_ORDER);
        return sortedTagsCommits;
    }

    @Override
    public Map<String, String> getBranches() {
        return getRefs(new RefTypeHelper() {
            // Filled by getRefs before isValidRef is called, because getRefs(RefTypeHelper) asks
            // for the refs first; isValidBranchRef then resolves prefixes from this map instead of
            // new ref lookups.
            private Map<String, Ref> allRefs;

            @Override
            public Map<String, Ref> getRefs(@Nonnull Repository repository) {
                allRefs = new HashMap<>();
                RefsUtil.getAllRefs(allRefs, repository);
                return allRefs;
            }

            @Override
            public boolean isValidRef(@Nonnull Repository repository, @Nonnull Ref ref) {
                return isValidBranchRef(repository, ref, allRefs);
            }
        });
    }

    @Override
    public Map<String, String> getBranchesByFilter(Predicate<String> filter) {
        return getRefs(new RefTypeHelper() {
            private Map<String, Ref> allRefs;

            @Override
            public Map<String, Ref> getRefs(@Nonnull Repository repository) {
                allRefs = new HashMap<>();
                RefsUtil.getAllRefs(allRefs, repository);
                return allRefs;
            }

            @Override
            public boolean isValidRef(@Nonnull Repository repository, @Nonnull Ref ref) {
                if (!isValidBranchRef(repository, ref, allRefs)) {
                    return false;
                }
                // The predicate sees the same short name that becomes the map key.
                String branchName = RefsUtil.getRefShortName(ref.getName(), isRefSpecChanges(), getCustomRefSpecCache());
                return filter.test(branchName);
            }
        });
    }

    @Override
    public Map<String, String> getNoteNamespaces() {
        return getRefs(new RefTypeHelper() {
            @Override
            public Map<String, Ref> getRefs(@Nonnull Repository repository) {
                return repository.getAllRefs();
            }

            @Override
            public boolean isValidRef(@Nonnull Repository repository, @Nonnull Ref ref) {
                return StringUtils.startsWith(ref.getName(), REF_NOTES_PREFIX);
            }
        });
    }

    @Override
    public String getRefId(String refName) throws IOException {
        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
            Ref ref = repositoryPtr.getRawJGitRepository().findRef(refName);
            return ref == null || ref.getObjectId() == null ? null : ref.getObjectId().getName();
        }
    }

    private boolean isValidBranchRef(Repository repository, Ref ref, Map<String, Ref> allRefs) {
        // Symbolic refs such as HEAD are rejected, so a branch does not appear a second time under
        // its alias.
        if (ref.isSymbolic()) {
            return false;
        }
        String refName = ref.getName();
        String prefix = getPrefixByBranch(
                repository,
                RefsUtil.getRefShortName(refName, isRefSpecChanges(), getCustomRefSpecCache()),
                allRefs
        );
        // The ref must start with the prefix chosen for its short name. An empty prefix accepts
        // any name, and a null prefix (no matching local or remote ref) rejects the ref because
        // startsWith with null is false.
        return StringUtils.startsWith(refName, prefix);
    }

    protected void setup(boolean isUpdateOptional) {
        // A missing entity throws unless the superclass's isUpdateOptional check allows skipping.
        // A null root simply ends the checks.
        if (null == entity) {
            if (isUpdateOptional(isUpdateOptional)) {
                return;
            }
            throw new InternalNoSuchRepoException(id);
        }
        if (null == entity.getRoot()) {
            return;
        }
    }

    private void markStart(Repository repository, RevWalk walk, String revId) throws IOException {
        // Resolves the revision and parses the commit through JGitUtils, then includes the commit
        // as a walk start.
        RevCommit commit = JGitUtils.parseCommit(repository, walk, revId);
        walk.markStart(commit);
    }

    private void markUninteresting(Repository repository, RevWalk walk, String revId) throws IOException {
        // Same as markStart, but the commit and its ancestors are excluded from the walk's output.
        RevCommit commit = JGitUtils.parseCommit(repository, walk, revId);
        walk.markUninteresting(commit);
    }

    /**
     * JGit: find the merge base of two revisions.
     *
     * @param baseId   Git object id of a revision of the base branch
     * @param branchId Git object id of a revision of the branch for
     *                 which the merge base is to be calculated
     * @return RevCommit of the last entry
     */
    @Override
    public RevCommit getMergeBase(String baseId, String branchId) throws IOException {
        // Returns null when the repository is inactive.
        RevCommit base = null;
        if (!isActive()) {
            return null;
        }

        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
            final Repository repository = repositoryPtr.getRawJGitRepository();
            // Rescans the ref database so refs changed on disk since the last read are seen.
            repository.scanForRepoChanges();
            if (log.isDebugEnabled())
                log.debug("Fetching merge base from repository={} for {} and {}",
                        getAbsoluteRoot(), LogUtils.sanitizeUserData(baseId), LogUtils.sanitizeUserData(branchId));

            try (RevWalk walk = new RevWalk(repository)) {
                walk.setRetainBody(false);
                // With the MERGE_BASE filter and both tips marked, the walk yields the merge
                // bases. Body parsing is off because only ids and times are needed, and the last
                // one yielded is kept.
                walk.setRevFilter(RevFilter.MERGE_BASE);
                markStart(repository, walk, baseId);
                markStart(repository, walk, branchId);

                for (RevCommit aWalk : walk) {
                    base = aWalk;
                }
            }
        } catch (MissingObjectException | IncorrectObjectTypeException e) {
            log.error(LogUtils.getStdRepoLogString("Error getting merge base between '" + branchId + "' and '" + baseId + "'", this), e);
            return null;
        }

        log.debug("Found base {}", base);
        return base;
    }


    /**
     * JGit: execute rev-list toRev ^fromRev ^baseRev
     *
     * @param fromRev   id of revision to exclude (may be null)
     * @param baseRev   id of base revision to exclude (may be null)
     * @param toRev     id of ending revision
     * @return the logEntries reachable from toRev but not from fromRev and baseRev, or an empty list if none.
     */
    @Override
    public Collection<RevCommit> getLogEntries(String fromRev, String baseRev, String toRev) throws InactiveRepositoryException {
        // Equivalent to rev-list toRev ^fromRev ^baseRev. toRev must not be null, because it is
        // compared with equals before any check.
        final Collection<RevCommit> logEntries = new ArrayList<>();
        if (!isActive()) {
            throw new InactiveRepositoryException();
        }
        // Identical from and to revisions give an empty list without opening the repository.
        if (toRev.equals(fromRev)) {
            return logEntries;
        }
        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
            final Repository repository = repositoryPtr.getRawJGitRepository();
            repository.scanForRepoChanges();
            log.debug("Fetching log from repository={} for {}..{}", getAbsoluteRoot(), fromRev, toRev);
            try (RevWalk walk = new RevWalk(repository)) {
                // Exclusions are marked before the start. Example: fromRev = old tip, toRev = new
                // tip gives only the commits added since the old tip.
                if (fromRev != null) {
                    markUninteresting(repository, walk, fromRev);
                }
                if (baseRev != null) {
                    markUninteresting(repository, walk, baseRev);
                }
                markStart(repository, walk, toRev);

                for (RevCommit logEntry : walk) {
                    logEntries.add(logEntry);
                }

            }
        } catch (MissingObjectException e) {
            log.error(LogUtils.getStdRepoLogString("Error getting log entries from", this), e);
            return new ArrayList<>();
        } catch (Exception e) {
            log.error(LogUtils.getStdRepoLogString("Error getting log entries from", this), e);
            throw new InactiveRepositoryException();
        }
        log.debug("Log entries size = {} for {}", logEntries.size(), getAbsoluteRoot());
        return logEntries;
    }

    /**
     * @param branch branch name.
     * @return head commit of the branch or null.
     */
    @Override
    public RevCommit getLogEntryByBranch(String branch) {
        // Returns null when inactive, when the branch is empty, when the ref is missing, or when
        // its target cannot be parsed as a commit.
        if (!isActive()) {
            return null;
        }
        try {
            try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
                // The short name is expanded by getRefFullName, so the branch chosen follows the
                // same local or remote prefix rule as getBranches.
                Ref ref = StringUtils.isEmpty(branch) ? null : repositoryPtr.getRawJGitRepository().findRef(getRefFullName(branch));
                return ref == null ? null : getRevCommitOfObjectId(repositoryPtr.getRawJGitRepository(), ref.getObjectId());
            }
        } catch (IOException e) {
            log.error("Error of opening branch ref", e);
            return null;
        }
    }


    /**
     * @param tag tag name.
     * @return RevCommit for given tag or null.
     */
    @Override
    public RevCommit getLogEntryByTag(String tag) {
        // An annotated tag is peeled to its commit. A tag on a tree or blob is logged and gives
        // null.
        if (!isActive()) {
            return null;
        }
        try {
            try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
                Ref ref = repositoryPtr.getRawJGitRepository().findRef(REF_TAG_PREFIX + tag);
                return ref == null ? null : getRevCommitOfObjectIdForTag(repositoryPtr.getRawJGitRepository(), tag, ref.getObjectId());
            }
        } catch (IOException e) {
            log.error("Error of opening tag ref", e);
            return null;
        }
    }

    /**
     * Get a commit by revision id from the log entry cache.
     *
     * @param revision id of the revision to retrieve
     * @return a RevCommit
     */
    @Override
    public RevCommit getLogEntry(String revision) {
        // Reports missing revisions normally, by passing false for the suppression flag.
        return getLogEntry(revision, false);
    }

    @Override
    public RevCommit getLogEntry(String revision, boolean suppressMissedRevisionWarning) {
        // Looks only in the log entry cache. An inactive repository or a missing cache gives null
        // without touching Git.
        if (!isActive()) {
            return null;
        }

        // The instance flag is raised so that getLogEntryCacheKey puts it into the key, and it is
        // reset below after the lookup.
        if (suppressMissedRevisionWarning) this.suppressMissedRevisionWarning = true;
        RevCommit res = null;

        // Getting commit from cache
        final LogEntryCacheImpl.LogEntryCacheKey key = getLogEntryCacheKey(revision);
        if (getLogEntryCache() != null) {
            Optional<RevCommit> commit = getLogEntryCache().get(key);
            if (commit.isPresent()) {
                res = commit.get();
            } else {
                // An empty lookup result also removes the key from the cache.
                getLogEntryCache().remove(key);
            }
        }

        this.suppressMissedRevisionWarning = false;
        return res;
    }

    /**
     * Get the most recent commit from all branches. Uses
     * the commit which was indexed as last.
     *
     * @return most recent commit or null
     */
    @Override
    public RevCommit getLastCommit() {
        // When a branch of the last indexed commit is known, its current head is returned;
        // otherwise every branch is scanned by recalculateLastCommit.
        String lastCommitBranchName = getLastIndexedRef();
        RevCommit lastCommit;
        if (lastCommitBranchName != null) {
            log.debug("Branch of calculated lastCommit is {}", lastCommitBranchName);
            lastCommit = getLogEntryByBranch(lastCommitBranchName);
        } else {
            log.debug("lastCommit isn't calculated. Let's find it...");
            lastCommit = recalculateLastCommit();
        }
        return lastCommit;
    }

    /**
     * Calculate last commit for repo.
     * @return last commit or null, if no branch has a commit
     */
    RevCommit recalculateLastCommit() {
        // Picks the branch whose cached head commit has the newest commit time, and records that
        // time and branch in the cached info.
        Map<String, String> branches = getBranches();
        RevCommit lastCommit = null;
        String lastCommitBranchName = null;
        for (Map.Entry<String, String> rev : branches.entrySet()) {
            String revId = rev.getValue();
            RevCommit commit = getLogEntry(revId);
            // The first branch is taken even if its commit is null, and a later non-null commit
            // replaces it. Example: heads with times null, 100 and 250 give the 250 commit; if all
            // are null, the result is null.
            if (lastCommit == null || (commit != null && lastCommit.getCommitTime() < commit.getCommitTime())) {
                lastCommit = commit;
                lastCommitBranchName = rev.getKey();
            }
        }

        // Add last commit statistic
        if (lastCommit != null) {
            setLastIndexedCommitDate(lastCommit.getCommitTime());
            setLastIndexedRef(lastCommitBranchName);
        } else {
            // When no commit is found, each branch is listed with its id and cached commit state
            // in one warning, to help find why the repository looks empty.
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("Can't find last commit of repository %s. %d branches%n", getFullDisplayName(), branches.size()));
            for (Map.Entry<String, String> entry : branches.entrySet()) {
                RevCommit commit = getLogEntry(entry.getValue());
                if (commit == null) {
                    sb.append(String.format("\t%s - %s. Commit is null%n", entry.getKey(), entry.getValue()));
                } else {
                    sb.append(String.format("\t%s - %s. commit-name = %s, last-commit-time = %d%n",
                            entry.getKey(), entry.getValue(), commit.getName(), commit.getCommitTime()));
                }
            }
            log.warn(sb.toString());
        }
        return lastCommit;
    }

    @Override
    public Iterable<RevCommit> getDiffCommits(AnyObjectId commit1, AnyObjectId commit2) {
        // Equivalent to git log commit2 ^commit1. Lookup and API failures are rethrown unchecked.
        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
            try (Git git = new Git(repositoryPtr.getRawJGitRepository())) {
                LogCommand logCommand = git.log();
                logCommand.add(commit2);
                logCommand.not(commit1);
                return logCommand.call();
            }
        } catch (IncorrectObjectTypeException | MissingObjectException | GitAPIException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public RevCommit getLastCommitForFile(RevCommit rootCommit, String path) {
        try {
            try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
                try (Git git = new Git(repositoryPtr.getRawJGitRepository())) {
                    LogCommand logCommand = git.log();
                    logCommand.addPath(path);
                    logCommand.add(rootCommit);
                    logCommand.setMaxCount(1);
                    Iterable<RevCommit> revCommits = logCommand.call();
                    Iterator<RevCommit> iterator = revCommits.iterator();
                    return iterator.hasNext() ? iterator.next() : null;
                }
            }
        } catch (Exception ex) {
            throw new InfrastructureException(ex);
        }
    }

    @Nonnull
    @Override
    public Integer getOnFlySshKeyId() {
        // A missing stored key id is reported as NONE_SSH_KEY_ID, never null.
        Integer onFlyKey = entity.getOnFlySshKeyId();
        return null == onFlyKey ? GitPropertyKey.NONE_SSH_KEY_ID : onFlyKey;
    }

    @Override
    public void setOnFlySshKeyId(Integer key) {
        // Each change is saved to the DAO immediately; fetch calls this both before and after a
        // transfer.
        entity.setOnFlySshKeyId(key);
        dao.save(entity);
    }

    @Override
    public void activate() {
        log.debug("Activate is called");
        // The superclass decides whether activation may proceed; the repository is opened only if
        // the manager is active after that.
        super.activate();
        if (!isActive()) {
            return;
        }

        final String rootPath = getAbsoluteRoot();
        log.debug("Activate 1. Root path = {}", rootPath);

        // A missing or nonexistent root deactivates the manager with a translated reason instead
        // of throwing.
        if (rootPath == null) {
            deactivate(i18nHelper.getText("git.repository.inactive.error.no.root"));
            return;
        }

        final File root = new File(rootPath);
        if (!root.exists()) {
            deactivate(i18nHelper.getText("git.repository.inactive.error.root.not.exist", rootPath));
            return;
        }

        log.debug("Activate 2");
        // Cleared once the root exists, so a reactivated repository is indexed normally again.
        activeWithoutIndex = false;

        try {
            // The new repository is opened and HEAD is checked before it is published, so readers
            // never borrow a half-prepared pointer.
            JGitRepositorySmartPtr newRepository = new JGitRepositorySmartPtr(getAbsoluteRoot());
            fixHead(newRepository.getRawJGitRepository());
            log.debug("Repository {} activated", getAbsoluteRoot());
            // The new pointer is published before the old owner reference is dropped. Readers
            // still holding the old pointer keep its repository open until they close it.
            JGitRepositorySmartPtr oldRepository = this.jGitRepositorySmartPtr;
            this.jGitRepositorySmartPtr = newRepository;
            oldRepository.close();
        } catch (IOException e) {
            // Any IOException from opening deactivates the manager with the exception's message.
            deactivate(i18nHelper.getText("git.repository.inactive.error.no.connection", e.getLocalizedMessage()));
        }
    }

    @Override
    public void deactivate(String message) {
        jGitRepositorySmartPtr.close();
        super.deactivate(message);
    }

    @Override
    public List<SingleGitManager> getRepositories() {
        List<SingleGitManager> repositories = Lists.newArrayList();
        repositories.add(this);
        return repositories;
    }

    @Override
    public List<DiffEntry> getFileDiffs(String revision) {
        try {
            try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
                // Any failure is logged and gives an empty list, never null.
                return DiffUtils.getDiffEntryList(repositoryPtr.getRawJGitRepository(), revision);
            }
        } catch (Exception e) {
            log.error("Couldn\'t find filediffs for revision {}", revision, e);
            return Collections.emptyList();
        }
    }

    /**
     * Fetch changes
     * @param credProvider credentialsProvider
     * @return true in case of new references was received from remote server (e.g. new commits, branches, tags)
     */
    @Override
    public boolean fetch(CredentialsProvider credProvider) throws URISyntaxException, IOException {
        // Reports progress through a console TextProgressMonitor.
        return this.fetch(new TextProgressMonitor(), credProvider);
    }

    /**
     * Fetch changes
     * @param monitor optional progress monitor
     * @param credProvider credentialsProvider
     * @return true in case of new references was received from remote server (e.g. new commits, branches, tags)
     */
    @Override
    public boolean fetch(ProgressMonitor monitor, CredentialsProvider credProvider) throws URISyntaxException, IOException {

        // Returns false at once when fetches are disabled or unset.
        if (!Boolean.TRUE.equals(getEnableFetches())) return false;

        log.debug(LogUtils.getStdRepoLogString("Starting fetch for", this));
        boolean needRepeat = true;
        boolean hasReceivedUpdates = false;

        // The on-the-fly SSH key id is reset and saved before the transfer, and set again only
        // after a successful fetch.
        setOnFlySshKeyId(GitPropertyKey.NONE_SSH_KEY_ID);
        ProxyManager.setProxyIfNeeded();
        // Created before the fetch; its removeBinaryFiles runs after the transport and repository
        // reference are closed.
        BinaryFileRemover binaryFileRemover = new BinaryFileRemover(this, i18nHelper, globalSettingsManager, jiraUtils, monitor);
        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository();
             Transport tn = Transport.open(repositoryPtr.getRawJGitRepository(), getOrigin())) {
            // Without explicit credentials, the transport keeps its own default provider.
            tn.setCredentialsProvider(credProvider != null ? credProvider : tn.getCredentialsProvider());
            OnFlySshdKeyManager onFlySshdKeyManager = null;
            // Only SSH transports get the key callback, and only then can an on-the-fly key id be
            // recorded.
            if (tn instanceof SshTransport) {
                MyTransportConfigCallback callback = new MyTransportConfigCallback(getSshKeyId(), sshSessionFactoryFactory);
                onFlySshdKeyManager = callback.getSshFactoryOnFly();
                callback.configure(tn);
            }
            tn.setTimeout(globalSettingsManager.getGitOperationsTimeout());
            // The repository's core.trustfolderstat setting is written from the entity value
            // before fetching.
            writeTrustFolderStat(repositoryPtr.getRawJGitRepository(), isTrustFolderStat());
            while (needRepeat) {
                log.debug("fetching ..");
                // The ref specs are rebuilt each round so a repeated fetch uses the current notes,
                // changes and custom settings.
                List<RefSpec> specs = RefsUtil.getRefSpecs(
                        repositoryPtr.getRawJGitRepository().isBare(),
                        true,
                        true,
                        isRefSpecNotes(),
                        isRefSpecChanges(),
                        getRefSpecCustom()
                );
                int retryCounter = 0;
                FetchResult fetchResult = null;
                // Up to three attempts, but only for "upload-pack: not our ref" errors. Example:
                // two failures then a success continue normally, while a third failure is
                // rethrown. Other transport errors are rethrown at once.
                while (retryCounter < 3) {
                    try {
                        fetchResult = tn.fetch(monitor, specs);
                        break;
                    } catch (TransportException ex) {
                        if (ex.getMessage().contains("upload-pack: not our ref")) {
                            retryCounter++;
                            log.error("A command failed on retry " + retryCounter + " of " + 3, ex);
                            if (retryCounter < 3) {
                                // try again
                            } else {
                                throw ex;
                            }
                        } else {
                            throw ex;
                        }
                    }
                }

                if (fetchResult != null) {
                    // Taken from the latest round only, so a repeated round with no updates
                    // reports false.
                    hasReceivedUpdates = !fetchResult.getTrackingRefUpdates().isEmpty();
                    if (onFlySshdKeyManager != null) {
                        setOnFlySshKeyId(onFlySshdKeyManager.getOnFlySshKey());
                    }
                    // Another round runs only when removeDeletedRefs deleted a rejected ref
                    // update.
                    needRepeat = removeDeletedRefs(specs, fetchResult);
                }
            }
        }
        binaryFileRemover.removeBinaryFiles();
        log.debug(LogUtils.getStdRepoLogString("Finished fetch for", this));
        return hasReceivedUpdates;
    }

    /**
     * If the remote end deleted a reference and we currently have it in our
     * local repository, remove the local ref and retry the fetch.
     *
     * @param specs ref specs used for the fetch
     * @param r result of the fetch
     * @return true if one or more ref was removed, so the fetch has to be
     * aborted and tried again
     * @throws IOException if a ref can't be deleted
     */
    private boolean removeDeletedRefs(final List<RefSpec> specs, final FetchResult r) throws IOException {
        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
            final Collection<Ref> refs = repositoryPtr.getRawJGitRepository().getAllRefs().values();
            final Collection<String> refNames = new HashSet<>(refs.size());
            for (final Ref ref : refs) {
                if (ref.isSymbolic()) continue;
                final String refname = ref.getName();
                for (final RefSpec spec : specs) {
                    if (spec.matchDestination(refname)) {
                        RefSpec s = spec.expandFromDestination(refname);
                        if (r.getAdvertisedRef(s.getSource()) == null) {
                            refNames.add(ref.getName());
                        }
                    }
                }
            }
            // Names are collected first and deleted afterwards, so the ref list is not changed
            // while it is being read.
            for (String refName : refNames) {
                deleteRef(repositoryPtr.getRawJGitRepository(), refName);
            }

            // Pruning alone never requests another round; only rejected updates do.
            if (r.getTrackingRefUpdates().isEmpty()) {
                log.debug("No updates");
                return false;
            }

            boolean needRepeat = false;
            for (final TrackingRefUpdate trackingUpdate : r.getTrackingRefUpdates()) {
                log.debug("fetched {}", trackingUpdate.getLocalName());
                // A rejected update is removed by force-deleting the local ref so the next round
                // can recreate it. If the delete itself is rejected, the fetch fails with a
                // TransportException.
                if (trackingUpdate.getResult() == RefUpdate.Result.REJECTED) {
                    log.debug("deleting {}", trackingUpdate.getLocalName());
                    final RefUpdate delete = deleteRef(repositoryPtr.getRawJGitRepository(), trackingUpdate.getLocalName());
                    if (delete.getResult() == RefUpdate.Result.REJECTED || delete.getResult() == RefUpdate.Result.REJECTED_CURRENT_BRANCH) {
                        throw new TransportException("Fetch of " + trackingUpdate.getLocalName() + " failed with " + delete.getResult().name());
                    } else {
                        log.debug("delete result is {}", delete.getResult().name());
                        needRepeat = true;
                    }
                }
            }
            return needRepeat;
        }
    }

    private RefUpdate deleteRef(Repository repository, final String localRefName) throws IOException {
        // A missing or unborn ref throws an IOException instead of being ignored.
        Ref ref = repository.findRef(localRefName);
        if (ref == null || ref.getObjectId() == null) {
            throw new IOException("Invalid reference name: " + localRefName);
        }
        final RefUpdate delete = repository.updateRef(localRefName);
        delete.setRefLogMessage("ref deleted", false);
        // A forced delete succeeds even when the ref is not merged anywhere; the reflog records
        // "ref deleted".
        delete.setForceUpdate(true);
        delete.delete();
        return delete;
    }

    @Override
    public Collection<RevCommit> getLogEntriesByFilePath(RevCommit fromRev, RevCommit toRev, String filePath) {
        List<RevCommit> commitsList = new ArrayList<>();
        try {
            try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
                try (Git git = new Git(repositoryPtr.getRawJGitRepository())) {
                    LogCommand logCommand = git.log().add(fromRev).add(toRev).addPath(filePath);

                    for (RevCommit revCommit : logCommand.call()) {
                        commitsList.add(revCommit);
                    }
                    return commitsList;
                }
            }
        } catch (Exception e) {
            log.error("Can't get commits for path", e);
            return null;
        }
    }

    @Override
    public Collection<RevCommit> getLogEntriesByFilePath(RevCommit fromRev, final String filePath, Integer skip, Integer count) {
        // Delegates paging by skip and count to Util.visitLogEntriesOfPath, starting from
        // fromRev's id. Any failure, including a null fromRev, is logged and gives null.
        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
            final List<RevCommit> commits = new ArrayList<>();

            Util.visitLogEntriesOfPath(
                    repositoryPtr.getRawJGitRepository(),
                    fromRev.getName(),
                    filePath,
                    skip,
                    count,
                    commits::add
            );
            return commits;
        } catch (Exception e) {
            log.error("Can't get commits for path", e);
            return null;
        }
    }

    private List<TreeItemInfo> getFilesOfDirectory(ObjectIdResolver resolver, String path) {
        // Returns null when there is no opened repository, when the resolver gives no id, or on an
        // IOException.
        try {
            try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
                if (repositoryPtr.getRawJGitRepository() == null) return null;
                final ObjectId objectId = resolver.getObjectId(repositoryPtr.getRawJGitRepository());
                if (objectId == null) return null;
                return getFilesOfDirectory(repositoryPtr.getRawJGitRepository(), objectId, path);
            }
        } catch (IOException e) {
            log.error("Error of getting ObjectId for commit or Ref", e);
        }
        return null;
    }

    /**
     * JGit: get RevCommit by ObjectId
     *
     * @param repository repository
     * @param objectId id of the commit
     * @return RevCommit or null
     */
    private RevCommit getRevCommitOfObjectId(Repository repository, ObjectId objectId) {
        // A fresh walk per call. An id that is missing or is not a commit gives null after
        // logging.
        try (RevWalk revWalk = new RevWalk(repository)) {
            return revWalk.parseCommit(objectId);
        } catch (IOException e) {
            log.error("Error of opening commit by ObjectId", e);
            return null;
        }
    }

    /**
     * JGit: get RevCommit by ObjectId
     *
     * @param repository repository
     * @param tag tag name
     * @param objectId id the tag points to
     * @return RevCommit or null
     */
    private RevCommit getRevCommitOfObjectIdForTag(Repository repository, String tag, ObjectId objectId) {
        // Separate from getRevCommitOfObjectId so that a tag on a non-commit object is logged with
        // the tag name.
        try (RevWalk revWalk = new RevWalk(repository)) {
            return revWalk.parseCommit(objectId);
        } catch (IncorrectObjectTypeException e) {
                /*
                 * This may occur when the tag does not point to a commit
                 * In this case, JGit cannot return a RevCommit and
                 * we cannot create or update a changeset for the tag.
                 * We need RevCommit to process tags (to check if tag exists in repository and to build changeset bounds).
                 */
            log.error("Tag '{}' was ignored. We need RevCommit to process tags, but we can't find it.", tag, e);
        } catch (IOException e) {
            log.error("Error of opening commit by ObjectId", e);
        }
        return null;
    }

    /**
     * JGit: get rev-tree by RevCommit
     *
     * @param repository      repository
     * @param endRevisionObjectId Git object id of revision etc.
     * @param path            Dir path
     * @return List of TreeItemInfo
     */
    private List<TreeItemInfo> getFilesOfDirectory(Repository repository, ObjectId endRevisionObjectId, String path) {
        // Lists the direct children of path with their full paths. Example: for "src/main", the
        // walk enters "src" and "src/main" and then lists "src/main/java" as a directory and
        // "src/main/App.java" as a file. A blank path lists the top level, and a path naming a
        // file lists that file.
        final RevCommit commit = getRevCommitOfObjectId(repository, endRevisionObjectId);
        if (commit == null) return null;

        final List<TreeItemInfo> files = new ArrayList<>();

        RevTree tree = commit.getTree();
        // walk the tree level by level, entering only the folders that lead to the path
        try (TreeWalk treeWalk = new TreeWalk(repository)) {
            treeWalk.addTree(tree);
            // The filter keeps the ancestors of the path as well as everything below it.
            // Non-recursive walking combined with isParentFolder stops one level under the path.
            if (path != null && !path.isEmpty()) treeWalk.setFilter(PathFilter.create(path));
            treeWalk.setRecursive(false);

            while (treeWalk.next()) {
                if (isParentFolder(treeWalk, path)) {
                    treeWalk.enterSubtree();
                } else {
                    TreeItemInfo info = new TreeItemInfo(treeWalk.getPathString());
                    info.setDirectory(treeWalk.isSubtree());
                    files.add(info);
                }
            }
        } catch (IOException e) {
            log.error("Error of file tree traversal", e);
        }
        return files;
    }

    private boolean isParentFolder(TreeWalk treeWalk, String path) {
        // True for a folder above or equal to the path, such as "src" or "src/main" for path
        // "src/main", whose own path does not yet contain "src/main/". Children below the path are
        // listed, not entered.
        return treeWalk.isSubtree() && StringUtils.isNotBlank(path) && !treeWalk.getPathString().contains(path + "/");
    }

    /**
     * JGit: Fill last commit for each item
     *
     * @param rootCommit starting commit for log query
     * @param files      files
     * @param path       path
     */
    @Override
    public void fillLastChangeCommits(RevCommit rootCommit, List<TreeItemInfo> files, String path) {
        // Assigns to each listed item the newest commit, reachable from rootCommit, that changed
        // it. Items that already have a commit keep it. A blank path with no files returns at
        // once.
        if (StringUtils.isBlank(path) && files.isEmpty()) {
            return;
        }

        // Maps items by full path so that changed paths reported by getFilesChangedInRevision can
        // be matched quickly.
        Map<String, TreeItemInfo> treeItemInfoMap = new HashMap<>(files.size());
        for (TreeItemInfo treeItemInfo : files) {
            treeItemInfoMap.put(treeItemInfo.getPath(), treeItemInfo);
        }

        try {
            try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
                try (Git git = new Git(repositoryPtr.getRawJGitRepository())) {
                    // The first query finds the newest commit touching the directory, or the whole
                    // tree when the path is blank.
                    LogCommand logCommand = git.log().add(rootCommit).setMaxCount(1);
                    if (StringUtils.isNotBlank(path)) {
                        logCommand.addPath(path);
                    }
                    int count = 0;
                    RevCommit commit;
                    while ((commit = logCommand.call().iterator().next()) != null) {
                        List<String> diffs = getFilesChangedInRevision(commit, files, path);
                        for (String diffPath : diffs) {
                            TreeItemInfo file = treeItemInfoMap.get(diffPath);
                            if (file != null && file.getLastCommit() == null) {
                                file.setLastCommit(commit);
                                count++;
                            }
                        }
                        // Stops once every item has its commit.
                        if (count == files.size()) {
                            break;
                        }
                        // The next query starts at the commit just handled and is limited to the
                        // still-unassigned paths. That commit cannot match again, because it
                        // changed none of them. Example: if a.txt was set from C3, the next query
                        // for b.txt returns an older commit.
                        logCommand = git.log().add(commit).setMaxCount(1);
                        for (TreeItemInfo file : files) {
                            if (file.getLastCommit() == null) {
                                logCommand.addPath(file.getPath());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("Can't get last commit for path", e);
        }
    }

    private List<String> getFilesChangedInRevision(RevCommit commit, List<TreeItemInfo> files, String path) throws IOException {
        // Returns the paths, among items still without a commit, whose content differs between the
        // commit and at least one parent. Folders above the listed path are entered as in
        // getFilesOfDirectory.
        List<String> result = new ArrayList<>();
        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
            try (TreeWalk treeWalk = new TreeWalk(repositoryPtr.getRawJGitRepository())) {
                treeWalk.addTree(commit.getTree());
                for (RevCommit parent : commit.getParents())
                    treeWalk.addTree(parent.getTree());

                List<String> paths = new ArrayList<>();
                for (TreeItemInfo file : files) {
                    if (file.getLastCommit() == null) {
                        paths.add(file.getPath());
                    }
                }
                // ANY_DIFF keeps only entries that differ between the trees, and the path group
                // limits the walk to unassigned items.
                treeWalk.setFilter(AndTreeFilter.create(PathFilterGroup.createFromStrings(paths), TreeFilter.ANY_DIFF));

                while (treeWalk.next()) {
                    if (isParentFolder(treeWalk, path)) {
                        treeWalk.enterSubtree();
                    } else {
                        result.add(treeWalk.getPathString());
                    }
                }
            }
        }
        return result;
    }

    private Map<String, String> getRefs(RefTypeHelper refTypeHelper) {
        // Maps short name to hex id. Refs that are null, rejected by the helper or unborn are
        // skipped, and a later ref with the same short name replaces an earlier one.
        final Map<String, String> result = new HashMap<>();
        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
            final Collection<Ref> refs = refTypeHelper.getRefs(repositoryPtr.getRawJGitRepository()).values();
            for (Ref ref : refs)
                if (ref != null && refTypeHelper.isValidRef(repositoryPtr.getRawJGitRepository(), ref) && ref.getObjectId() != null) {
                    final String refId = ref.getObjectId().getName();
                    final String shortName = RefsUtil.getRefShortName(ref.getName(), isRefSpecChanges(), getCustomRefSpecCache());
                    result.put(shortName, refId);
                }
        }
        return result;
    }

    /**
     * JGit: get full branch path
     * @param branchName branch name like 'master'
     * @return refs/heads/master or refs/remotes/origin/master. null if the prefix can't be resolved
     */
    @Override
    public String getRefFullName(String branchName) {
        // Examples: "master" becomes refs/heads/master in a bare repository or
        // refs/remotes/origin/master when fetches are enabled, and "refs/tags/v1" stays as it is.
        // Null means no local or remote ref exists.
        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
            String prefix = getPrefixByBranch(repositoryPtr.getRawJGitRepository(), branchName);
            return prefix == null ? null : prefix + branchName;
        }
    }

    private String getPrefixByBranch(Repository repository, String branchName) {
        // Without a preloaded map, each lookup goes to the ref database.
        return getPrefixByBranch(repository, branchName, null);
    }

    /**
     * JGit: get prefix for detection a full branch name.
     * @param repository repository
     * @param branchName branch name
     * @return prefix
     */
    private String getPrefixByBranch(Repository repository, String branchName, Map<String, Ref> allRefs) {
        // Example: for a bare repository with the changes refspec, "changes/45/12345/2" becomes
        // refs/changes/45/12345/2. Without that setting, it would get refs/heads/.
        if (StringUtils.startsWith(branchName, REF_REFS_PREFIX)) {
            return "";
        }

        if (repository.isBare()) {
            if (Boolean.TRUE.equals(isRefSpecChanges()) && StringUtils.startsWith(branchName, "changes/")) {
                return REF_REFS_PREFIX;
            }
            return REF_PREFIX_LOCAL;
        } else if (Boolean.TRUE.equals(getEnableFetches())) {
            return REF_PREFIX_REMOTE;
        } else {
            try {
                // Otherwise, whichever of the local or remote ref is present or newer decides. An
                // IOException is rethrown unchecked.
                return resolvePrefix(repository, branchName, allRefs);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }


    private String resolvePrefix(Repository repository, String shortName, Map<String, Ref> allRefs) throws IOException {
        // A null name gives a null prefix, which isValidBranchRef and getRefFullName treat as "no
        // such branch".
        if (shortName == null) return null;
        final String localRefName = REF_PREFIX_LOCAL  + shortName;
        final String remoteRefName = REF_PREFIX_REMOTE + shortName;
        // A preloaded map avoids a ref lookup for every branch while all branches are being
        // validated.
        final Ref remoteRef = allRefs != null
                ? allRefs.get(remoteRefName)
                : repository.findRef(remoteRefName);
        final Ref localRef = allRefs != null
                ? allRefs.get(localRefName)
                : repository.findRef(localRefName);
        if (remoteRef == null && localRef == null) {
            return null;
        } else if (remoteRef != null && localRef == null) {
            return REF_PREFIX_REMOTE;
        } else if (remoteRef == null) {
            return REF_PREFIX_LOCAL;
        } else {
            try {
                // When both refs exist and the local tip is an ancestor of, or equal to, the
                // remote tip, the remote ref is used. When the remote tip is an ancestor of the
                // local one, or the two have diverged, the local ref is used. A missing object
                // gives null.
                if (isChild(localRef.getObjectId(), remoteRef.getObjectId(), repository)) {
                    return REF_PREFIX_REMOTE; // remote child
                } else if (isChild(remoteRef.getObjectId(), localRef.getObjectId(), repository)) {
                    return REF_PREFIX_LOCAL;  // local  child
                } else {
                    return REF_PREFIX_LOCAL;  // no child => newer
                }

            } catch (MissingObjectException e) {
                log.warn("resolvePrefix error for object " + e.getObjectId().name(), e);
                return null; // bad object id
            }
        }
    }

    @Override
    public void gc() throws Exception {
        // Only file-based repositories are collected. Bitmaps are built only for hosted
        // repositories.
        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
            Repository repo = repositoryPtr.getRawJGitRepository();
            if (repo instanceof FileRepository) {
                GC gc = new GC((FileRepository) repo);
                PackConfig pConfig = new PackConfig(repo);
                pConfig.setBuildBitmaps(isHosted());
                gc.setPackConfig(pConfig);
                // An expiry age of 0 lets unreferenced pack files be deleted at once instead of
                // after JGit's default grace period.
                gc.setPackExpireAgeMillis(0);
                gc.gc();
            }
        }
    }

    @Override
    public GitStatistics getRepositoryStatistic() throws GitAPIException {
        // Reads object and pack statistics through the gc command object without running a
        // collection.
        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
            try (Git git = new Git(repositoryPtr.getRawJGitRepository())) {
                return new GitStatistics(git.gc().getStatistics());
            }
        }
    }

    /**
     * JGit: point HEAD to the main branch if HEAD is missing
     */
    private void fixHead(Repository repository) {
        // Acts only when HEAD exists but resolves to no object, such as a symbolic HEAD pointing
        // to an unborn branch; a missing HEAD or a valid one is left alone.
        try {
            Ref head = repository.findRef(Constants.HEAD);
            if (null == head || null != head.getObjectId()) return;

            // Repositories outside the Jira home directory are never modified here; only a hint is
            // logged.
            if (!jiraUtils.isPathInsideJiraHome(getAbsoluteRoot())) {
                // Repository outside of Jira home: leave the fix to the user.
                log.debug("HEAD is missing for {}. Recommend to fix it using 'git symbolic-ref HEAD refs/heads/your-master-branch'", getFullDisplayName());
                return;
            }
            RefUpdate newUpdate = repository.getRefDatabase().newUpdate(Constants.HEAD, true);
            newUpdate.setForceUpdate(true);
            // HEAD is relinked to refs/heads/ plus the main branch only if that ref exists;
            // otherwise nothing is written.
            String ref = REF_PREFIX_LOCAL + getNonEmptyMainBranch();
            if (null != repository.findRef(ref)) {
                newUpdate.link(ref);
                log.debug("HEAD was missed for {}. Fixed to {}", getFullDisplayName(), ref);
            } else {
                // main branch ref doesn't exist
                log.debug("HEAD is missing for {}. The repository has no master branch. Either there is no first commit yet, or the main branch should be set in Advanced settings.", getFullDisplayName());
            }
        } catch (IOException ex) {
            log.error("Can't fix HEAD", ex);
        }
    }

    @Override
    public List<NoteInfo> getNotes() {
        // Lists every note in every namespace with its annotated object id, note blob id, content
        // and full notes ref. A namespace that cannot be listed is logged and skipped.
        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
            try (Git git = new Git(repositoryPtr.getRawJGitRepository())) {
                Map<String, String> refs = getNoteNamespaces();
                final List<NoteInfo> notes = new ArrayList<>();

                ListNotesCommand listNotesCommand = git.notesList();
                for (String ref : refs.keySet()) {
                    listNotesCommand.setNotesRef(REF_NOTES_PREFIX + ref);
                    try {
                        notes.addAll(listNotesCommand.call().stream().map(note -> {
                            try {
                                return new NoteInfo(
                                        note.name(),
                                        note.getData().name(),
                                        extractNoteContent(repositoryPtr.getRawJGitRepository(), note),
                                        REF_NOTES_PREFIX + ref
                                );
                            } catch (IOException e) {
                                log.error("Can't read note " + note.name(), e);
                                return null;
                            }
                        }).collect(Collectors.toList()));
                    } catch (GitAPIException e) {
                        log.error("Can't list notes for ref " + ref, e);
                    }
                }
                return notes;
            }
        }
    }

    @Override
    public List<NoteInfo> findNoteByLogEntry(RevCommit logEntry) {
        Map<String, String> allNoteRefs = getNoteNamespaces();
        // Loads the namespaces first; the two-argument overload lets a caller reuse one namespace
        // map for many commits.
        return findNoteByLogEntry(logEntry, allNoteRefs);
    }

    @Override
    public List<NoteInfo> findNoteByLogEntry(RevCommit logEntry, Map<String, String> allNoteRefs) {
        // One show-note command is reused, changing only its notes ref per namespace. A namespace
        // with no note for the commit is skipped, and failures are logged per namespace.
        List<NoteInfo> notes = new ArrayList<>();
        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
            try (Git git = new Git(repositoryPtr.getRawJGitRepository())) {
                ShowNoteCommand showNotesCommand = git.notesShow();
                showNotesCommand.setObjectId(logEntry);
                for (String ref : allNoteRefs.keySet()) {
                    showNotesCommand.setNotesRef(REF_NOTES_PREFIX + ref);
                    try {
                        Note note = showNotesCommand.call();
                        if (null != note) {
                            notes.add(
                                    new NoteInfo(
                                            note.name(),
                                            note.getData().name(),
                                            extractNoteContent(repositoryPtr.getRawJGitRepository(), note),
                                            REF_NOTES_PREFIX + ref
                                    )
                            );
                        }
                    } catch (Exception e) {
                        log.error("Can't show notes for revision " + logEntry.name() + " in ref " + ref, e);
                    }
                }
                return notes;
            }
        }
    }

    private String extractNoteContent(Repository repository, Note note) throws IOException {
        // Loads the whole note blob into memory and decodes it as UTF-8.
        ObjectLoader loader = repository.open(note.getData());
        return new String(loader.getBytes(), StandardCharsets.UTF_8);
    }

    @Override
    public void setSmartCommitsEnabled(Boolean isSmartCommitsEnabled) {
        // Saved to the DAO immediately.
        entity.setSmartCommitsEnabled(isSmartCommitsEnabled);
        dao.save(entity);
    }

    @Override
    public Boolean isCommitsValidationRequired() {
        // Falls back to the property key's default when the entity holds no value.
        Boolean result = entity.isCommitsValidationRequired();
        return result != null ? result : GitPropertyKey.GIT_COMMITS_VALIDATION_REQUIRED.getDefaultBooleanValue();
    }

    @Override
    public void setTrackedFolderId(Integer trackedFolderId) {
        entity.setTrackedFolderId(trackedFolderId);
        dao.save(entity);
    }

    @Override
    public Integer getTrackedFolderId() {
        return entity.getTrackedFolderId();
    }

    @Override
    public void setTrustFolderStat(Boolean trustFolderStat) {
        // Writes core.trustfolderstat only when the requested value differs from the repository's
        // and the config is saved. Otherwise the entity takes the repository's current value.
        // Example: requested true with repository false and a good save gives true, while a failed
        // save keeps false. With both values null, nothing is saved.
        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
            Repository jgitRepo = repositoryPtr.getRawJGitRepository();
            if (jgitRepo == null) {
                log.info(LogUtils.getStdRepoLogString("Can't update the 'trustFolderStat' setting for", this));
                return;
            }
            Boolean oldTrustFolderStat = readTrustFolderStatFromRepository(jgitRepo);
            if (trustFolderStat != null && !trustFolderStat.equals(oldTrustFolderStat)
                    && writeTrustFolderStat(jgitRepo, trustFolderStat)) {
                entity.setTrustFolderStat(trustFolderStat);
                dao.save(entity);
            } else if (oldTrustFolderStat != null) {
                entity.setTrustFolderStat(oldTrustFolderStat);
                dao.save(entity);
            }
        }
    }

    @Override
    public List<String> getBranches(RevCommit revision) {
        List<String> branches = new ArrayList<>();
        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
            try (Git git = new Git(repositoryPtr.getRawJGitRepository())) {
                List<Ref> refs = git.branchList().setContains(revision.name()).call();
                for (Ref ref : refs) {
                    branches.add(RefsUtil.getRefShortName(ref.getName(), isRefSpecChanges(), getCustomRefSpecCache()));
                }
            }
        } catch (GitAPIException | JGitInternalException e) {
            log.error(LogUtils.getStdRepoLogString("Error getting branches for", this), e);
        }
        return branches;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void activateWithoutIndex() {
        // The flag is only stored here; activate clears it again.
        this.activeWithoutIndex = true;
    }

    @Override
    public boolean isActiveWithoutIndex() {
        return activeWithoutIndex;
    }

    /**
     * @param disableSslVerification - true if SSL verification should be disabled
     */
    @Override
    public void setDisableSslVerification(Boolean disableSslVerification) {
        // The entity stores "disable" while Git stores the inverse, http.sslVerify. The config is
        // written only when the value changes and the save succeeds; otherwise the entity gets the
        // repository's current value. The entity is saved in both cases.
        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
            Repository jgitRepo = repositoryPtr.getRawJGitRepository();
            if (jgitRepo == null) {
                log.info(LogUtils.getStdRepoLogString("Can't disable SSL verification for", this));
                return;
            }
            Boolean oldDisableSslVerification = readDisableSslVerificationFromRepository(jgitRepo);
            if (disableSslVerification != null && !disableSslVerification.equals(oldDisableSslVerification)
                    && writeDisableSslVerification(jgitRepo, disableSslVerification)) {
                entity.setDisableSslVerification(disableSslVerification);
            } else {
                entity.setDisableSslVerification(oldDisableSslVerification);
            }
            dao.save(entity);
        }
    }

    @Override
    public void updateDisableSslVerification() {
        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
            // Copies the repository's effective setting into the entity when the two differ. With
            // no opened repository, the default is what gets compared.
            Boolean disableSslVerification = readDisableSslVerificationFromRepository(repositoryPtr.getRawJGitRepository());
            if (!disableSslVerification.equals(isDisableSslVerification())) {
                entity.setDisableSslVerification(disableSslVerification);
                dao.save(entity);
            }
        }
    }

    @Override
    public void updateMainBranch(Set<String> branches) {
        // Chooses a main branch only when none is set: master if present, then main, otherwise the
        // first branch the set's iterator returns. An empty set stores null.
        if (StringUtils.isEmpty(getMainBranch())) {
            String mainBranch = branches.isEmpty() ? null :
                    branches.contains(Constants.MASTER) ? Constants.MASTER :
                            branches.contains(MAIN) ? MAIN : branches.iterator().next();
            setMainBranch(mainBranch);
        }
    }

    @Override
    public boolean isObjectExists(String objectId) {
        // True only when the id resolves to a commit, or to a tag that peels to one. An
        // unresolvable id, a non-commit object or any failure gives false.
        try {
            try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
                ObjectId obj = repositoryPtr.getRawJGitRepository().resolve(objectId);
                try (ObjectReader reader = repositoryPtr.getRawJGitRepository().newObjectReader()) {
                    try (RevWalk walk = new RevWalk(reader)) {
                        RevCommit commit = walk.parseCommit(obj);
                        return commit != null;
                    }
                }
            }
        } catch (Exception ex) {
            return false;
        }
    }

    private boolean writeDisableSslVerification(Repository jgitRepo, Boolean disableSslVerification) {
        if (jgitRepo != null && disableSslVerification != null) {
            StoredConfig config = jgitRepo.getConfig();
            // Disabling verification stores http.sslVerify = false. The result is true only if the
            // config file was saved.
            config.setBoolean("http", null, "sslVerify", !disableSslVerification);
            return saveConfig(config);
        } else {
            return false;
        }
    }

    @Nonnull
    private Boolean readDisableSslVerificationFromRepository(Repository jgitRepo) {
        try {
            return jgitRepo == null ?
                    GitPropertyKey.GIT_DISABLE_SSL_VERIFICATION.getDefaultBooleanValue() :
                    !jgitRepo.getConfig().getBoolean("http", null, "sslVerify", !GitPropertyKey.GIT_DISABLE_SSL_VERIFICATION.getDefaultBooleanValue());
        } catch (Throwable ex) {
            log.warn(LogUtils.getStdRepoLogString("Error reading JGit config for", this), ex);
            return GitPropertyKey.GIT_DISABLE_SSL_VERIFICATION.getDefaultBooleanValue();
        }
    }

    @Override
    public Map<String, String> getCommitsChangePath(Collection<RevCommit> logEntries) throws IOException {
        Map<String, String> changePaths = new HashMap<>();
        if (getExternalRepoApi() != null && getExternalRepoApi().getIntegrationType() == IntegrationType.GERRIT) {
            try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
                try (RevWalk walk = new RevWalk(repositoryPtr.getRawJGitRepository())) {
                    Collection<Ref> allRefs = repositoryPtr.getRawJGitRepository().getAllRefs().values();
                    for (RevCommit logEntry : logEntries) {
                        String changePath = getChangePath(logEntry, walk, allRefs);
                        if (changePath != null) {
                            changePaths.put(logEntry.getId().getName(), changePath);
                        }
                    }
                }
            }
        }
        return changePaths;
    }

    private String getChangePath(RevCommit logEntry, RevWalk walk, Collection<Ref> allRefs) throws IOException {
        // Refs whose tips reach the commit are collected by target name in sorted order. Only the
        // first name is matched, and refs/changes/ sorts before refs/heads/ and refs/tags/, so a
        // change ref wins when one exists.
        TreeSet<String> uniqueBranches = new TreeSet<>();
        List<Ref> branchesReachableFrom = RevWalkUtils.findBranchesReachableFrom(logEntry, walk, allRefs);
        for (Ref ref : branchesReachableFrom) {
            uniqueBranches.add(ref.getTarget().getName());
        }

        if (!uniqueBranches.isEmpty()) {
            final Matcher m = CHANGE_BRANCH_REGEXP.matcher(uniqueBranches.first());
            if (m.matches()) {
                return m.group(1);
            }
        }

        return null;
    }

    /**
     * Returns null when the key is absent or blank or reading fails, so callers can tell "unset"
     * from false. The default passed to getBoolean depends on whether Jira runs as Data Center.
     */
    private Boolean readTrustFolderStatFromRepository(Repository jgitRepo) {
        try {
            if (jgitRepo != null && StringUtils.isNotBlank(jgitRepo.getConfig().getString("core", null, "trustfolderstat"))) {
                return jgitRepo.getConfig().getBoolean(
                        "core",
                        null,
                        "trustfolderstat",
                        GitPropertyKey.GIT_TRUST_FOLDER_STAT.getDefaultBooleanValue(jiraUtils.isDataCenter())
                );
            } else {
                return null;
            }
        } catch (Throwable ex) {
            log.warn(LogUtils.getStdRepoLogString("Error reading JGit config for", this), ex);
            return null;
        }
    }

    private boolean writeTrustFolderStat(Repository jgitRepo, Boolean trustFolderStat) {
        // Writes core.trustfolderstat and reports whether the save succeeded. A null repository or
        // value writes nothing and reports false.
        if (jgitRepo != null && trustFolderStat != null) {
            StoredConfig config = jgitRepo.getConfig();
            config.setBoolean("core", null, "trustfolderstat", trustFolderStat);
            return saveConfig(config);
        } else {
            return false;
        }
    }

    private boolean saveConfig(StoredConfig config) {
        // A failed save is logged with the repository root and reported as false instead of
        // thrown.
        try {
            config.save();
            return true;
        } catch (IOException ex) {
            log.error(LogUtils.getStdRepoLogString("Failed to update config for", this) + "; path: " + getRoot(), ex);
            return false;
        }
    }

    private LogEntryCacheImpl.LogEntryCacheKey getLogEntryCacheKey(String revision) {
        // The key carries this manager and the current suppression flag, so getLogEntry must set
        // the flag before building the key.
        return new LogEntryCacheImpl.LogEntryCacheKey(revision, this, suppressMissedRevisionWarning);
    }

    @Override
    public RepoApi getExternalRepoApi(UserPatView userPat) {
        return null;
    }

    @Override
    public @Nonnull String getFirstCommit() {
        CachedRepositoryInfo.Info info = getCachedInfo().getInfo();
        String firstCommit = info.getFirstCommitRef();
        if (firstCommit != null) {
            return firstCommit;
        }
        updateFirstCommit(getBranches());
        firstCommit = info.getFirstCommitRef();
        if (firstCommit != null) {
            return firstCommit;
        }
        return ObjectId.toString(null);
    }

    @Override
    public void updateFirstCommit(@Nonnull Map<String, String> allBranches) {
        CachedRepositoryInfo.Info info = getCachedInfo().getInfo();
        String firstCommit = info.getFirstCommitRef();
        if (firstCommit == null) {
            RevCommit firstCommitRev = calculateFirstCommit(getNonEmptyMainBranch(), allBranches);
            if (firstCommitRev != null) {
                info.setFirstCommitRef(firstCommitRev.getName());
            }
        }
    }

    /**
     * Try to find first commit on branch in allBranches with name == mainBranch. If no such branch,
     * find first commit in all branches.
     * @param mainBranch - mainBranch of repository
     * @param allBranches - all branches in repository (IMPORTANT! the values must be real branch tips, not e. g. tags) <br>
     * Map: <content>branch name : commit revision</content><br>
     * @return first(oldest) commit in repository or null
     */
    @Nullable
    private RevCommit calculateFirstCommit(String mainBranch, @Nonnull Map<String, String> allBranches) {
        // The main branch's tip is tried first. When it is absent or has no reachable root, the
        // root commit with the smallest commit time among all branch tips is used. Example: roots
        // at times 100 and 50 give the one at 50.
        String mainBranchRef = null;
        if (StringUtils.isNotBlank(mainBranch)) {
            mainBranchRef = allBranches.get(mainBranch);
        }

        try (JGitRepositorySmartPtr repositoryPtr = getJGitRepository()) {
            try (RevWalk revWalk = new RevWalk(repositoryPtr.getRawJGitRepository())) {
                RevCommit firstCommit = null;
                if (mainBranchRef != null) {
                    firstCommit = getFirstCommitForBranch(mainBranchRef, revWalk);
                }

                if (firstCommit == null) {
                    // mainBranchRef commit was not found. Find first commit in all branches.
                    firstCommit = allBranches
                            .values()
                            .stream()
                            .map(ref -> getFirstCommitForBranch(ref, revWalk))
                            .filter(Objects::nonNull)
                            .min(Comparator.comparing(RevCommit::getCommitTime))
                            .orElse(null);
                }

                return firstCommit;
            }
        }
    }

    @Nullable
    private RevCommit getFirstCommitForBranch(@Nonnull String branchRef, @Nonnull RevWalk revWalk) {
        try {
            RevCommit lastRev = revWalk.parseCommit(ObjectId.fromString(branchRef));

            revWalk.setRetainBody(false);
            revWalk.markStart(lastRev);
            revWalk.sort(RevSort.REVERSE, true);

            // reversed walk: the oldest commit comes first
            for (RevCommit revCommit : revWalk) {
                if (revCommit != null) {
                    return revCommit;
                }
            }
            return null;
        } catch (IOException | RevWalkException e) {
            // the branch can't be walked
            return null;
        } finally {
            revWalk.reset();
        }
    }

    /**
     * Lets getRefs share one collection loop for tags, branches and notes: getRefs supplies the
     * candidate refs and isValidRef filters them, in that order.
     */
    private interface RefTypeHelper {
        Map<String, Ref> getRefs(@Nonnull Repository repository);

        boolean isValidRef(@Nonnull Repository repository, @Nonnull Ref ref);
    }

    /**
     * Supplies the commit or ref id whose tree getFilesOfDirectory lists. Returning null leads to
     * a null listing.
     */
    private interface ObjectIdResolver {
        ObjectId getObjectId(Repository repository) throws IOException;
    }
}
