/*
 * Queues a reindex of every top-level repository under this task's queue item id, marks that item
 * UPDATED and sets a boolean flag in the plugin's property set. The queued child items carry the
 * same operation flags, source, start time and priority that this task was built with. Two private
 * helpers clean the repository store: one removes managers that the repository manager reports as
 * half-initialized, and one deletes folders in the shared-home plugin data directory that hold a
 * repository but match no known manager.
 */
package com.alnodex.jira.git.services.async;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatus;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatusManager;
import com.alnodex.jira.git.utils.I18nManager;
import com.alnodex.jira.git.utils.JiraUtils;
import com.alnodex.jira.git.utils.ValidationUtil;
import com.opensymphony.module.propertyset.PropertySet;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReindexQueueReindexAllTask extends ReindexQueueTask {
  private static final Logger log = LoggerFactory.getLogger(ReindexQueueReindexAllTask.class);

  private final MultipleGitRepositoryManager multipleGitRepositoryManager;
  private final ReindexQueueManager reindexQueueManager;
  private final JiraUtils jiraUtils;
  /**
   * Passed through unchanged to every child reindex item queued by doRun.
   */
  private final int operationFlags;
  private final ReindexSource reindexSource;
  private final long timeToStart;
  private final int priority;
  private final PropertySet pluginProperties;

  public ReindexQueueReindexAllTask(
                                    MultipleGitRepositoryManager multipleGitRepositoryManager,
                                    ReindexQueueManager reindexQueueManager,
                                    JiraUtils jiraUtils,
                                    RepositoryStatusManager repositoryStatusManager,
                                    JiraPropertySetFactory jiraPropertySetFactory,
                                    String myQueueItemId,
                                    int operationFlags,
                                    ReindexSource reindexSource,
                                    I18nManager i18nManager, Locale locale,
                                    long timeToStart, int priority
  ) {
    super(myQueueItemId, repositoryStatusManager, i18nManager, locale);
    this.multipleGitRepositoryManager = multipleGitRepositoryManager;
    this.reindexQueueManager = reindexQueueManager;
    this.jiraUtils = jiraUtils;
    this.operationFlags = operationFlags;
    this.reindexSource = reindexSource;
    this.timeToStart = timeToStart;
    this.priority = priority;

    // Built once per task from the default property set keyed "jira.plugins.git"; doRun writes
    // into it after queueing.
    pluginProperties = jiraPropertySetFactory.buildCachingDefaultPropertySet("jira.plugins.git");
  }

  @Override
  public String getLogMsgOnStart(I18nManager i18nManager, Locale locale) {
    return i18nManager.getText(locale, "bbb.gp.reindex.all.task.started");
  }

  @Override
  public String getLogMsgOnEnd(I18nManager i18nManager, Locale locale) {
    return i18nManager.getText(locale, "bbb.gp.reindex.all.task.finished");
  }

  /**
   * Queues all top-level repository ids with count argument 1, then reports UPDATED for this item;
   * the work itself is done later by the queued child items.
   */
  @Override
  public void doRun() {
    // add all top level repositories to queue
    reindexQueueManager.putToQueue(myQueueItemId, multipleGitRepositoryManager.getTopRepositoryIds(),
            1, operationFlags, reindexSource, timeToStart, priority);

    repositoryStatusManager.setRepositoryStatus(myQueueItemId, RepositoryStatus.Type.UPDATED);
    // Written on every run, after the status update, so a failure in putToQueue leaves the flag
    // untouched.
    pluginProperties.setBoolean("git-plugin.migrated.merge.requests.3886", true);
  }

  private void removeHalfInitializedGitManagers() {
    log.debug("Started deleting half-initialized git managers");

    final Collection<GitManager> managers = multipleGitRepositoryManager.getHalfInitializedGitManagerList();

    // Each removal has its own try so one failing manager does not stop the others; the final
    // debug count is the number found, not the number removed.
    for (GitManager manager : managers) {
      try {
        log.warn("Going to remove the half-initialized the git manager with id = {}", manager.getId());
        multipleGitRepositoryManager.removeRepository(manager.getId(), true);
      } catch (Exception ex) {
        log.error("Could not delete a half-initialized git manager", ex);
      }
    }

    log.debug("Finished deleting {} half-initialized git managers", managers.size());
  }

  private void deleteOrphanRepositoryFolders() {
    try {
      final File gitPluginDataFile = jiraUtils.getSharedHomeGitPluginDataFile();
      // listFiles returns null when the path is not a directory or cannot be read, in which case
      // nothing is deleted.
      final File[] dirs = gitPluginDataFile.listFiles();

      if (dirs != null) {
        // Roots are compared as exact Path values, so a folder only counts as known when its path
        // equals a manager's non-blank absolute root as given.
        final Collection<Path> repositoriesRoots = multipleGitRepositoryManager
          .getSingleGitManagerList()
          .stream()
          .filter(singleGitManager -> StringUtils.isNotBlank(singleGitManager.getAbsoluteRoot()))
          .map(singleGitManager -> Paths.get(singleGitManager.getAbsoluteRoot()))
          .collect(Collectors.toSet());

        for (File dir : dirs) {
          deleteOrphanRepositoryFolder(repositoriesRoots, dir);
        }
      }
    } catch (Throwable throwable) {
      log.error("Failed to removes orphan repository folders", throwable);
    }
  }

  private void deleteOrphanRepositoryFolder(final Collection<Path> repositoriesRoots, final File dir) {
    try {
      // A folder is only a candidate when no manager owns its path and the validation utility
      // finds a repository inside it.
      if (!repositoriesRoots.contains(dir.toPath()) && ValidationUtil.RootValidationUtil.hasRepository(dir)) {
        final String repoFolderName = dir.getName();
        // The id is the text before the first underscore, e.g. "42_myrepo" gives "42"; with no
        // underscore the whole name is used, so "17" gives "17".
        final String repoId = StringUtils.substringBefore(repoFolderName, "_");
        // Names such as "abc_repo" or "_repo" give a non-numeric or empty id and are only logged;
        // a digit string too large for int makes parseInt throw, which the catch below logs.
        if (StringUtils.isNumeric(repoId)) {
          final GitManager gitManager = multipleGitRepositoryManager.getGitManager(Integer.parseInt(repoId));
          // The folder is deleted only when its numeric id resolves to no manager at all.
          if (gitManager == null) {
            // in the case if gitManager was not found it means a repository folder is orphaned and has to be deleted
            log.warn("Going to delete a orphan repository folder: {}", dir.getAbsolutePath());
            FileUtils.deleteDirectory(dir);
          }
        } else {
          log.warn("Could not extract a repository id from repository folder: {}", dir.getAbsolutePath());
        }
      }
    } catch (Exception ex) {
      log.error("Could not remove a orphan repository folder: {}", dir.getAbsolutePath(), ex);

    }
  }

  @Override
  public boolean ignoreDbErrorsForStatus() {
      return false;
  }
}
