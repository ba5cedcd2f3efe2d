/*
 * Copies the GitHub App secret and group from the GithubAppProperties table onto each GitHub App
 * integration row, then removes the properties rows. All properties with an app id are loaded and
 * grouped by app id, and each GITHUB_APP or GITHUB_APP_SERVER repository is updated by the private
 * helper. If every repository succeeds, any remaining rows with status APP_INSTALLED are deleted.
 * Success is reported only when no such rows were left.
 */
package com.alnodex.jira.git.jiraservices.migration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.alnodex.jira.git.ao.dao.DaoUtils;
import com.alnodex.jira.git.ao.model.GitRepository;
import com.alnodex.jira.git.ao.model.GithubAppProperties;
import com.alnodex.jira.git.jiraservices.cluster.ClusterLockManager;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.utils.B3StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationFrom4_9_GithubAppProperties_RepoGroups extends AbstractMigration {
    /**
     * This static logger has the same name as the log the other migrations inherit, so it hides
     * that one inside this class.
     */
    public static final Logger log = LoggerFactory.getLogger(MigrationFrom4_9_GithubAppProperties_RepoGroups.class);

    private final ActiveObjects ao;

    public MigrationFrom4_9_GithubAppProperties_RepoGroups(JiraPropertySetFactory jiraPropertySetFactory, ClusterLockManager clusterLockService, ActiveObjects ao) {
        super(jiraPropertySetFactory, clusterLockService);
        this.ao = ao;
    }

    @Override
    protected String getMigrationKey() {
        return "git-plugin.migrated.clear.ghapp.properties.table.after.app.is.installed";
    }

    @Override
    protected String getMigrationName() {
        return "Decouple GitHub App Properties and Git Managers";
    }

    @Override
    protected boolean doMigration() {
        log.info("Started migration patch.");

        // Rows with a null app id are filtered out first, because groupingByConcurrent throws on a
        // null key.
        ConcurrentMap<Long, List<GithubAppProperties>> ghapps = Arrays.stream(this.ao.find(GithubAppProperties.class))
                .filter(appProps -> appProps.getAppId() != null)
                .collect(Collectors.groupingByConcurrent(GithubAppProperties::getAppId));
        GitRepository[] ghaIntegrations = this.ao.find(GitRepository.class,
                Query.select().where("INTEGRATION_TYPE IN (?, ?)",
                        IntegrationType.GITHUB_APP, IntegrationType.GITHUB_APP_SERVER
                )
        );

        // The helper is called before '&& success', so short-circuiting never skips a repository.
        // Example: results true, false, true still process all three repositories, and the total
        // is false.
        boolean noErrors = Arrays.stream(ghaIntegrations)
                .reduce(Boolean.TRUE,
                        (success, repo) -> doMigration(this.ao, ghapps, repo) && success,
                        Boolean::logicalAnd);

        if (noErrors) {
            List<GithubAppProperties> unwanted = new ArrayList<>();
            // Only ID and APP_HTML_URL are loaded, which is enough to delete each row by id and to
            // log its URL.
            this.ao.stream(GithubAppProperties.class,
                    Query.select("ID, APP_HTML_URL").where("STATUS = ?", GithubAppProperties.Status.APP_INSTALLED),
                    unwanted::add
            );
            DaoUtils.deleteByIDs(this.ao, GithubAppProperties.class, unwanted);
            unwanted.forEach(props -> log.warn("Removed GITHUB_APP_PROPERTIES for {}", props.getAppHtmlUrl()));
            // Leftover APP_INSTALLED rows are deleted but still make the result false. Two
            // leftovers mean two deletions, two warnings and a failed migration.
            noErrors = unwanted.isEmpty();
        }

        log.info("Finished upgrading with {}errors", noErrors ? "no " : "");
        return noErrors;
    }

    private Boolean doMigration(ActiveObjects ao, ConcurrentMap<Long, List<GithubAppProperties>> ghapps,
                                GitRepository repo) {
        Integer repoId = repo.getID();
        log.debug("Upgrading integration {} (ID = {})",
                B3StringUtils.getFullDisplayName(repo.getGroup(), repo.getDisplayName()), repoId);
        try {
            // If the repository's app id has no group in the map, get returns null and forEach
            // throws. The catch below turns this into false for that repository only.
            ghapps.get(repo.getGithubAppId()).forEach(ghappProps -> {
                repo.setGithubAppSecret(ghappProps.getSecret());
                GitRepository[] subRepos = ao.find(GitRepository.class,
                        Query.select().where("TRACKED_FOLDER_ID = ?", repoId));
                // The group comes from the first tracked sub-repository when there is one;
                // otherwise the app's organization name is used.
                String group = subRepos.length == 0
                        ? ghappProps.getOrganizationName() : subRepos[0].getGroup();
                repo.setGroup(group);
                // Strips a leading 'group / ' without regard to case. With group 'acme', the name
                // 'Acme / tools' becomes 'tools'.
                repo.setDisplayName(StringUtils.removeStartIgnoreCase(repo.getDisplayName(), group + " / "));
                repo.save();

                // This deletes every row with this app id from the table. The loop keeps iterating
                // the list that is already in memory.
                ao.deleteWithSQL(GithubAppProperties.class, "APP_ID = ?", ghappProps.getAppId());
            });
            return true;
        } catch (Throwable ex) {
            log.error("Failed to upgrade the integration {} (ID = {})",
                    B3StringUtils.getFullDisplayName(repo.getGroup(), repo.getDisplayName()), repoId, ex);
        }
        return false;
    }
}
