/*
 * Base web action for the Git admin pages. On top of the inherited licence checks, it gates pages
 * on admin access through GitPluginPermissionManager and exposes per-field error text. It also
 * reports the build's branch and commit from a bundled git.properties resource. Feature and
 * version queries go to a JiraUtils component that is fetched lazily from OSGi once and then
 * reused.
 */
package com.alnodex.jira.git.action;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.utils.JiraUtils;
import com.alnodex.jira.git.utils.json.ObjectMapperWithEscapes;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.LazyInitializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseGitActionSupport extends LicenseAwareActionSupport
	{

	/**
	 * Keys read from git.properties in getProductBuildInfo.
	 */
	private static final String GIT_COMMIT_ABBREV                        = "git.commit.id.abbrev";
	private static final String GIT_COMMIT_BRANCH_NAME                   = "git.branch";
	private static final Logger logger                                   = LoggerFactory.getLogger (BaseGitActionSupport.class);

	protected GitPluginPermissionManager gitPluginPermissionManager;
	/**
	 * The lookup happens on the first get call, not at construction, and that result is reused
	 * afterwards.
	 */
	private final LazyInitializer<JiraUtils> lazyJiraUtils = new LazyInitializer<JiraUtils> ()
		{
		@Override
		protected JiraUtils initialize ()
			{
			return ComponentAccessor.getOSGiComponentInstanceOfType (JiraUtils.class);
			}
		};

	public BaseGitActionSupport (PluginLicenseManager licenseManager, GitPluginPermissionManager gitPluginPermissionManager, BuildProperties buildProperties
			, PluginAccessor pluginAccessor)
		{
		super (licenseManager, buildProperties, pluginAccessor);
		this.gitPluginPermissionManager = gitPluginPermissionManager;
		}

	public boolean hasPermissions ()
		{
		return gitPluginPermissionManager.hasAdminAccess (getLoggedInUser ());
		}

	public GitPluginPermissionManager getGitPluginPermissionManager ()
		{
		return gitPluginPermissionManager;
		}


	/**
	 * Non-admins get the translated privilege error and the "permissionviolation" result instead
	 * of INPUT.
	 */
	public String doDefault ()
		{
		if (!hasPermissions ())
			{
			addErrorMessage (getText ("git.admin.privilege.required"));
			return "permissionviolation";
			}
		return INPUT;

		}

	/**
	 * A missing error and an empty error both give "", never null.
	 */
	public String getFieldErrors (String fieldName)
		{
		Map<String, String> errors = getErrors ();
		String error = errors.get (fieldName);
		if (StringUtils.isEmpty (error))
			{
			return "";
			}
		return error;
		}
	
	/**
	 * LazyInitializer's checked ConcurrentException is rethrown unchecked, so callers need no
	 * throws clause.
	 */
	JiraUtils getJiraUtils ()
		{
		try {
			return lazyJiraUtils.get ();
			}
		catch (ConcurrentException ex) {
			throw new RuntimeException (ex);
			}
		}
	
	public boolean isVersionGreaterOrEqualsThan(int... versionNumbers) {
		return getJiraUtils().isVersionGreaterOrEqualsThan(versionNumbers);
	}

	/**
	 * Example: git.branch "main" and git.commit.id.abbrev "abc1234" give "main (abc1234)". If
	 * either value is absent, or reading fails with an IOException, the result is "".
	 */
	public String getProductBuildInfo ()
		{
		Properties properties = new Properties ();
		String commitId = null;
		String branchName = null;

		try (InputStream gitPropertiesStream = getClass ().getClassLoader ().getResourceAsStream ("git.properties"))
			{

			properties.load (gitPropertiesStream);

			commitId   = properties.getProperty (GIT_COMMIT_ABBREV);
			branchName = properties.getProperty (GIT_COMMIT_BRANCH_NAME);

			}
		catch (IOException e)
			{
			logger.error ("Error reading pre-built git.properties file", e);
			}

		String productionInfo = "";
		if (branchName != null && commitId != null)
			{
			productionInfo = String.format ("%s (%s)", branchName, commitId);
			}

		return productionInfo;
		}

	public boolean isGitServerEnabled ()
		{
		return getJiraUtils().isGitServerEnabled();
		}

	public boolean isCodeReviewFeatureEnabled ()
		{
		return getJiraUtils().isCodeReviewFeatureEnabled();
		}

	public String getSimpleName ()
		{
		return getClass ().getSimpleName ();
		}

	/**
	 * Builds a new ObjectMapperWithEscapes on each call; any serialization failure is logged and
	 * null is returned.
	 */
	protected String getObjectJson (Object object)
		{
		ObjectMapper objectMapper = new ObjectMapperWithEscapes ();
		try {
			return objectMapper.writeValueAsString (object);
			}
		catch (Exception e) {
			log.error ("Can't serialize data to Json. ", e);
			return null;
			}
		}
	}
