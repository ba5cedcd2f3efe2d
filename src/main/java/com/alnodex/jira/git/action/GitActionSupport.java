package com.alnodex.jira.git.action;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.alnodex.jira.git.exceptions.GitManagersAreNotLoadedException;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds repository access and diff line arithmetic to the base admin action.
 */
public class GitActionSupport extends BaseGitActionSupport
	{
	protected MultipleGitRepositoryManager        multipleRepoManager;
	protected final GitRepositoryPermissionManager gitRepositoryPermissionManager;
	private static final Logger                   logger = LoggerFactory.getLogger (GitActionSupport.class.getName ());

	public GitActionSupport (PluginLicenseManager licenseManager,
							 MultipleGitRepositoryManager manager,
							 GitPluginPermissionManager gitPluginPermissionManager,
							 GitRepositoryPermissionManager gitRepositoryPermissionManager,
							 BuildProperties buildProperties, PluginAccessor pluginAccessor)
		{
		super (licenseManager, gitPluginPermissionManager, buildProperties, pluginAccessor);
		this.multipleRepoManager = manager;
		this.gitRepositoryPermissionManager = gitRepositoryPermissionManager;
		}

	protected MultipleGitRepositoryManager getMultipleRepoManager ()
		{
		return multipleRepoManager;
		}

	/**
	 * Null means the managers are not loaded yet, not that there are no repositories.
	 */
	@Nullable
	public Collection<GitManager> getRepositories ()
		{
		try {
			return getMultipleRepoManager ().getGitManagerList ();
			}
		catch (GitManagersAreNotLoadedException ex) {
			return null;
			}
		}

	public boolean getAreRepositoriesLoading ()
		{
		return getMultipleRepoManager ().areRepositoriesLoading ();
		}

	/**
	 * Null or blank input is stripped to empty before encoding; "UTF8" is an accepted alias of
	 * UTF-8.
	 */
	public String encodeQueryParam (String value)
			throws UnsupportedEncodingException
		{
		return URLEncoder.encode (StringUtils.stripToEmpty (value), "UTF8");
		}

	/**
	 * Calculates the count of lines of the file at the specified revision
	 *
	 * @param repoId         - id of the repository
	 * @param currentCommitId - id of the commit
	 * @param path           - path of the file
	 * @return the count of lines, -1 if no content is available or an error occurs
	 */
	public int getFileLinesCount (Integer repoId, String currentCommitId, String path)
		{
		// The lookup sits outside the try, so a failure here propagates instead of returning -1.
		SingleGitManager repository = getMultipleRepoManager ().getSingleGitManager (repoId);

		try
			{

			List<String> lines = repository.getFileContent (path, currentCommitId);

			if (lines == null)
				{
				return -1;
				}

			return lines.size ();
			}
		catch (Exception e)
			{
			logger.error ("Cannot obtain lines count for path: {}", path, e);
			}

		return -1;

		}

	/**
	 * Calculates count of lines which have been hidden between diff intervals
	 *
	 * @param file - source file
	 * @param fileLinesCount - integer which is total lines count in the provided file
	 * @param diffNumber - the number of the diff chunk
	 * @return count of hidden lines
	 */
	public static int calculateLinesHidden (SourceFile file, int fileLinesCount, int diffNumber)
		{

		// Between chunks this is the gap on the b side: a chunk ending at 10 followed by one
		// starting at 25 gives 15. For the last or only chunk it counts the lines after its end,
		// e.g. 100 total with end 90 gives 10. diffNumber must be a valid index.
		if (diffNumber != (file.getDiffs ().size () - 1) && file.getDiffs ().size () > 1)
			{
			return file.getDiffs ().get (diffNumber + 1).getbStartLine () - file.getDiffs ().get (diffNumber).getbEndLine ();
			}

		return (fileLinesCount - (file.getDiffs ().get (diffNumber)).getbEndLine ());

		}
	}
