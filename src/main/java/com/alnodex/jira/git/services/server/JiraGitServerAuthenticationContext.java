/*
 * Keeps the authenticated Git user's name as an HTTP session attribute and resolves it to a Jira
 * user. The filters write and read the name, and the servlet reads the user.
 */
package com.alnodex.jira.git.services.server;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

public class JiraGitServerAuthenticationContext {
	private static final String USER_ATTRIBUTE_KEY = "com.alnodex.jira.git.authenticated.user.name";

	private final UserManager userManager;

	public JiraGitServerAuthenticationContext(UserManager userManager) {
		this.userManager = userManager;
	}

	public ApplicationUser getUser(HttpServletRequest request) {
		String userName = getAuthenticatedEntity(request);
		// A null or empty name returns null without a lookup; callers treat null as not
		// authenticated.
		if (StringUtils.isEmpty(userName)) {
			return null;
		}
		return userManager.getUserByName(userName);
	}

	public String getAuthenticatedEntity(HttpServletRequest request) {
		// getSession(false) avoids creating a session just to read; having no session and having a
		// non-String attribute both yield null.
		HttpSession session = request.getSession(false);
		if (session == null) {
			return null;
		}
		Object value = session.getAttribute(USER_ATTRIBUTE_KEY);
		if (!(value instanceof String)) {
			return null;
		}
		return value.toString();
	}

	public void setAuthenticatedEntity(HttpServletRequest request, String name) {
		// getSession() creates a session when none exists, so the name persists for the client's
		// later requests.
		request.getSession().setAttribute(USER_ATTRIBUTE_KEY, name);
	}
}
