/*
 * REST endpoints that list the entries of one directory at a commit, each with the commit that
 * last changed it. A commit is found by id, branch or tag after a read-permission check that
 * returns the repository's SingleGitManager. buildResponse then lists the directory, lets the
 * manager attach last-change commits, and converts each entry into a GitViewerFileInfo with a date
 * formatted for the current user. When a subdirectory is requested, the result also carries an
 * entry pointing to its parent.
 */
package com.alnodex.jira.git.rest;

import com.alnodex.jira.git.exceptions.params.WrongParameterValueException;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitmanager.TreeItemInfo;
import com.alnodex.jira.git.services.gitviewer.browse.FilesListData;
import com.alnodex.jira.git.services.gitviewer.browse.GitViewerFileInfo;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.io.FilenameUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.eclipse.jgit.revwalk.RevCommit;

@Path("/lastChangesCommits")
public class LastChangesCommitsResource {

    /**
     * Wraps the FilesListData produced by buildResponse together with the success flag.
     */
    @XmlRootElement(name = "FavouriteRepositoryResult")
    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LastChangesCommitsResult extends DefaultRestResponse {
        @XmlElement
        private FilesListData data;

        public void setData(FilesListData files) {
            this.data = files;
        }

        public FilesListData getData() {
            return data;
        }
    }

    private final GitPluginPermissionManager gitPluginPermissionManager;

    private final GitJiraUsersUtil gitJiraUsersUtil;

    public LastChangesCommitsResource(GitPluginPermissionManager gitPluginPermissionManager,
            GitJiraUsersUtil gitJiraUsersUtil) {
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
    }

    /**
     * The path ends in the literal segment "commitId"; the commit id itself comes from the query
     * string.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoId}/commitId")
    public Response getForCommit(@PathParam("repoId") int repoId,
            @QueryParam("commitId") String commitId,
            @QueryParam("path") String path) {
        // Read permission is checked first, and the manager it returns serves every later git
        // lookup for this request.
        SingleGitManager singleGitManager = gitPluginPermissionManager.checkReadPermissions(repoId);
        RevCommit commit = singleGitManager.getLogEntry(commitId);
        // An unknown revision becomes a WrongParameterValueException built from a message key plus
        // the repo id and revision.
        if (commit == null) {
            throw new WrongParameterValueException("git.error.commit.not.found.repo.revision", repoId, commitId);
        }
        return buildResponse(singleGitManager, commit, path);
    }

    /**
     * Resolves the commit from a branch name; a missing commit is reported with the
     * branch-specific message key.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoId}/branch")
    public Response getForBranch(@PathParam("repoId") int repoId,
            @QueryParam("branch") String branchName,
            @QueryParam("path") String path) {
        SingleGitManager singleGitManager = gitPluginPermissionManager.checkReadPermissions(repoId);
        RevCommit commit = singleGitManager.getLogEntryByBranch(branchName);
        if (commit == null) {
            throw new WrongParameterValueException("git.error.commit.not.found.repo.branch", repoId, branchName);
        }
        return buildResponse(singleGitManager, commit, path);
    }

    /**
     * Resolves the commit from a tag name; a missing commit is reported with the tag-specific
     * message key.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoId}/tag")
    public Response getForTag(@PathParam("repoId") int repoId,
            @QueryParam("tag") String tagName,
            @QueryParam("path") String path) {
        SingleGitManager singleGitManager = gitPluginPermissionManager.checkReadPermissions(repoId);
        RevCommit commit = singleGitManager.getLogEntryByTag(tagName);
        if (commit == null) {
            throw new WrongParameterValueException("git.error.commit.not.found.repo.tag", repoId, tagName);
        }
        return buildResponse(singleGitManager, commit, path);
    }

    /**
     * Shared by all three endpoints; a null or empty path lists the repository root.
     */
    private Response buildResponse(SingleGitManager manager, RevCommit commit, String path) {
        // RevCommit.getName() is the commit's full hex id, so the listing is taken at exactly the
        // resolved revision.
        List<TreeItemInfo> files = manager.getFilesOfDirectoryInCommit(commit.getName(), path);
        // Must run before the loop below, because the loop reads getLastCommit() from each entry.
        manager.fillLastChangeCommits(commit, files, path);
        List<GitViewerFileInfo> items = new ArrayList<>(files.size());
        for (TreeItemInfo file : files) {
            GitViewerFileInfo item = new GitViewerFileInfo();
            // JGit commit time is in seconds, so it is scaled to milliseconds; the 1000L literal
            // keeps the product a long, since 1,700,000,000 × 1000 would overflow an int.
            item.setCommit(file.getLastCommit(), gitJiraUsersUtil.formatToIsoForCurrentUser(
                    new Date(file.getLastCommit().getCommitTime() * 1000L)));
            item.setDirectory(file.isDirectory());
            item.setPath(file.getPath());
            // FilenameUtils.getName keeps only the last segment, e.g. "src/main/App.java" gives
            // "App.java".
            item.setName(FilenameUtils.getName(file.getPath()));

            items.add(item);
        }
        FilesListData data = new FilesListData();
        data.setFiles(items);
        // The root listing has no parent entry. For path "src/main" the entry gets path "src" and
        // name "main"; for "src" it gets path "" and name "src".
        if (path != null && !path.isEmpty()) {
            String upperPath = FilenameUtils.getPathNoEndSeparator(path);
            GitViewerFileInfo upperDirectory = new GitViewerFileInfo();
            upperDirectory.setPath(upperPath);
            upperDirectory.setName(FilenameUtils.getName(path));
            upperDirectory.setDirectory(true);
            data.setUpperDirectory(upperDirectory);
        }
        LastChangesCommitsResult result = new LastChangesCommitsResult();
        result.setData(data);
        result.setSuccess(true);
        return Response.ok(result).build();
    }
}
