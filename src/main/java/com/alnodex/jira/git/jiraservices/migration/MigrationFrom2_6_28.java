/*
 * Gives every registered repository that has no init date the current time as its init date. It
 * implements Migration directly rather than extending AbstractMigration, so no migration key or
 * cluster lock is involved. Running it again changes nothing for repositories that already have a
 * date.
 */
package com.alnodex.jira.git.jiraservices.migration;

import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.GitManagerRegistry;

import java.util.Date;

import org.apache.log4j.Logger;

public class MigrationFrom2_6_28 implements Migration {

    private final static Logger log = Logger.getLogger(MigrationFrom2_6_28.class);

    private final GitManagerRegistry registry;

    public MigrationFrom2_6_28(GitManagerRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void migrateIfNeeded() {
        if (log.isDebugEnabled()) {
            log.debug("updateRepositoriesInitDates()");
        }

        for (GitManager gitManager : registry.getGitManagerList()) {
            // Only null dates are replaced; existing init dates are never overwritten. All
            // repositories patched in one call get dates created moments apart.
            if (gitManager.getInitDate() == null) {
                if (log.isDebugEnabled()) {
                    log.debug("updating init date for repo: " + gitManager.getDisplayName());
                }
                gitManager.setInitDate(new Date());
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("updateRepositoriesInitDates() success");
        }
    }

}
