/*
 * Adds a path parameter to repository pages. Validation turns a null path into "" and, if nothing
 * else failed, reports an error when no commit was resolved for it. The path narrows the last
 * commit to the one touching that file or directory, and it is carried into browse locations and
 * URIs through BrowsePathLocationData. It is also split into cumulative prefixes that are
 * serialized to JSON for the page.
 */
package com.alnodex.jira.git.services.gitviewer;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.TreeItemInfo;
import com.alnodex.jira.git.services.gitviewer.management.FavouritesRepoManager;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.gitviewer.menu.UserRepoHistoryManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.notifications.RepositoryWatchManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.utils.GitKrakenUtils;
import com.alnodex.jira.git.utils.json.ObjectMapperWithEscapes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.jgit.revwalk.RevCommit;

public abstract class RepoPagePathAction extends RepoPageAction {

    private String path;

    public RepoPagePathAction( PluginLicenseManager licenseManager, MultipleGitRepositoryManager multipleGitRepositoryManager, GitPluginPermissionManager permissionManager,
                               GitRepositoryPermissionManager gitRepositoryPermissionManager, UserRepoHistoryManager userRepoHistoryManager,
                               GitJiraUsersUtil gitJiraUsersUtil, FavouritesRepoManager favouritesRepoManager,
                               UserPatsManager userPatsManager, RepositoryWatchManager repositoryWatchManager,
                               BuildProperties buildProperties, PluginAccessor pluginAccessor, GitKrakenUtils gitKrakenUtils, I18nHelper i18n, GlobalSettingsManager globalSettingsManager ) {
        super( licenseManager, multipleGitRepositoryManager, permissionManager, gitRepositoryPermissionManager, userRepoHistoryManager, gitJiraUsersUtil, favouritesRepoManager,
                userPatsManager, repositoryWatchManager, buildProperties, pluginAccessor, gitKrakenUtils, i18n, globalSettingsManager );
    }

    @Override
    protected void doValidation() {
        // Runs first so the handler is built and validated before getSpecifiedCommit is consulted
        // below.
        super.doValidation();

        // Normalized before any later use; BrowsePathLocationData.getUri cannot accept a null
        // path.
        if (path == null) {
            path = "";
        }

        // Only reports when no earlier error exists, so an invalid repository does not also yield
        // a path message. The path is HTML-escaped before it is inserted into the text.
        if( !getHasErrorMessages() && !getHasErrors() && getSpecifiedCommit() ==null ) {
            addErrorMessage(getText("git.error.path.does.not.exist", StringEscapeUtils.escapeHtml(path)));
        }
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @HtmlSafe
    public String getPathItemsJson(){
        // On any serialization failure, the error is logged and null is returned instead of JSON.
        try {
            return new ObjectMapperWithEscapes().writeValueAsString(getPathItems());
        } catch (Exception e) {
            log.error("Can't serialize tagsList to Json. ", e);
            return null;
        }
    }

    /**
     * Needs a resolved commit; doValidation reports an error when getSpecifiedCommit is null.
     */
    protected List<TreeItemInfo> getTreeEntries(){
        return getSingleGitManager().getFilesOfDirectoryInCommit(getSpecifiedCommit().name(),path);
    }

    /**
     * For a non-root path, returns the last commit touching that path; otherwise the root commit.
     *
     * @return a rev commit or null
     */
    @Nullable
    @Override
    protected RevCommit extractLastCommit(){
        final RevCommit rootCommit = super.extractLastCommit();
        // An empty path or "/" keeps the root result. A path such as "src/Main.java" asks for the
        // last commit touching it, starting from that root commit.
        if(path != null && !path.isEmpty() && !path.equals("/")) {
            return getSingleGitManager().getLastCommitForFile(rootCommit, path);
        }
        return rootCommit;
    }

    @Override
    protected BrowseLocationData createBrowseLocationData() {
        return new BrowsePathLocationData(super.createBrowseLocationData(), path);
    }

    /**
     * The list always starts with "" for the root, and each later entry extends the previous one.
     * For example, "src/main/java" gives "", "src", "src/main" and "src/main/java". Empty segments
     * from leading, doubled or trailing slashes are skipped, so "/a//b/" gives "", "a" and "a/b".
     */
    private Collection<String> getPathItems(){
        List<String> pathItems = new ArrayList<String>();
        pathItems.add("");
        if (path != null) {
            StringBuilder sb = new StringBuilder();
            String[] pathArr = path.split("/");
            for(String item: pathArr){
                if(!item.isEmpty()) {
                    if (sb.length() > 0) {
                        sb.append('/');
                    }
                    sb.append(item);
                    pathItems.add(sb.toString());
                }
            }
        }
        return pathItems;
    }
}
