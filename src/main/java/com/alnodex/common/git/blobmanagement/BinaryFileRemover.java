package com.alnodex.common.git.blobmanagement;

import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManagerImpl;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.utils.JiraUtils;
import com.alnodex.jira.git.utils.ValidationUtil;
import com.atlassian.jira.util.I18nHelper;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes binary files from a repository after a clone or fetch, as the global settings say:
 * the process-binaries type (keep all, remove the listed files, keep only the listed files) and
 * the comma separated list of file masks (e.g. "*.png, *.zip"). The work is done by
 * {@link BinaryFileManager}.
 */
public class BinaryFileRemover {

    private static final Logger log = LoggerFactory.getLogger(BinaryFileRemover.class);

    private final SingleGitManager gitManager;
    private final I18nHelper i18nHelper;
    private final GlobalSettingsManager globalSettingsManager;
    private final JiraUtils jiraUtils;
    private final ProgressMonitor progressMonitor;

    public BinaryFileRemover(SingleGitManager gitManager, I18nHelper i18nHelper, GlobalSettingsManager globalSettingsManager,
                             JiraUtils jiraUtils, ProgressMonitor progressMonitor) {
        this.gitManager = gitManager;
        this.i18nHelper = i18nHelper;
        this.globalSettingsManager = globalSettingsManager;
        this.jiraUtils = jiraUtils;
        this.progressMonitor = progressMonitor;
    }

    /**
     * Does nothing when the settings keep all files or list no masks. A failure is logged: the
     * repository stays usable with the files it has, so the clone or fetch is not failed.
     */
    public void removeBinaryFiles() {
        Integer type = globalSettingsManager.getProcessBinariesType();
        if (type == null || type == GlobalSettingsManager.PROCESS_BINARIES_TYPE_KEEP_ALL) {
            return;
        }
        String[] masks = Arrays.stream(StringUtils.split(StringUtils.defaultString(globalSettingsManager.getFilelistToProcess()),
                        GlobalSettingsManager.COMMA_SEPARATOR))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .toArray(String[]::new);
        if (masks.length == 0) {
            return;
        }
        boolean keepOnlySpecified = type == GlobalSettingsManager.PROCESS_BINARIES_TYPE_KEEP_ONLY_SPECIFIED_BINARIES;

        try (SingleGitManagerImpl.JGitRepositorySmartPtr repositoryPtr = gitManager.getJGitRepository()) {
            Repository repository = repositoryPtr.getRawJGitRepository();
            if (repository != null) {
                remove(repository, masks, keepOnlySpecified);
            } else if (gitManager.getRoot() != null) {
                // not activated yet (just cloned): open the repository for this run only
                try (Repository opened = ValidationUtil.RootValidationUtil.initializeRepoByRoot(new File(gitManager.getRoot()))) {
                    remove(opened, masks, keepOnlySpecified);
                }
            }
        } catch (InterruptedIOException e) {
            log.warn("Binary files were not removed from repository {}: interrupted", gitManager.getId());
        } catch (IOException | IllegalArgumentException e) {
            log.error("Can't remove binary files from repository {}", gitManager.getId(), e);
        }
    }

    private void remove(Repository repository, String[] masks, boolean keepOnlySpecified) throws IOException {
        BinaryFileManager manager = new BinaryFileManager(repository, log, progressMonitor,
                i18nHelper.getText("git.repository.binaries.removing"), masks, keepOnlySpecified);
        if (!jiraUtils.isDataCenter()) {
            manager.removeBinaryFiles();
            return;
        }
        // other nodes share the repository folder: work under its lock
        try {
            if (!manager.tryRemoveBinaryFiles()) {
                log.warn("Binary files were not removed from {}: the repository is locked", repository.getDirectory());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for the repository lock");
        }
    }
}
