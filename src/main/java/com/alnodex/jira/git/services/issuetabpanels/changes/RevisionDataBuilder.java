/*
 * Builds the RevisionData view object for one commit. The caller sets the repository with
 * setRepositoryData, the commit and its branches, files, notes and change path with setCommitInfo,
 * and optionally a file limit, then calls build. build reads repositoryData, logEntry, files and
 * branches without null checks, so the first two setters must run first. Diffs and per-file
 * external links are only produced when the repository has a link renderer; otherwise the diff map
 * and the link list stay empty.
 */
package com.alnodex.jira.git.services.issuetabpanels.changes;

import com.alnodex.common.git.diff.DiffUtils;
import com.alnodex.common.git.diff.bean.HasLineCounts;
import com.alnodex.common.git.diff.bean.SimpleLineCounts;
import com.alnodex.jira.git.ao.dao.CodeReviewDao;
import com.alnodex.jira.git.ao.dao.SmartCommitsDao;
import com.alnodex.jira.git.ao.model.SCRegistration;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.indexer.revisions.NoteInfo;
import com.alnodex.jira.git.services.issuetabpanels.summary.bean.FileInfo;
import com.alnodex.jira.git.services.smartcommits.SmartCommitsUtil;
import com.alnodex.jira.git.services.users.AuthorInfo;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.services.weblinks.linkrenderer.LinkRendererCommit;
import com.alnodex.jira.git.services.weblinks.linkrenderer.WebLinkRenderer;
import com.alnodex.jira.git.utils.GitKrakenUtils;
import com.alnodex.jira.git.utils.JGitUtils;
import com.alnodex.jira.git.utils.UrlManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.revwalk.RevCommit;

public class RevisionDataBuilder {

	// fields
	private final MultipleGitRepositoryManager multipleGitRepositoryManager;
	private final CodeReviewDao codeReviewDao;
	private final GitJiraUsersUtil gitJiraUsersUtil;
	private final UrlManager urlManager;
	/**
	 * Both flags are read once here, so a builder keeps the values it saw when it was created.
	 */
	private final boolean isGitKrakenEnabled;
    private final boolean isGitLensEnabled;
	private final SmartCommitsDao smartCommitsDao;
	
	private RepositoryData repositoryData;
	private RevCommit logEntry;
	private Collection<String> branches;
	private List<FileInfo> files;
	private Collection<NoteInfo> notes;
	/**
	 * Boxed so that null means no limit; truncateFiles treats null as "keep every file".
	 */
	private Integer maxFilesNumber;
	private String changePath;

	public RevisionDataBuilder(
			MultipleGitRepositoryManager multipleGitRepositoryManager,
			CodeReviewDao codeReviewDao, GitJiraUsersUtil gitJiraUsersUtil,
			UrlManager urlManager, GitKrakenUtils gitKrakenUtils,
			SmartCommitsDao smartCommitsDao) {
		this.multipleGitRepositoryManager = multipleGitRepositoryManager;
		this.codeReviewDao = codeReviewDao;
		this.gitJiraUsersUtil = gitJiraUsersUtil;
		this.urlManager = urlManager;
		isGitKrakenEnabled = gitKrakenUtils.isGitKrakenEnabled();
        isGitLensEnabled = gitKrakenUtils.isGitLensEnabled();
		this.smartCommitsDao = smartCommitsDao;
	}

	public void setRepositoryData(RepositoryData repositoryData) {
		this.repositoryData = repositoryData;
	}

	public void setCommitInfo(RevCommit logEntry, Collection<String> branches, List<FileInfo> files, Collection<NoteInfo> notes, String changePath) {
		this.logEntry = logEntry;
		this.branches = branches;
		this.files = files;
		this.notes = notes;
		this.changePath = changePath;
	}

	public void setMaxFilesNumber(int maxFilesNumber) {
		this.maxFilesNumber = maxFilesNumber;
	}
	
	public RevisionData build() {
		// getCommitTime is in seconds. The 1000L literal makes the multiplication long, so the
		// millisecond value cannot overflow int.
		Date timePerformed = new Date(logEntry.getCommitTime() * 1000L);
		String commitId = logEntry.getId().name();
		String commitFullMessage = JGitUtils.getLimitedMessage(logEntry);
		AuthorInfo authorInfo = gitJiraUsersUtil.getAuthorDataByRevision(logEntry);
		int commentsCount = codeReviewDao.listCommentsByCommitId(commitId).size();
		// Totals come from the full file list, not the truncated one, so the counts cover every
		// changed file even when fewer are listed.
		HasLineCounts linesTotals = calculateLinesTotals(files);
		SingleGitManager repository = multipleGitRepositoryManager.getSingleGitManager(repositoryData.getRepoIdInt());
		SCRegistration smartCommit = smartCommitsDao.getSmartCommit(commitId, logEntry.getCommitTime());

		// This map is also handed to RevisionData, so it is empty there when no link renderer
		// exists.
		Map<String, DiffEntry> diffMap = buildDiffMap();
		List<FileInfo> truncatedFiles = truncateFiles(files, maxFilesNumber);
		List<RevisionData.BranchData> branchesWithUrl = buildBranchInfo(branches);
		// Links are built only for the files that will be shown, and their order matches
		// truncatedFiles.
		List<String> externalFilesUrls = buildExternalFilesUrls(branchesWithUrl, truncatedFiles, diffMap, changePath);

		RevisionData revisionData = new RevisionData(
				repositoryData,
				commitId,
				branchesWithUrl,
				truncatedFiles,
				externalFilesUrls,
				timePerformed,
				authorInfo,
				commitFullMessage,
				notes,
				diffMap,
				getParents(),
				commentsCount,
				linesTotals,
				files.size()-truncatedFiles.size(),
				SmartCommitsUtil.getSmartCommitResultForView(repository, smartCommit),
				changePath,
				isGitKrakenEnabled ? GitKrakenUtils.GK.getCommitLink(repository, commitId) : null,
				isGitKrakenEnabled,
                isGitLensEnabled  ? GitKrakenUtils.GL.getCommitLink(repository, commitId) : null,
                isGitLensEnabled
		);

		return revisionData;
	}

	public List<String> getParents() {
		// Sized to the parent count: empty for a root commit, two or more entries for a merge.
		List<String> parents = new ArrayList<String>(logEntry.getParentCount());
		for (RevCommit parent : logEntry.getParents()) {
			parents.add(parent.getId().name());
		}

		return parents;
	}
	
	private List<String> buildExternalFilesUrls(Collection<RevisionData.BranchData> branchesWithUrl, List<FileInfo> files, Map<String, DiffEntry> diffMap, String path) {
		if (!repositoryData.hasLinkRenderer()) {
			return Collections.emptyList();
		}
		
		// The parents, branches and path are captured when the object is created, while
		// getCommitId reads logEntry on each call.
		LinkRendererCommit linkRendererCommit = new LinkRendererCommit() {
			private final List<String> parents = RevisionDataBuilder.this.getParents();
			private final Collection<RevisionData.BranchData> branches = branchesWithUrl;
			private final String changePath = path;
			
			@Override
			public String getCommitId() {
				return logEntry.name();
			}

			@Override
			public List<String> getParents() {
				return parents;
			}
			
			@Override
			public Collection<RevisionData.BranchData> getBranches() {
				return branches;
			}
			
			@Override
			public String getChangePath() {
				return changePath;
			}
		};
		
		WebLinkRenderer linkRenderer = repositoryData.getLinkRenderer();
		List<String> filesUrls = new ArrayList<String>(files.size());
		int position = 0;
		for (FileInfo file : files) {
			// Map.get returns null for a path with no diff entry, and that null is passed on to
			// the renderer unchanged.
			DiffEntry diffEntry = diffMap.get(file.getPath());
			// position is the file's index in the shown list, starting at 0.
			filesUrls.add(linkRenderer.getChangePathLinkHtml(linkRendererCommit, diffEntry, position));
			++position;
		}
		
		return filesUrls;
	}

	private List<FileInfo> truncateFiles(List<FileInfo> files, Integer maxFilesNumber) {
		// The list is returned unchanged when there is no limit, when the limit is at least the
		// file count, or when the limit is below 1.
		if (null == maxFilesNumber
				|| maxFilesNumber >= files.size()
				|| maxFilesNumber - 1 < 0) {

			return files;
		}
		// Otherwise only the first maxFilesNumber - 1 files are kept. For example, 25 files with a
		// limit of 10 become subList(0, 9), which is 9 files. With a limit of 1 the result is
		// empty. The result is a subList view backed by the original list.
		return files.subList(0, Math.min(files.size(), maxFilesNumber - 1) );
	}
		
	private Map<String, DiffEntry> buildDiffMap() {
		Map<String, DiffEntry> diffs = new HashMap<String, DiffEntry>();
		if (repositoryData.hasLinkRenderer()) {
			SingleGitManager gitManager = multipleGitRepositoryManager.getSingleGitManager(repositoryData.getRepoIdInt());
			for (DiffEntry entry : gitManager.getFileDiffs(logEntry.name())) {
				diffs.put(DiffUtils.getPath(entry), entry);
			}
		}
		
		return diffs;
	}
	
	private HasLineCounts calculateLinesTotals(Collection<FileInfo> files) {
		// The sums are kept as long while they add up over all files.
		long added = 0;
		long changed = 0;
		long deleted = 0;
		for (FileInfo file : files) {
			added += file.getLinesAdded();
			changed += file.getLinesChanged();
			deleted += file.getLinesDeleted();
		}

		HasLineCounts totals = new SimpleLineCounts();
		totals.setLinesAdded(added);
		totals.setLinesChanged(changed);
		totals.setLinesDeleted(deleted);

		return totals;
	}

    private List<RevisionData.BranchData> buildBranchInfo(Collection<String> branches) {
    	List<RevisionData.BranchData> res = new ArrayList<RevisionData.BranchData>();
        for (String branch : branches) {
        	// For example, the branch "feature/x" in repository 5 gives the browse link +
        	// "?branchName=feature%2Fx&repoId=5".
        	String branchUrl = urlManager.getGitViewerBrowseLink() + "?branchName=" + encodeQueryParam(branch) + "&repoId=" + repositoryData.getRepoId();
            res.add(new RevisionData.BranchData(branch, branchUrl));
        }
        return res;
    }

    private String encodeQueryParam(String value) {
        try {
            // stripToEmpty turns null into "" and trims whitespace before encoding. The checked
            // encoding exception is rethrown unchecked.
            return URLEncoder.encode(StringUtils.stripToEmpty(value), "UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
