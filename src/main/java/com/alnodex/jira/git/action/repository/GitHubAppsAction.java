/*
 * Handles requests carrying GitHub app callback parameters. execute first runs the standard Jira
 * action checks, then picks a flow from the bound request parameters. A non-blank code finishes
 * app creation: it exchanges the code through GithubClient, stores the returned app details
 * through GithubAppDao and redirects to the app's install URL. Failing that, an installation_id
 * together with a setup_action leads back to the repository list, and any other combination ends
 * in an error.
 */
package com.alnodex.jira.git.action.repository;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.alnodex.jira.git.ao.dao.GithubAppDao;
import com.alnodex.jira.git.ao.model.GithubAppProperties;
import com.alnodex.jira.git.exceptions.GitPluginException;
import org.github.api.GithubClient;
import com.alnodex.jira.git.utils.B3StringUtils;

import java.net.MalformedURLException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({ RequestMethod.GET })
public class GitHubAppsAction extends JiraWebActionSupport
{

	private static final Logger log = LoggerFactory.getLogger(GitHubAppsAction.class);

	private final GithubAppDao githubAppDao;
	private final GithubClient githubClient;

	// The field names mirror the request parameter names, so the underscored setters are what bind
	// them.
	private Integer installation_id;
	private String setup_action;
	private String state;
	private String code;

	public GitHubAppsAction(final GithubAppDao githubAppDao)
	{
		this.githubAppDao = githubAppDao;
		this.githubClient = new GithubClient(log);
	}

	public String execute() throws Exception
	{
		final String result = super.execute();

		if (!SUCCESS.equals(result))
			return result;

		// Checked before repoUpdated, so a request with both a code and an installation_id takes
		// the creation flow.
		if (ghappManifestRegistered())
		{
			// The state parameter must match a stored manifest registration; an unknown state ends
			// in an error before GitHub is contacted.
			GithubAppProperties ghAppProps = githubAppDao.githubAppManifestRegistered(state);

			if (ghAppProps == null)
			{
				addError(null, getText("git.errors.external-service.github-app.wrong-state-parameter"));
				return ERROR;
			}

			try
			{
				final String installAppUrl = githubClient.finishGithubAppCreation(ghAppProps.getHostUrl(), code,
						json -> {
							// Runs with the JSON returned for the code. It saves the app's id,
							// owner login, name, URL, slug and credentials, and its return value
							// becomes installAppUrl.
							final String appHtmlUrl = json.optString("html_url");

							githubAppDao.githubAppCreated(ghAppProps,
									json.optLong("id"),
									json.optJSONObject("owner").optString("login"),
									json.optString("name"),
									appHtmlUrl,
									json.optString("slug"),
									json.optString("client_id"),
									json.optString("client_secret"),
									json.optString("webhook_secret"),
									json.optString("pem"));

							return B3StringUtils.getGithubAppInstallUrl(appHtmlUrl, null);
						});

				// A null result means no install URL came out of the callback, so the error names
				// the stored organization, app name and app id.
				if (installAppUrl == null)
				{
					addError(null,
							getText("git.errors.external-service.github-app.wrong-install-app-url-parameter",
									StringEscapeUtils.escapeHtml(ghAppProps.getOrganizationName()),
									StringEscapeUtils.escapeHtml(ghAppProps.getAppName()),
									ghAppProps.getAppId()));
					return ERROR;
				}

				// Sends the browser to the install URL built in the callback.
				return getRedirect(installAppUrl, true);
			} catch (MalformedURLException e)
			{
				addError(null,
						getText("git.errors.external-service.github-app.wrong-host-url-parameter",
								StringEscapeUtils.escapeHtml(ghAppProps.getHostUrl())));
				return ERROR;
			} catch (GitPluginException e)
			{
				addError(null, e.getAdvice());
				return ERROR;
			}
		} else if (repoUpdated())
		{
			// Only install and update are accepted; both lead back to the repository list, and any
			// other value is reported as unsupported.
			switch (setup_action)
			{
				case "install":
				case "update":
					return getRedirect("GIJViewGitRepositories.jspa");
				default:
					addError(null, getText("git.error.parameter.value.not.supported", "setup_action"));
					return ERROR;
			}
		}

		addError(null, getText("git.errors.external-service.github-app.unknown-action"));
		return ERROR;
	}

	private boolean ghappManifestRegistered()
	{
		return StringUtils.isNotBlank(code);
	}

	private boolean repoUpdated()
	{
		return installation_id != null && StringUtils.isNotBlank(setup_action);
	}

	public Integer getInstallation_id()
	{
		return installation_id;
	}

	public void setInstallation_id(Integer installation_id)
	{
		this.installation_id = installation_id;
	}

	public String getSetup_action()
	{
		return setup_action;
	}

	public void setSetup_action(String setup_action)
	{
		this.setup_action = setup_action;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	// Always false here, because this action tracks no repositories-loading state.
	public boolean getAreRepositoriesLoading()
	{
		return false;
	}
}
