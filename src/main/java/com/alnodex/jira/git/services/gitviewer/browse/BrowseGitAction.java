/*
 * Serves the repository browse page: once the inherited request handling returns "success", it
 * saves the browse tab as the user's selected tab, lists the tree entries for the requested
 * revision and path, and builds an entry for the current path itself. doExecute fills the file
 * list and that entry, and getFiles and getDataJson only read them, so both return nothing useful
 * until doExecute has succeeded. getDataJson packs the list, the user's stored files-list settings
 * and the path entry into one JSON string.
 */
package com.alnodex.jira.git.services.gitviewer.browse;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.TreeItemInfo;
import com.alnodex.jira.git.services.gitviewer.GitViewerTab;
import com.alnodex.jira.git.services.gitviewer.HasNavigationContext;
import com.alnodex.jira.git.services.gitviewer.RepoPagePathAction;
import com.alnodex.jira.git.services.gitviewer.management.FavouritesRepoManager;
import com.alnodex.jira.git.services.gitviewer.management.UserPatsManager;
import com.alnodex.jira.git.services.gitviewer.menu.UserRepoHistoryManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.notifications.RepositoryWatchManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.services.users.frontendsettings.FrontendKey;
import com.alnodex.jira.git.services.users.frontendsettings.UserFrontendSettingsManager;
import com.alnodex.jira.git.utils.GitKrakenUtils;
import com.alnodex.jira.git.utils.json.ObjectMapperWithEscapes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jgit.revwalk.RevCommit;

@SupportedMethods({RequestMethod.GET})
public class BrowseGitAction extends RepoPagePathAction implements HasNavigationContext {

    // Per-user page settings: doExecute writes the selected tab, and getDataJson reads the
    // files-list settings.
    private final UserFrontendSettingsManager userFrontendSettingsManager;
	
    // Sorted entries of the current path; null until doExecute succeeds, and empty when the tree
    // lookup returns null.
    private Collection<GitViewerFileInfo> files;
    // Entry for the current path itself; null at the repository root or before doExecute succeeds.
    private GitViewerFileInfo upperDirectory;
    


    public BrowseGitAction(
            PluginLicenseManager licenseManager,
            MultipleGitRepositoryManager multipleGitRepositoryManager,
            GitJiraUsersUtil gitJiraUsersUtil,
            GitPluginPermissionManager gitPluginPermissionManager,
            GitRepositoryPermissionManager gitRepositoryPermissionManager,
            UserRepoHistoryManager userRepoHistoryManager,
            FavouritesRepoManager favouritesRepoManager,
            UserPatsManager userPatsManager,
            UserFrontendSettingsManager userFrontendSettingsManager,
            RepositoryWatchManager repositoryWatchManager,
            BuildProperties buildProperties,
            PluginAccessor pluginAccessor,
            GitKrakenUtils gitKrakenUtils,
            I18nHelper i18nHelper,
            GlobalSettingsManager globalSettingsManager
    ) {
        super(licenseManager,
                multipleGitRepositoryManager,
                gitPluginPermissionManager,
                gitRepositoryPermissionManager,
                userRepoHistoryManager,
                gitJiraUsersUtil,
                favouritesRepoManager,
                userPatsManager,
                repositoryWatchManager,
                buildProperties,
                pluginAccessor,
                gitKrakenUtils,
                i18nHelper,
                globalSettingsManager
        );
        this.userFrontendSettingsManager = userFrontendSettingsManager;
    }

    @Override
    public String doExecute() throws Exception {
        // The base action decides whether the page can be shown; any result other than "success"
        // skips all browse work and is returned unchanged.
        String input = super.doExecute();

        if ("success".equals(input)){
            // Saves the browse tab's id under the selected-tab key for the current user.
            userFrontendSettingsManager.setFrontendSettings(getGitPluginPermissionManager().getCurrentUser(), FrontendKey.GITVIEWER_PAGE_SELECTED_TAB, GitViewerTab.BROWSE_GIT.getId());

            // Both fields must be set here, before rendering, because getFiles and getDataJson
            // only read them.
            files = getFilesForPath();
            upperDirectory = getUpperDirectory();

            // resources
            ComponentAccessor.getWebResourceManager().requireResource(buildProperties.getPluginResourceKey("block-gitviewer-page-browse"));
        }
        return input;
    }

    @Override
    @HtmlSafe
    public String getDataJson(){
        // Serialises the state built in doExecute; returns null if serialisation fails.
        return getFilesListDataJson();
    }

    @Override
    public String getNavigationContext() {
        return "browse";
    }

    @Override
    public String getPageTitle() {
        return getI18nHelper().getText("git-plugin-viewer.browse.title");
    }

    @Override
    public String getCommitId(){
        // Taken from the inherited request handler rather than computed here.
        return repoActionRequestHandler.getCommitId();
    }

    public Collection<GitViewerFileInfo> getFiles() {
        // Null if doExecute did not reach the success branch.
        return files;
    }

    private String getFilesListDataJson(){
        FilesListData filesListData = new FilesListData();
        filesListData.setFiles(files);
        filesListData.setSortSettings(getUserFrontendSettings());
        filesListData.setUpperDirectory(upperDirectory);

        // Any serialisation exception is logged, and null is returned instead of the exception
        // being thrown to the page.
        ObjectMapper objectMapper = new ObjectMapperWithEscapes();
        try {
            return objectMapper.writeValueAsString(filesListData);
        } catch (Exception e) {
            log.error("Can't serialize filesListData to Json. ", e);
        }
        return null;
    }

    private String getUserFrontendSettings(){
        // The stored value for the files-list key is returned as a raw string and goes into the
        // JSON unparsed.
        return  userFrontendSettingsManager.getFrontendSettings(getGitPluginPermissionManager().getCurrentUser(),
                FrontendKey.GITVIEWER_PAGE_BROWSE__FILES_LIST);
    }
    
    private GitViewerFileInfo getUpperDirectory() {
    	String path = getPath();
    	// An empty or null path is the repository root, which has no entry of its own.
    	if (StringUtils.isEmpty(path))
    		return null;
    	
    	GitViewerFileInfo file = new GitViewerFileInfo();
        // Splits the path into parent and last segment: "src/main/java" gives path "src/main" and
        // name "java", and a single segment "src" gives path "" and name "src".
        file.setPath(FilenameUtils.getPathNoEndSeparator(path)); 
        file.setName(FilenameUtils.getName(path));
        file.setDirectory(true);
        
        return file;
	}

    /** Returns List of the files related to the selected revision/page path  */
	private List<GitViewerFileInfo> getFilesForPath() {
		List<TreeItemInfo> treeEntries = getTreeEntries();
		// A null tree yields an empty list, so the page and the JSON still get a collection.
		if (treeEntries == null)
			return Collections.<GitViewerFileInfo>emptyList();

		List<GitViewerFileInfo> result = new ArrayList<GitViewerFileInfo>(treeEntries.size());
		
		// sort entries (folders first, then by path)
		Collections.sort(treeEntries, (o, o2) -> {
            // Directories sort before files. Within each group, entries compare by full path with
            // the case-sensitive String.compareTo, so "Zeta" sorts before "alpha". The list from
            // getTreeEntries is sorted in place.
            if (o.isDirectory() && !o2.isDirectory()) {
                return -1;
            } else if (!o.isDirectory() && o2.isDirectory()) {
                return 1;
            } else {
                return o.getPath().compareTo(o2.getPath());
            }
        });
        
        for (TreeItemInfo entry : treeEntries) {
        	GitViewerFileInfo file = new GitViewerFileInfo();
            String filePath = entry.getPath();
            
            file.setPath(filePath); 
            // The display name is the last path segment; for example, "docs/readme.md" gives
            // "readme.md".
            file.setName(FilenameUtils.getName(filePath));
            
            RevCommit commit = entry.getLastCommit();
            // Entries without a last commit keep null commit fields.
            if (commit != null){
                // getCommitTime is in seconds. The long literal makes the conversion to
                // milliseconds happen in long, since int arithmetic would overflow once the
                // seconds exceed 2,147,483.
                file.setCommit(commit, gitJiraUsersUtil.formatToIsoForCurrentUser(new Date(commit.getCommitTime() * 1000L)));
            }
            file.setDirectory(entry.isDirectory());
            
            result.add(file);
        }
		return result;
	}
}
