/*
 * Shows the full content of one file at a revision, presenting it as a single diff hunk in which
 * every line is unchanged context, the shape DiffAction works with. getFiles reads the file from
 * the repository once per action instance and caches the one-element list. When the repository
 * returns no text lines, the file is marked binary instead. Comments and conversations are turned
 * off for this view.
 */
package com.alnodex.jira.git.services.gitviewer.browse;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.common.git.diff.bean.CodeDiff;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.alnodex.jira.git.action.diff.DiffAction;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.comments.ConversationsMap;
import com.alnodex.jira.git.services.comments.ReviewManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.issuetabpanels.ChangesHelper;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.utils.UrlManager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SupportedMethods({RequestMethod.GET})
public class ViewGitFileContentAction extends DiffAction {

    // Set only inside getFiles, so it reads false until getFiles has run.
    private boolean isBinary = false;
    // Cached result of getFiles; once it is set, later calls return it without reading the
    // repository again.
    private List<SourceFile> files;
    
    public ViewGitFileContentAction(
            PluginLicenseManager licenseManager,
            MultipleGitRepositoryManager manager,
            GitPluginPermissionManager gitPluginPermissionManager,
            GitRepositoryPermissionManager gitRepositoryPermissionManager,
            ReviewManager reviewManager,
            ChangesHelper changesHelper,
            BuildProperties buildProperties,
            PluginAccessor pluginAccessor,
            GlobalSettingsManager globalSettingsManager,
            UrlManager urlManager) {

        super(licenseManager, 
        		manager,
        		gitPluginPermissionManager,
        		gitRepositoryPermissionManager,
        		reviewManager,
        		changesHelper,
        		buildProperties, 
        		pluginAccessor, 
        		globalSettingsManager,
        		urlManager
        );
    }
    
    @Override
    public List<SourceFile> getFiles() throws Exception {

    	// return the cached list
    	if (files != null)
    		return files;
    	
    	// fetch the data
        SingleGitManager repository = getMultipleRepoManager().getSingleGitManager(Integer.parseInt(getRepoId()));
        SourceFile file = new SourceFile();
		file.setNewName(getPath());
		// A null result is treated as binary content, while an empty list is a text file with no
		// lines.
		List<String> lines = repository.getFileContent(getPath(), getRevision());

		if (lines == null){
			isBinary  = true;
			file.setBinary(true);
			
			// The binary result is cached as well and has no diffs set.
			this.files = Collections.singletonList(file);
			return this.files;
		}
		
		CodeDiff diff = new CodeDiff();
		// One soft reference per line, kept in file order, because the diff bean takes a list of
		// SoftReference.
		List<SoftReference<CodeLine>> codeLines = new ArrayList<>(lines.size());

		for (String line : lines) {
			CodeLine codeLine = new CodeLine();
			codeLines.add(new SoftReference<CodeLine>(codeLine));
			codeLine.setCode(line);
			// The number is read after the add, so it is 1-based: a three-line file gets numbers
			// 1, 2 and 3.
			codeLine.setLineNo((long) codeLines.size());
			// Every line is CONTEXT, because there is no other side to compare against.
			codeLine.setType(CodeLine.CodeLineType.CONTEXT);
		}

		diff.setLines(codeLines);
		// The range covers the whole file: three lines give start 1 and end 3, and an empty file
		// gives start 1 and end 0.
		diff.setaStartLine(1);
		diff.setaEndLine(lines.size());

		file.setDiffs(Collections.singletonList(diff));

		// cache the list
		this.files = Collections.singletonList(file);
		return this.files;
    }

    public boolean isBinary() {
        return isBinary;
    }
    
    public boolean hasLineNewNumbersColumn() {
		// Always true, since getFiles numbers every line.
		return true;
	}

    
	/** Comments are not allowed in the code view */
    @Override
    public boolean getAllowComments(){
    	return false;
    }
    
	/** The code view has no conversations, so an empty map is built */
    @Override
    protected ConversationsMap buildConversationMap(){
    	return new ConversationsMap.BuilderEmpty().build();
    }

}
