package com.alnodex.jira.git.utils;

import com.atlassian.jira.cluster.Node;

import java.io.File;
import java.util.Collection;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Interface provides methods to ease work with JIRA
 */
public interface JiraUtils {
    /**
     * @return true is the build version of JIRA platform is greater or equals than the given version
     */
    boolean isVersionGreaterOrEqualsThan(int... versions);

    /**
     * No code comments supported feature checker
     * @return true if supported
     */
    boolean isCodeCommentsHidden();

    /**
     * Git server feature checker
     * @return true if supported
     */
    boolean isGitServerEnabled();

    /**
     * Code review feature checker
     * @return true if supported
     */
    boolean isCodeReviewFeatureEnabled();

    /**
     * @see JiraHome#getLocalHomePath()
     */
    String getLocalHomePath();

    /**
     * Path of the plugin data directory inside the JIRA home
     */
    String getSharedHomePath();

    /**
     * <local home>/data/git-plugin
     */
    File getLocalHomeGitPluginDataFile();

    /**
     * Plugin data directory inside the JIRA home
     */
    File getSharedHomeGitPluginDataFile();

    /**
     * Plain string prefix test against the plugin data path; null is never inside.
     */
    boolean isPathInsideJiraHome(String path);

    /**
     * Inverse to {@code getRelativeRepositoryRoot}.
     * If isAbsoluteRoot is true or realRoot is null -- method returns realRoot, otherwise it constructs absolute path from realRoot by requesting plugin data directory
     */
    String getAbsoluteRepositoryRoot(String realRoot, Boolean isAbsoluteRoot);

    /**
     * Jira home path joined with data/git-plugin.
     */
    String getPluginDataPathInsideJiraHome();

    /**
     * Relative path without git-plugin directory.
     * If path is outside of jira.home, then root unchanged
     */
    ImmutablePair<String, Boolean> getRelativeRepositoryRoot(String root);
    /**
     * Jira home path joined with tmp.
     */
    String getJiraTemporaryDirectory();
    boolean isDataCenter();

    /**
     * Delegates to the cluster manager.
     */
    Collection<Node> findLiveNodes();

    /**
     * @return ClusterManager.getNodeId() truncated for inserting into database, or --- if that is blank.
     */
    @Nonnull
    String getNodeIdForDatabase();
}
