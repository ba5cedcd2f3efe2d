package com.alnodex.jira.git.action.diff;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.common.git.diff.bean.CodeDiff;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.alnodex.jira.git.exceptions.params.MissingRequiredParameterException;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.comments.ReviewManager;
import com.alnodex.jira.git.services.diff.XiplinkDiffUtils;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.issuetabpanels.ChangesHelper;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.alnodex.jira.git.utils.UrlManager;

import java.util.Collections;
import java.util.List;

/**
 * Action used to return code expanded in {@link DiffAction}. Works the same way as parent class, but accepts two
 * additional parameters: <code>expanderLineNumber</code> - line number, which needs to be expanded and <code>diffNumber</code>
 * - number (0-based) of diff entry in a particular Diff
 *
 */
@SupportedMethods(RequestMethod.GET)
public class DiffExpanderAction extends DiffAction implements DiffCommitsSupport {

    /**
     * By default the expansion is at line 1 of the first diff entry; diffNumber is 0-based.
     */
    private int expanderLineNumber = 1;
    private int diffNumber = 0;

    public DiffExpanderAction(final ReviewManager reviewManager, final ChangesHelper changesHelper, final PluginLicenseManager licenseManager,
                              final MultipleGitRepositoryManager manager, final GitPluginPermissionManager gitPluginPermissionManager,
                              final GitRepositoryPermissionManager gitRepositoryPermissionManager, final BuildProperties buildProperties,
                              final PluginAccessor pluginAccessor, final GlobalSettingsManager globalSettingsManager, final UrlManager urlManager) {

        super(licenseManager, manager, gitPluginPermissionManager, gitRepositoryPermissionManager, reviewManager,
                changesHelper, buildProperties, pluginAccessor, globalSettingsManager, urlManager);
    }

    @Override
    public String doExecute() throws Exception {
        // The expander works on exactly one file. This check runs before the parent's pull-request
        // and permission checks and throws instead of adding an error message.
        if (getPath() == null) {
            throw new MissingRequiredParameterException("path");
        }

        return super.doExecute();
    }

    @Override
    public List<SourceFile> getFiles() throws Exception {
        // Overrides the parent's cached diff. Every call recomputes through getFile, so the
        // line-count check in doExecute and the template each trigger a fresh diff.
        return Collections.singletonList(getFile());
    }

    /*
     * In this class, only one SourceFile is returned by {@link getFiles()}.
     * It is wrapped in a list because the parent class works with lists of files.
     */
    public SourceFile getFile() throws Exception {
        // Calls getDiffsForFile directly, bypassing the parent's lazy initializer. An empty diff
        // list, such as when the revisions share no merge base, makes get(0) throw.
        List<SourceFile> realFileDiff = getDiffsForFile().getDiff();
        SourceFile file = realFileDiff.get(0);

        // The expansion is read at getCurrentCommitId, meaning revision if set, otherwise
        // revisionB.
        return XiplinkDiffUtils.getExpandedDiffsForFile(getMultipleRepoManager()
                .getSingleGitManager(Integer.parseInt(getRepoId())),
                getCurrentCommitId(), file, expanderLineNumber, diffNumber);
    }

    /* Helper method for caller to pull out a diff from a SourceFile */
    public CodeDiff getDiff(SourceFile file) {
        return file.getDiffs().get(0);
    }

    public int getExpanderLineNumber() {
        return expanderLineNumber;
    }

    public void setExpanderLineNumber(final int expanderLineNumber) {
        this.expanderLineNumber = expanderLineNumber;
    }

    public int getDiffNumber() {
        return diffNumber;
    }

    public void setDiffNumber(int diffNumber) {
        this.diffNumber = diffNumber;
    }

}
