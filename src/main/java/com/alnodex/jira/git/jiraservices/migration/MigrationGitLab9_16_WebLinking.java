/*
 * Rewrites GitLab web-link URL templates to the newer path form, which adds a '/-/' segment. The
 * top-level managers are narrowed to GITLAB, GITLAB_SERVER or null integration types, and every
 * repository under them is visited. Only web links whose type is 'gitlab' are changed. Each
 * template is edited in place on the WebLink, which is then written back through setWebLink. A
 * failure in one repository is logged and does not stop the others.
 */
package com.alnodex.jira.git.jiraservices.migration;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.alnodex.jira.git.jiraservices.cluster.ClusterLockManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.weblinks.WebLink;
import com.alnodex.jira.git.utils.LogUtils;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class MigrationGitLab9_16_WebLinking extends AbstractMigration {

    /**
     * This value is compared with WebLink.getType() to pick the links to rewrite.
     */
    private static final String WEB_LINKING_GITLAB_TYPE_NAME = "gitlab";

    /**
     * Each OLD constant is a substring of its NEW counterpart, so a template that already contains
     * the NEW form is left alone.
     */
    private static final String OLD_MERGE_REQUEST_URL = "/merge_requests/";

    private static final String NEW_MERGE_REQUEST_URL = "/-/merge_requests/";

    private static final String OLD_BRANCH_URL = "/tree/";

    private static final String NEW_BRANCH_URL = "/-/tree/";

    private static final String OLD_COMMIT_URL = "/commit/";

    private static final String NEW_COMMIT_URL = "/-/commit/";

    private final MultipleGitRepositoryManager multiManager;

    public MigrationGitLab9_16_WebLinking(JiraPropertySetFactory jiraPropertySetFactory,
                                          ClusterLockManager clusterLockService,
                                          MultipleGitRepositoryManager multiManager) {
        super(jiraPropertySetFactory, clusterLockService);
        this.multiManager = multiManager;
    }

    @Override
    protected String getMigrationKey() {
        return "git-plugin.migrated.repository.gitlab-9-16.web-linking";
    }

    @Override
    protected String getMigrationName() {
        return "Fix web linking for GitLab 9.16.";
    }

    @Override
    protected boolean doMigration() {
        // Managers with no integration type are kept too, not only explicit GitLab ones.
        List<GitManager> integrations = this.multiManager.getTopManagersList().stream()
                .filter(manager -> {
                    IntegrationType type = manager.getIntegrationType();
                    return type == null || type == IntegrationType.GITLAB || type == IntegrationType.GITLAB_SERVER;
                })
                .collect(Collectors.toList());
        for (GitManager gm : integrations) {
            for (SingleGitManager sgm : gm.getRepositories()) {
                try {
                    migrateWebLinking(gm.getIntegrationType(), sgm);
                } catch (Throwable ignored) {
                    log.error("Failed to migrate web linking for repository {}", LogUtils.getStdRepoLogString(sgm));
                }
            }
        }
        // Always reports success, whatever happened to individual repositories.
        return true;
    }

    private void migrateWebLinking(IntegrationType integrationType, SingleGitManager sgm) {
        log.debug("Migrating web linking for repository {}", LogUtils.getStdRepoLogString(sgm));

        boolean res = migrateWebLinking(sgm);

        // A false result means the link is missing or is not of type 'gitlab'. With a null
        // integration type this is silent.
        if (!res) {
            // A failure is reported only for integrations other than file space
            if (integrationType != null && IntegrationType.FILESPACE != integrationType) {
                log.error("Can't update web linking for repository {}", LogUtils.getStdRepoLogString(sgm));
            }
        }
    }

    private boolean migrateWebLinking(SingleGitManager sgm) {
        WebLink webLink = sgm.getWebLink();
        if (webLink != null && WEB_LINKING_GITLAB_TYPE_NAME.equals(webLink.getType())) {
            updatePlainWebLinking(webLink);
            // The WebLink was changed in place; setting it again writes the change back to the
            // repository.
            sgm.setWebLink(webLink);
            return true;
        }
        return false;
    }

    @VisibleForTesting
    protected static void updatePlainWebLinking(@Nonnull WebLink webLink) {
        replaceOldToNew(webLink.getMergeRequestFormat(), OLD_MERGE_REQUEST_URL, NEW_MERGE_REQUEST_URL, webLink::setMergeRequestFormat);
        replaceOldToNew(webLink.getBranchLinkFormat(), OLD_BRANCH_URL, NEW_BRANCH_URL, webLink::setBranchLinkFormat);
        replaceOldToNew(webLink.getChangesetFormat(), OLD_COMMIT_URL, NEW_COMMIT_URL, webLink::setChangesetFormat);
        replaceOldToNew(webLink.getFileAddedFormat(), OLD_COMMIT_URL, NEW_COMMIT_URL, webLink::setFileAddedFormat);
        replaceOldToNew(webLink.getFileDeletedFormat(), OLD_COMMIT_URL, NEW_COMMIT_URL, webLink::setFileDeletedFormat);
        replaceOldToNew(webLink.getFileModifiedFormat(), OLD_COMMIT_URL, NEW_COMMIT_URL, webLink::setFileModifiedFormat);
    }

    private static void replaceOldToNew(String format, String oldPart, String newPart, Consumer<String> consumer) {
        // Skips null formats, formats already in the new form and formats without the old part.
        // This makes a second run harmless: it cannot produce '/-/-/'.
        if (format == null || format.contains(newPart) || !format.contains(oldPart)) {
            return;
        }
        // replaceFirst reads oldPart as a regex, but these constants contain no metacharacters.
        // Only the first match changes: 'x/commit/y' becomes 'x/-/commit/y'.
        consumer.accept(format.replaceFirst(oldPart, newPart));
    }
}
