/*
 * One-time migration that rewrites the web-link URL templates of AWS CodeCommit repositories. It
 * picks the top-level managers with the AWS integration type and loads the CodeCommit templates
 * from a classpath properties file into the instance field. For each child repository whose web
 * link has the codecommit type, it fills the repository name and the manager's AWS region into
 * every template and hands the link back. Problems with a single repository are logged and
 * skipped. Only a failure to read the properties file returns false, which leaves the migration
 * pending for a later call.
 */
package com.alnodex.jira.git.jiraservices.migration;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.alnodex.jira.git.jiraservices.cluster.ClusterLockManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.weblinks.WebLink;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Migration of old AWS CodeCommit web linking
 */
public class AWSCodeCommitMigrationFrom3_4_2_2 extends AbstractMigration
{
    /**
     * Loaded at the start of doMigration; updateWebLinking reads it and must run only after that
     * load.
     */
    private final Properties properties = new Properties();
    private final MultipleGitRepositoryManager multiManager;

    /**
     * Compared with WebLink.getType(); links of any other type are left as they are and logged.
     */
    private static final String WEB_LINKING_AWS_TYPE_NAME = "codecommit";

    public AWSCodeCommitMigrationFrom3_4_2_2(
        JiraPropertySetFactory jiraPropertySetFactory,
        ClusterLockManager clusterLockService,
        MultipleGitRepositoryManager multiManager
    )
    {
        super(jiraPropertySetFactory, clusterLockService);

        this.multiManager = multiManager;
    }

    @Override
    protected String getMigrationKey()
    {
        // The presence of this key in the plugin property set marks the migration as done.
        return "git-plugin.migrated.repository.aws.codecommit.weblinking";
    }

    @Override
    protected String getMigrationName()
    {
        return "Fix web linking for AWS CodeCommit";
    }

    @Override
    protected boolean doMigration()
    {
        // Only top-level managers are filtered here; their child repositories are visited below
        // through getRepositories().
        List<GitManager> repositories = multiManager.getTopManagersList()
                .stream()
                .filter(gitManager -> gitManager.getIntegrationType() != null &&
                                      gitManager.getIntegrationType() == IntegrationType.AWS)
                .collect(Collectors.toList());

        // try-with-resources closes the stream. A missing resource gives null, loading it throws,
        // and the catch turns that into a false result.
        try (InputStream in = getClass().getResourceAsStream("/gitweblinktypes.properties"))
        {
            properties.load(in);
        }
        catch (Exception ex)
        {
            log.error("Failed to migrate web linking. Can't read web linking property file", ex);
            return false;
        }

        for (GitManager repo : repositories)
        {
            // The region comes from the top-level manager and is shared by all its child
            // repositories, so an empty region skips the whole group.
            String awsRegion = repo.getAwsRegion();

            if (StringUtils.isEmpty(awsRegion))
            {
                log.error("Can't extract AWS region for repository {} (repoId: {})", repo.getDisplayName(), repo.getId());
                continue;
            }

            for (SingleGitManager singleGitManager : repo.getRepositories())
            {
                try
                {
                    log.debug("Migrating web linking for repository {} (repoId: {})", singleGitManager.getDisplayName(), singleGitManager.getId());

                    // The name is the last path segment of the origin: an origin ending in
                    // /repos/my-repo gives my-repo. An origin with no slash, or one ending in a
                    // slash, gives an empty name and the repository is skipped.
                    String repoName = StringUtils.substringAfterLast(singleGitManager.getOrigin(), "/");
                    if (StringUtils.isEmpty(repoName))
                    {
                        log.error("Can't extract repository name for repository {} (repoId: {})", singleGitManager.getDisplayName(), singleGitManager.getId());
                        continue;
                    }

                    WebLink webLink = singleGitManager.getWebLink();
                    if (webLink != null && WEB_LINKING_AWS_TYPE_NAME.equals(webLink.getType()))
                    {
                        // The WebLink object is changed in place and then passed back through
                        // setWebLink for this repository.
                        updateWebLinking(webLink, repoName, awsRegion);
                        singleGitManager.setWebLink(webLink);
                    }
                    else
                    {
                        log.error("Can't update web linking for repository {} (repoId: {})", singleGitManager.getDisplayName(), singleGitManager.getId());
                    }
                }
                catch (Throwable ex)
                {
                    // Catching Throwable keeps one failing repository from stopping the others.
                    log.error("Failed to migrate web linking for repository {} (repoId: {})", singleGitManager.getDisplayName(), singleGitManager.getId());
                }
            }
        }

        // Returns true even when some repositories were skipped, so the migration is marked
        // complete and does not revisit them.
        return true;
    }

    /**
     * Every <repo> and <awsRegion> placeholder in each template is replaced literally, since
     * String.replace does not use regex. Example: with my-repo and eu-west-1, each occurrence is
     * swapped for those values. If a template key is missing from the file, getProperty returns
     * null and the replace call throws, which the caller's Throwable catch logs for that
     * repository.
     */
    private void updateWebLinking(WebLink webLink, String repoName, String awsRegion)
    {
        webLink.setViewFormat(
            properties.getProperty("codecommit.view")
                .replace("<repo>", repoName)
                .replace("<awsRegion>", awsRegion)
        );

        webLink.setChangesetFormat(
            properties.getProperty("codecommit.changeset")
                .replace("<repo>", repoName)
                .replace("<awsRegion>", awsRegion)
        );

        webLink.setFileAddedFormat(
            properties.getProperty("codecommit.file.added")
                .replace("<repo>", repoName)
                .replace("<awsRegion>", awsRegion)
        );

        webLink.setFileModifiedFormat(
            properties.getProperty("codecommit.file.modified")
                .replace("<repo>", repoName)
                .replace("<awsRegion>", awsRegion)
        );

        webLink.setFileDeletedFormat(
            properties.getProperty("codecommit.file.deleted")
                .replace("<repo>", repoName)
                .replace("<awsRegion>", awsRegion)
        );

        webLink.setMergeRequestFormat(
            properties.getProperty("codecommit.mergerequest")
                .replace("<repo>", repoName)
                .replace("<awsRegion>", awsRegion)
        );

        webLink.setBranchLinkFormat(
            properties.getProperty("codecommit.branch")
                .replace("<repo>", repoName)
                .replace("<awsRegion>", awsRegion)
        );
    }
}
