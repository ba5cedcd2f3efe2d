/*
 * Implements the Jira helper contract on top of Jira's build info, home directory and cluster
 * manager. It also adds static helpers that extract issue keys from text. Three feature checks
 * share one lazily cached flag, derived from a marker file in the plugin data directory. A
 * repository root is stored either relative to the plugin data directory or as an absolute path.
 * getRelativeRepositoryRoot and getAbsoluteRepositoryRoot convert between the two forms, using a
 * flag that records which form is kept.
 */
package com.alnodex.jira.git.utils;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.Node;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.IssueKey;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.JiraKeyUtils;
import com.atlassian.jira.util.PathUtils;
import com.alnodex.jira.git.services.indexer.pullrequests.MergeRequestFieldsHavingKeys;
import com.alnodex.jira.git.services.indexer.revisions.NoteInfo;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides methods to ease work with JIRA
 */
public class JiraUtilsImpl implements JiraUtils {

    private static final Logger log = LoggerFactory.getLogger(JiraUtilsImpl.class);
    /**
     * Name of the marker file whose presence in the plugin data directory turns the feature checks
     * on.
     */
    private static final String FURIOUS_WOMBAT = "furious-wombat.feature";
    private static final String GIT_PLUGIN = "git-plugin";
    private static final String TMP_DIR = "tmp";

    private final BuildUtilsInfo buildUtilsInfo;
    private final JiraHome jiraHome;
    /**
     * Null until the first feature check, then cached for the life of this instance, so adding or
     * removing the marker file later goes unnoticed.
     */
    private Boolean isTestFileKeyPresent;
    private final ClusterManager clusterManager;

    public JiraUtilsImpl(BuildUtilsInfo buildUtilsInfo, JiraHome jiraHome, ClusterManager clusterManager) {
        this.buildUtilsInfo = buildUtilsInfo;
        this.jiraHome = jiraHome;
        this.clusterManager = clusterManager;
    }

    @Override
    public boolean isVersionGreaterOrEqualsThan(int... versionNumbers) {
        int[] actualVersionNumbers = buildUtilsInfo.getVersionNumbers();
        for (int i = 0; i < actualVersionNumbers.length; i++) {
            // Running out of requested parts with all earlier parts equal satisfies the check;
            // e.g. actual 8.5.1 against (8, 5) returns true here at i = 2.
            if (i >= versionNumbers.length) return true; // all requested parts matched
            if (actualVersionNumbers[i] > versionNumbers[i]) return true;
            if (actualVersionNumbers[i] < versionNumbers[i]) return false;
        }
        // Reached only when every actual part equals the requested one; e.g. actual 8 against (8,
        // 0) returns false because the request has more parts.
        return actualVersionNumbers.length >= versionNumbers.length;
    }

    @Override
    public boolean isGitServerEnabled() {
        return isTestFileKeyPresent();
    }

    @Override
    public boolean isCodeCommentsHidden() {
        return !isTestFileKeyPresent();
    }

    @Override
    public boolean isCodeReviewFeatureEnabled() {
        return isTestFileKeyPresent();
    }

    private boolean isTestFileKeyPresent() {
        if (null == isTestFileKeyPresent) {
            isTestFileKeyPresent = FileUtils.getFile(getPluginDataPathInsideJiraHome(), FURIOUS_WOMBAT).exists();
        }
        return isTestFileKeyPresent;
    }

    // --------------------------------------------------------------------------------------------------------------
    // Static methods

    public static Set<String> getIssueKeys(@Nullable String string) {
        return getIssueKeyStreamFromStrings(string).collect(Collectors.toSet());
    }

    public static Optional<String> getFirstIssueKey(@Nullable String string) {
        return getIssueKeyStreamFromStrings(string).findFirst();
    }

    /**
     * Blank or null inputs are dropped, "//" becomes a space and the text is upper-cased before
     * Jira's key matcher runs; e.g. "x//abc-12" is searched as "X ABC-12".
     */
    public static Stream<String> getIssueKeyStreamFromStrings(String... strings) {
        return Arrays.stream(strings)
                .filter(StringUtils::isNotBlank)
                .map(JiraUtilsImpl::findPotentialUrlIssueKeys)
                .map(StringUtils::upperCase)
                .flatMap(s -> JiraKeyUtils.getIssueKeysFromString(s).stream());
    }

    public static Set<String> getIssueKeys(@Nullable String commitMessage, @Nonnull List<NoteInfo> commitNotes) {
        // The message and each non-null note's content are scanned the same way. A null message is
        // dropped by the blank filter, and a key found in several places appears once in the set.
        return Stream.concat(Stream.of(commitMessage),
                commitNotes.stream().filter(Objects::nonNull).map(NoteInfo::getContent))
                .flatMap(message -> getIssueKeyStreamFromStrings(message))
                .collect(Collectors.toSet());
    }

    private static String findPotentialUrlIssueKeys(String haystack) {
        return haystack.replace("//", " ");
    }

    @Nonnull
    public static Set<String> getIssueKeysFromPR(MergeRequestFieldsHavingKeys entity) {
        Set<String> issueKeys = new HashSet<>();
        getIssueKeyStreamFromStrings(
                entity.getTitle(),
                entity.getDescription(),
                entity.getBaseBranch(),
                entity.getCompareBranch()
        ).forEach(issueKeyString -> {
            issueKeys.add(issueKeyString);
        });
        return issueKeys;
    }

    /**
     * Returns project key by given issue key
     * <strong>Note</strong> the issue key has to consist of alphabet symbols and digit as far as JIRA limits such
     * @param issueKey issue key
     * @return project key or null if the given issue key cannot be parsed
     */
    public static String getProjectKeyFromIssueKey(String issueKey) {
        try {
            // Upper-casing first lets lower-case input parse, e.g. "abc-12" gives "ABC"; any parse
            // failure is logged and reported as null.
            return IssueKey.from(StringUtils.upperCase(issueKey)).getProjectKey();
        } catch (Exception ex) {
            log.warn("Error getting project key for the issueKey '{}'", issueKey, ex);
        }
        return null;
    }

    // --------------------------------------------------------------------------------------------------------------
    // Life with the JIRA_HOME directory

    @Override
    public String getLocalHomePath() {
        return jiraHome.getLocalHomePath();
    }

    @Override
    public File getLocalHomeGitPluginDataFile() {
        // Built from the local home, while the shared variants use the main home path.
        return FileUtils.getFile(getLocalHomePath(), "data", GIT_PLUGIN);
    }

    @Override
    public String getSharedHomePath() {
        return getPluginDataPathInsideJiraHome();
    }

    @Override
    public File getSharedHomeGitPluginDataFile() {
        return FileUtils.getFile(getSharedHomePath());
    }

    @Override
    public boolean isPathInsideJiraHome(String root) {
        // A plain string prefix test against the plugin data path; null is never inside.
        return null != root && root.startsWith(getPluginDataPathInsideJiraHome());
    }

    @Override
    public String getAbsoluteRepositoryRoot(String realRoot, Boolean isAbsoluteRoot) {
        // A null flag counts as relative; e.g. "repo1" with false becomes the plugin data path
        // joined with "repo1". Null roots and absolute roots come back as given.
        if (!Boolean.TRUE.equals(isAbsoluteRoot) && realRoot != null) {
            return PathUtils.joinPaths(getPluginDataPathInsideJiraHome(), realRoot);
        }
        return realRoot;
    }

    @Override
    public String getPluginDataPathInsideJiraHome() {
        return PathUtils.joinPaths(jiraHome.getHomePath(), "data", GIT_PLUGIN);
    }

    @Override
    public ImmutablePair<String, Boolean> getRelativeRepositoryRoot(String root) {
        if (root == null) return new ImmutablePair<>(null, null);
        // The Boolean records the form kept: false for a path made relative to the plugin data
        // directory, true for a root outside it, and null alongside a null root.
        if (isPathInsideJiraHome(root)) return new ImmutablePair<>(removeJiraHomePathFromRoot(root), false);
        return new ImmutablePair<>(root, true);
    }

    // --------------------------------------------------------------------------------------------------------------
    // Cluster stuff

    @Override
    public String getJiraTemporaryDirectory() {
        // Placed under the main home path, not the local home.
        return Paths.get(jiraHome.getHomePath(), TMP_DIR).toString();
    }

    @Override
    public boolean isDataCenter() {
        return clusterManager.isClustered();
    }

    @Override
    public Collection<Node> findLiveNodes() {
        return clusterManager.findLiveNodes();
    }

    @Override
    @Nonnull
    public String getNodeIdForDatabase() {
        // Falls back to "---" when the truncated node id is null, empty or whitespace.
        return StringUtils.defaultIfBlank(
                B3StringUtils.truncateForDatabase(clusterManager.getNodeId()),
                "---");
    }

    // --------------------------------------------------------------------------------------------------------------
    // Internal methods

    private String removeJiraHomePathFromRoot(String root) {
        if (isPathInsideJiraHome(root)) {
            // Cuts the plugin data prefix, then any leading '/' or '\' characters; e.g.
            // "<data>//repos/a" becomes "repos/a".
            String relativeRoot = root.substring(getPluginDataPathInsideJiraHome().length());
            //remove slashes at the beginning
            int i = 0;
            while (i < relativeRoot.length() && (relativeRoot.charAt(i) == '/' || relativeRoot.charAt(i) == '\\')) i++;
            return relativeRoot.substring(i);
        }
        return root;
    }

}
