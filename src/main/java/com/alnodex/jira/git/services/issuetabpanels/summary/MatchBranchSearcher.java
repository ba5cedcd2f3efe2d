/*
 * Picks one repository and branch for an issue key from candidate branches, gathered either from
 * indexed revisions or from one git manager's branch list. Each candidate goes through handle,
 * which stops at the first exact match and otherwise records the first case-insensitive equal name
 * and the first whole-word match as fallbacks; end then promotes the better fallback. Results are
 * read through getRepoId, getBranchName and hasMatch after a loop overload returns. start clears
 * only repoId and branchName, so the fallback fields and guessedBranch keep their values across
 * loop calls on one instance.
 */
package com.alnodex.jira.git.services.issuetabpanels.summary;

import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfoNoCommit;
import com.alnodex.jira.git.utils.BranchHelper;
import com.google.common.collect.HashMultimap;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MatchBranchSearcher {

    private String issueKey;
    /**
     * Finds the key as a whole word anywhere in a branch name, ignoring case; for key SBRB-123,
     * feature/sbrb-123-login matches.
     */
    private Pattern issueKeyPattern;

    /**
     * First branch whose name equals the key ignoring case; this is the preferred fallback, and
     * both fields stay null until such a branch is seen.
     */
    private Integer equalWithIgnoredRegisterRepoId = null;
    private String equalWithIgnoredRegisterBranchName = null;

    /**
     * First whole-word match, recorded only while no case-insensitive equal name has been found;
     * end uses it only when that stronger fallback is absent.
     */
    private Integer havingSubstringRepoId = null;
    private String havingSubstringBranchName = null;

    /**
     * Repository ids the revision-based loop may consider; must be set through setIncludedRepos
     * before that overload runs, because it is read without a null check.
     */
    private Set<Integer> allowedRepositoriesIds;

    private Integer repoId;
    private String branchName;
    /**
     * Set true by an exact match, by either fallback in end, or by the main-branch default when no
     * branches are listed; hasMatch reports it.
     */
    private boolean guessedBranch = false;

    public static MatchBranchSearcher create(String issueKey) {
        return new MatchBranchSearcher(issueKey);
    }

    MatchBranchSearcher(String issueKey) {
        this.issueKey = issueKey;

        //Sbrb-123 does not match SBRB-1234
        issueKeyPattern = Pattern.compile(String.format("\\b%s\\b", issueKey), Pattern.CASE_INSENSITIVE);
    }

    public Integer getRepoId() {
        return repoId;
    }

    public String getBranchName() {
        return branchName;
    }

    public boolean hasMatch() {
        return guessedBranch;
    }

    public MatchBranchSearcher setIncludedRepos(Set<Integer> allowedRepositoriesIds) {
        this.allowedRepositoriesIds = allowedRepositoriesIds;
        return this;
    }

    /**
     * Groups branches by repository so each pair is visited once, since HashMultimap keeps a set
     * per key; visiting order follows the multimap's hashing, not logEntries, and that order
     * decides which fallback counts as first. Returns on an exact match without calling end.
     */
    public MatchBranchSearcher loop(List<RevisionInfoNoCommit> logEntries) {
        start();

        HashMultimap<Integer, String> repositoryBranches = HashMultimap.create();

        for (RevisionInfoNoCommit logEntry : logEntries) {
            repositoryBranches.putAll(logEntry.getRepositoryId(), logEntry.getBranches());
        }

        for (Integer theRepoId : repositoryBranches.keySet()) {
            if (!(allowedRepositoriesIds.contains(theRepoId))) {
                continue;
            }

            Set<String> branches = repositoryBranches.get(theRepoId);
            for (String theBranchName : branches) {
                if (handle(theRepoId, theBranchName)) {
                    return this;
                }
            }
        }
        end();
        return this;
    }

    /**
     * With no branches listed, takes the main branch and marks a match; otherwise runs the same
     * matching, and if nothing was chosen fills in the main branch name while repoId stays null
     * and hasMatch is left unchanged.
     */
    public MatchBranchSearcher loop(SingleGitManager gitManager) {
        start();
        Integer repoId = gitManager.getId();
        Collection<String> branches = BranchHelper.listBranches(gitManager);

        if (branches.isEmpty()) {  //no branches listed: use the main branch
            this.repoId = repoId;
            branchName = gitManager.getNonEmptyMainBranch();
            guessedBranch = true;
            return this;
        }

        for (String theBranchName : branches) {
            if (handle(repoId, theBranchName)) {
                return this;
            }
        }

        end();

        //Fall back to the main branch when no branch matched
        if (branchName == null) {
            branchName = gitManager.getNonEmptyMainBranch();
        }

        return this;
    }

    /**
     * Returns true only on an exact, case-sensitive match. For key SBRB-123: SBRB-123 returns
     * true; sbrb-123 becomes the case-insensitive fallback; bugfix/SBRB-123 becomes the substring
     * fallback if no case-insensitive one exists yet.
     */
    private boolean handle(Integer theRepoId, String theBranchName) {
        //Exact match with the issue key
        if (issueKey.equals(theBranchName)) {
            repoId = theRepoId;
            branchName = theBranchName;
            guessedBranch = true;
            return true;
        }

        //Remember case-insensitive and substring matches as fallbacks
        if (equalWithIgnoredRegisterRepoId == null && issueKey.equalsIgnoreCase(theBranchName)) {
            equalWithIgnoredRegisterRepoId = theRepoId;
            equalWithIgnoredRegisterBranchName = theBranchName;
        }
        if (equalWithIgnoredRegisterRepoId == null && havingSubstringRepoId == null && testRegexp(theBranchName, issueKeyPattern)) {
            havingSubstringRepoId = theRepoId;
            havingSubstringBranchName = theBranchName;
        }
        return false;
    }

    /**
     * Uses find rather than matches so the key may sit anywhere inside the branch name.
     */
    private boolean testRegexp(String branch, Pattern issueKeyPattern) {
        Matcher matcher = issueKeyPattern.matcher(branch);
        return matcher.find();
    }

    private void start() {
        repoId = null;
        branchName = null;
    }

    /**
     * Applies fallbacks in priority order, case-insensitive equal name before whole-word match; if
     * neither was recorded the result stays as start left it.
     */
    private void end() {
        if (equalWithIgnoredRegisterBranchName != null) {
            repoId = equalWithIgnoredRegisterRepoId;
            branchName = equalWithIgnoredRegisterBranchName;
            guessedBranch = true;
            return;
        }
        if (havingSubstringBranchName != null) {
            repoId = havingSubstringRepoId;
            branchName = havingSubstringBranchName;
            guessedBranch = true;
        }
    }
}
