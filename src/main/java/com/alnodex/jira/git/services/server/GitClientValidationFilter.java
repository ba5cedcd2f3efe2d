/*
 * Rejects Git command-line clients older than 2.1 on requests whose session user matches the Basic
 * user name, and e-mails each such user once about upgrading. doFilter reuses
 * BasicAuthenticationFilter's header parsing and reads the session user from
 * JiraGitServerAuthenticationContext. It checks the User-Agent only when the two names match. A
 * rejected client gets a 400 written and committed by validateUserAgent; doFilter detects this
 * through response.isCommitted() and sends the notice instead of continuing the chain. When the
 * names do not match, the method returns without continuing the chain or writing a response.
 */
package com.alnodex.jira.git.services.server;

import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.services.users.settings.SettingsKey;
import com.alnodex.jira.git.services.users.settings.UserSettingsManager;
import com.alnodex.jira.git.utils.JiraEmailUtils;
import com.alnodex.jira.git.utils.UrlManager;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitClientValidationFilter implements Filter {
	private static final Logger log = LoggerFactory.getLogger(GitClientValidationFilter.class);

	/**
	 * Body of the 400 response sent to clients below version 2.1.0.
	 */
	private static final String ERROR_MESSAGE = "Unsupported Git client. Please upgrade your git to 2.1.0+";

	private final JiraGitServerAuthenticationContext jiraGitServerAuthenticationContext;
	private final UserSettingsManager userSettingsManager;
	private final JiraEmailUtils emailUtils;
	private final UrlManager urlManager;


	public GitClientValidationFilter(JiraGitServerAuthenticationContext jiraGitServerAuthenticationContext,
	                                 UserSettingsManager userSettingsManager,
	                                 JiraEmailUtils emailUtils,
	                                 UrlManager urlManager) {
		this.jiraGitServerAuthenticationContext = jiraGitServerAuthenticationContext;
		this.userSettingsManager = userSettingsManager;
		this.emailUtils = emailUtils;
		this.urlManager = urlManager;
	}

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void doFilter(ServletRequest servletRequest,
	                     ServletResponse servletResponse,
	                     FilterChain filterChain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		BasicAuthenticationFilter.UserAndPassword credentials = BasicAuthenticationFilter.getBasicAuthCredentials(request);
		String authenticatedEntity = jiraGitServerAuthenticationContext.getAuthenticatedEntity(request);

		// We are already authenticated if the session has a variable with the
		// name of logged in user
		if (!(StringUtils.isBlank(authenticatedEntity)
				|| !authenticatedEntity.equals(credentials.getName()))) {
			String userAgent = request.getHeader("User-Agent");
			validateUserAgent(userAgent, response);

			// A committed response means validateUserAgent has already flushed the 400, so the
			// chain must not run on it.
			if (response.isCommitted()) {
				notifyUserIfNeed(request);
			} else {
				filterChain.doFilter(servletRequest, servletResponse);
			}
		}
	}

	@Override
	public void destroy() {
	}

	private void validateUserAgent(String userAgent, HttpServletResponse response) throws IOException {
		// Only agents starting with "git/" are version-checked; a null or other agent leaves the
		// response untouched and the request continues.
		if (null != userAgent && userAgent.startsWith("git/")) {
			// other user agents are not validated
			try {
				// Example: "git/1.9.5" parses to [1, 9, 5] and is rejected, "git/2.0.5" is
				// rejected by the minor-version test, and "git/2.30.1" parses to [2, 30, 1] and
				// passes.
				int version[] = parseVersion(userAgent.substring(4));
				if (version[0] < 2 || version[0] == 2 && version[1] < 1) {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					response.setHeader("Content-Type", "text/plain");
					response.getOutputStream().write(ERROR_MESSAGE.getBytes(StandardCharsets.UTF_8));
					response.flushBuffer();
				}
			} catch (NumberFormatException ignore) {
			}
		}
	}

	/**
	 * Reads leading dot-separated numbers and stops after a number not followed by a dot, or when
	 * the rest does not start with a digit. The result is padded with zeros to at least three
	 * entries. "2.30.1.windows.1" gives [2, 30, 1], "2" gives [2, 0, 0], and text without a
	 * leading digit gives [0, 0, 0], which validateUserAgent rejects.
	 */
	private int[] parseVersion(String version) {
		List<Integer> ints = new LinkedList<Integer>();
		Matcher m = Pattern.compile("([0-9]+)(\\.?)(.*)").matcher("");
		for (String rest = version; m.reset(rest).matches(); ) {
			String i = m.group(1);
			ints.add(Integer.parseInt(i));
			String dot = m.group(2);
			rest = m.group(3);
			if (!".".equals(dot)) {
				break;
			}
		}
		while (ints.size() < 3) {
			ints.add(0);
		}
		return Ints.toArray(ints);
	}

	/**
	 * Sends the old-client e-mail at most once per user. The flag in user settings is set only
	 * after sendMail returns, so a failed send is logged and retried on the next rejected request.
	 */
	private void notifyUserIfNeed(HttpServletRequest request) {
		ApplicationUser user = jiraGitServerAuthenticationContext.getUser(request);
		if (user == null) {
			return;
		}

		// A missing setting counts as not sent, since only Boolean.TRUE skips the mail.
		Boolean sent = (Boolean) userSettingsManager.getSettings(user, SettingsKey.USER_RECEIVED_OLD_GIT_NOTIFICATION);

		if (Boolean.TRUE.equals(sent)) {
			return;
		}

		Map<String, Object> context = new HashMap<>();
		context.put("username", user.getDisplayName());
		context.put("baseUrl", urlManager.getJiraFullUrl());

		try {
			emailUtils.sendMail(user,
					"templates/plugins/git/email/git-old-client-title.vm",
					"templates/plugins/git/email/git-old-client.vm",
					context,
					null);

			userSettingsManager.setSettings(user, SettingsKey.USER_RECEIVED_OLD_GIT_NOTIFICATION, true);
		} catch (Exception ex) {
			log.error("Can't send notification about git cli upgrade to {}",
					user.getEmailAddress(), ex);
		}
	}
}
