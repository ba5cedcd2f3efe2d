/*
 * Serves Git smart HTTP for repositories hosted by the plugin by configuring JGit's GitServlet in
 * the constructor. The repository resolver turns the path name into an open repository. The
 * receive-pack factory (pushes) and the upload-pack factory (fetches and clones) both first
 * require a session user with read access. A pre-receive hook can require each new commit to
 * reference an existing issue in a linked project, and a post-receive hook queues a reindex of the
 * repository after each push.
 */
package com.alnodex.jira.git.services.server;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraKeyUtils;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManagerImpl;
import com.alnodex.jira.git.services.indexer.revisions.GitPluginIndexManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.utils.JGitUtils;
import com.alnodex.jira.git.utils.JiraUtils;
import com.alnodex.jira.git.utils.JiraUtilsImpl;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.http.server.GitServlet;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.eclipse.jgit.transport.ReceivePack;
import org.eclipse.jgit.transport.UploadPack;
import org.eclipse.jgit.transport.resolver.ServiceNotAuthorizedException;
import org.eclipse.jgit.transport.resolver.ServiceNotEnabledException;

public class JiraGitServlet extends GitServlet {
	private final MultipleGitRepositoryManager multipleGitRepositoryManager;
	private final GitPluginPermissionManager gitPluginPermissionManager;
	private final JiraGitServerAuthenticationContext jiraGitServerAuthenticationContext;
	private final ReindexQueueManager reindexQueueManager;
	private final IssueManager issueManager;
	private final ProjectManager projectManager;
	private final JiraUtils jiraUtils;
	private final I18nHelper i18nHelper;

	public JiraGitServlet(MultipleGitRepositoryManager multipleGitRepositoryManager,
	                      GitPluginPermissionManager gitPluginPermissionManager,
	                      JiraGitServerAuthenticationContext jiraGitServerAuthenticationContext,
	                      ReindexQueueManager reindexQueueManager,
	                      JiraUtils jiraUtils,
	                      IssueManager issueManager,
	                      ProjectManager projectManager,
	                      I18nHelper i18nHelper,
	                      GitPluginIndexManager indexManager) {
		this.reindexQueueManager = reindexQueueManager;
		this.multipleGitRepositoryManager = multipleGitRepositoryManager;
		this.gitPluginPermissionManager = gitPluginPermissionManager;
		this.jiraGitServerAuthenticationContext = jiraGitServerAuthenticationContext;
		this.jiraUtils = jiraUtils;
		this.issueManager = issueManager;
		this.projectManager = projectManager;
		this.i18nHelper = i18nHelper;

		// Rejects the request when the Git server is disabled. Otherwise it strips the Git suffix
		// with JGitUtils, URL-decodes the rest and looks it up by key. It answers not found unless
		// the result is a SingleGitManager, and not enabled unless that repository is hosted.
		setRepositoryResolver((req, name) -> {
			if (!this.jiraUtils.isGitServerEnabled()) {
				throw new ServiceNotEnabledException();
			}
			name = JGitUtils.cutGitSuffix(name);
			try {
				// The JVM always supports UTF-8, so this catch only satisfies the checked
				// exception.
				name = URLDecoder.decode(name, "utf-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			GitManager gitManager = this.multipleGitRepositoryManager.getRepositoryByKey(name);
			if (!(gitManager instanceof SingleGitManager)) {
				throw new RepositoryNotFoundException(name);
			}
			if (!Boolean.TRUE.equals(gitManager.isHosted())) {
				throw new ServiceNotEnabledException();
			}

			SingleGitManager singleGitManager = (SingleGitManager) gitManager;

			try (SingleGitManagerImpl.JGitRepositorySmartPtr repositoryPtr = singleGitManager.getJGitRepository()) {
				Repository repo = repositoryPtr.getRawJGitRepository();
				// incrementOpen raises the open count before the try block releases the smart
				// pointer, so the returned repository stays usable; JGit closes the repository it
				// resolved when the request ends.
				repo.incrementOpen();
				return repo;
			}
		});
		setReceivePackFactory((req, db) -> {
			// Pushes pass the same read-access check used for fetches before any pack is received.
			validateRepositoryAccess(req, db);

			ReceivePack receivePack = new ReceivePack(db);
			// Runs after the refs are updated and queues the reindex; any Throwable, Errors
			// included, leaves the hook as a RuntimeException.
			receivePack.setPostReceiveHook((rp, commands) -> {
				try {
					startReindex(db);
				} catch (Throwable t) {
					throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
				}
			});

			// Runs before the ref updates are applied. It validates only when the repository
			// requires it, and a command marked as rejected keeps its ref unchanged.
			receivePack.setPreReceiveHook((rp, commands) -> {
				SingleGitManager gitManager = this.multipleGitRepositoryManager.getRepositoryByRepository(db);

				Boolean isCommitsValidationRequired = gitManager.isCommitsValidationRequired();
				if (!Boolean.TRUE.equals(isCommitsValidationRequired)) {
					return;
				}

				for (ReceiveCommand command : commands) {
					Collection<RevCommit> commits;
					try (SingleGitManagerImpl.JGitRepositorySmartPtr repositoryPtr = gitManager.getJGitRepository()) {
						commits = getRevCommitList(rp, repositoryPtr.getRawJGitRepository(), command.getOldId().name(), command.getNewId().name());
					} catch (IOException e) {
						command.setResult(ReceiveCommand.Result.REJECTED_OTHER_REASON, e.getMessage());
						continue;
					}

					// A global repository is checked against every Jira project; any other
					// repository only against the projects mapped to it.
					Collection<Long> projectIds = Boolean.TRUE.equals(gitManager.isGlobal())
							? this.projectManager.getProjectObjects().stream().map(Project::getId).collect(Collectors.toList())
							: this.multipleGitRepositoryManager.getMappingProjectsForRepository(gitManager.getId());
					Map<Long, Project> projects = new HashMap<>();
					for (Long projectId : projectIds) {
						Project project = this.projectManager.getProjectObj(projectId);
						projects.put(projectId, project);
					}

					for (RevCommit commit : commits) {
						try {
							// Commits already in the plugin index for this repository are skipped;
							// a failing lookup is ignored, so that commit is checked anyway.
							if (!indexManager.getByRepoAndRevision(gitManager.getId(), commit.name()).isEmpty()) {
								continue;
							}
						} catch (Exception e) {
							// ignore
						}
						// A commit passes when at least one project accepts it. Example: with
						// projects A and B, the message "B-12 fix" fails A but passes B when B-12
						// exists, so the commit is accepted. If every project fails, the last
						// message is kept.
						String lastFailureMessage = null;
						boolean areAllProjectsFailed = true;
						for (Long projectId : projectIds) {
							String failureMessage = findReasonToFailCommit(projects.get(projectId).getKey(), projects, commit);
							if (failureMessage != null) {
								lastFailureMessage = failureMessage;
							} else {
								areAllProjectsFailed = false;
							}
						}
						// The first commit that fails for every project rejects the whole command
						// and stops the check of its other commits. With no projects,
						// areAllProjectsFailed stays true and lastFailureMessage stays null.
						if (areAllProjectsFailed) {
							command.setResult(ReceiveCommand.Result.REJECTED_OTHER_REASON, lastFailureMessage);
							break;
						}
					}
				}
			});
			return receivePack;
		});
		setUploadPackFactory((req, db) -> {
			validateRepositoryAccess(req, db);

			return new UploadPack(db);
		});
	}

	/**
	 * Throws ServiceNotAuthorizedException when the session holds no user, or when the user lacks
	 * read access to the repository.
	 */
	private void validateRepositoryAccess(HttpServletRequest req, Repository db) throws org.eclipse.jgit.transport.resolver.ServiceNotAuthorizedException {
		ApplicationUser user = jiraGitServerAuthenticationContext.getUser(req);
		if (user == null) {
			throw new ServiceNotAuthorizedException();
		}

		SingleGitManager gitManager = this.multipleGitRepositoryManager.getRepositoryByRepository(db);

		if (!gitPluginPermissionManager.hasReadAccessByRepository(gitManager.getId(), user)) {
			throw new ServiceNotAuthorizedException();
		}
	}

	/**
	 * Queues the repository for reindexing with its id narrowed to an int.
	 */
	private void startReindex(Repository db) {
		SingleGitManager gitManager = this.multipleGitRepositoryManager.getRepositoryByRepository(db);

		reindexQueueManager.putToQueueReindex(gitManager.getId().intValue(), ReindexSource.WEB_HOOK, 22);
	}

	/**
	 * Returns null when the commit is acceptable for jiraProjectKey, otherwise a translated
	 * reason. For a message with no issue key, the reason names this project when only one project
	 * is checked, or all project keys joined by ", " when there are several.
	 */
	private String findReasonToFailCommit(String jiraProjectKey, Map<Long, Project> projects, RevCommit commit) {
		String message = JGitUtils.getLimitedMessage(commit);

		if (!JiraKeyUtils.isKeyInString(message)) {
			Collection<String> keys = projects.values().stream().map(Project::getKey).collect(Collectors.toList());
			return i18nHelper.getText("git.server.error.commits.must.reference", commit.name(), projects.size() == 1 ? jiraProjectKey : Joiner.on(", ").join(keys));
		}

		// The filter is a plain prefix test, so for project key AB an issue key such as ABC-1 is
		// also kept.
		Collection<String> keys = JiraUtilsImpl.getIssueKeyStreamFromStrings(message)
				.filter(s -> s.startsWith(jiraProjectKey))
				.collect(Collectors.toList());

		if (keys.isEmpty()) {
			return i18nHelper.getText("git.server.error.commits.must.reference", commit.name(), jiraProjectKey);
		}

		String lastError = null;

		// The first referenced key that resolves to an existing issue accepts the commit. The
		// lookup uses the upper-cased key, and the last not-valid-issue message is returned only
		// when no key exists.
		for (String issueKey : keys) {
			Issue issue = issueManager.getIssueObject(issueKey.toUpperCase());
			if (issue == null) {
				lastError = i18nHelper.getText("git.server.error.not.valid.issue", issueKey);
				continue;
			}

			return null;
		}

		return lastError;
	}

	/**
	 * Lists the commits reachable from endRangeId that are reachable neither from startRangeId nor
	 * from any object the server advertised, that is, commits new to the server.
	 */
	private static List<RevCommit> getRevCommitList(ReceivePack rp, Repository repository, String startRangeId, String endRangeId)
			throws IOException {
		List<RevCommit> list = new ArrayList<>();
		// An objects directory with at most two entries and an empty pack directory is treated as
		// an empty repository, so no commits are listed.
		if (new File(repository.getDirectory(), "objects").list().length <= 2
				&& new File(repository.getDirectory(), "objects/pack").list().length <= 0) {
			return list;
		}

		ObjectId endRange = repository.resolve(endRangeId);
		ObjectId startRange = repository.resolve(startRangeId);
		try (RevWalk rw = new RevWalk(repository)) {
			// A zero or unresolvable new id, as in a branch deletion, leaves no commits to check.
			if (ObjectId.zeroId().equals(endRange) || endRange == null) {
				return list;
			}
			rw.markStart(rw.parseCommit(endRange));
			// A zero old id means a new branch, so only the advertised objects bound the walk.
			if (startRange != null && !startRange.equals(ObjectId.zeroId())) {
				rw.markUninteresting(rw.parseCommit(startRange));
			}
			for (ObjectId edge : rp.getAdvertisedObjects()) {
				rw.markUninteresting(rw.parseCommit(edge));
			}
			for (RevCommit rev : rw) {
				list.add(rev);
			}
		}
		return list;
	}
}
