/*
 * Guards requests with HTTP Basic authentication and records the signed-in user name in the HTTP
 * session through JiraGitServerAuthenticationContext. doFilter first marks the request with the
 * Seraph attribute, then reads the Authorization header. It lets a request through when the
 * session already holds the same user name. Otherwise it checks the name and password with the SAL
 * UserManager and stores the name in the session on success. Missing or rejected credentials end
 * the request with a 401 challenge instead of calling the chain.
 */
package com.alnodex.jira.git.services.server;

import com.atlassian.sal.api.user.UserManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicAuthenticationFilter implements Filter {
	/**
	 * Request attribute that marks the request as already filtered by Seraph.
	 * It is set on any request that passes through this filter.
	 */
	private static final String SERAPH_ALREADY_FILTERED = "os_securityfilter_already_filtered";;
	private static final String USER_AUTHENTICATION_ERROR_MSG = "User failed to authenticate";
	private static final String BASIC_REALM = "Jira Git Integration plugin";

	/**
	 * Name and password from one Authorization header; only getBasicAuthCredentials creates it,
	 * because the constructor is private.
	 */
	static class UserAndPassword {
		private final String name;
		private final String password;

		private UserAndPassword(String name, String password) {
			this.name = name;
			this.password = password;
		}


		public String getName() {
			return name;
		}


		public String getPassword() {
			return password;
		}
	}

	private static final Logger log = LoggerFactory.getLogger(BasicAuthenticationFilter.class);

	private final UserManager userManager;
	private final JiraGitServerAuthenticationContext jiraGitServerAuthenticationContext;

	public BasicAuthenticationFilter(UserManager userManager, JiraGitServerAuthenticationContext jiraGitServerAuthenticationContext) {
		this.userManager = userManager;
		this.jiraGitServerAuthenticationContext = jiraGitServerAuthenticationContext;
	}

	public void init(FilterConfig filterConfig) {
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
		// The attribute is set before anything else, so it is present even on requests that end
		// with a challenge.
		ensureSeraphForwardsRequest(servletRequest);

		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		UserAndPassword credentials = getBasicAuthCredentials(request);

		if (credentials == null) {
			log.debug("No basic auth credentials found in request, responding with authentication challenge");
			respondWithChallenge(response);
		} else if (isAuthenticated(request, credentials)) {
			log.debug("User '{}' is already authenticated", credentials.getName());
			chain.doFilter(request, response);
		} else if (userManager.authenticate(credentials.getName(), credentials.getPassword())) {
			log.debug("User '{}' authenticated successfully", credentials.getName());
			// Storing the name lets later requests in the same session, and the other filters and
			// the servlet that read this context, see the user as authenticated.
			jiraGitServerAuthenticationContext.setAuthenticatedEntity(request, credentials.getName());
			chain.doFilter(request, response);
		} else {
			log.info("User '{}' failed authentication", credentials.getName());
			respondWithChallenge(response);
		}
	}

	/**
	 * Package-visible and static so GitClientValidationFilter can reuse the same parsing. Returns
	 * null when the header is missing, does not start with "Basic", or does not decode to two
	 * non-empty parts.
	 */
	static UserAndPassword getBasicAuthCredentials(HttpServletRequest request) {
		UserAndPassword credentials = null;

		String header = request.getHeader("Authorization");
		if (header != null && header.startsWith("Basic")) {
			// Skips the six characters of "Basic " to reach the Base64 token.
			String base64Token = header.substring(6);
			String token = new String(Base64.decodeBase64(base64Token.getBytes()));
			// the password may itself contain ':', so split only at the first one
			String[] split = StringUtils.split(token, ":", 2);

			// StringUtils.split drops empty tokens, so "dev:" or ":secret" give one part and yield
			// null, while "dev:se:cret" gives "dev" and "se:cret".
			if (split.length == 2) {
				credentials = new UserAndPassword(split[0], split[1]);
			}
		}
		return credentials;
	}

	/**
	 * Returns false when the session has no user, a blank one, or a name that differs from the
	 * header's name.
	 */
	private boolean isAuthenticated(HttpServletRequest request, UserAndPassword credentials) {
		String authenticatedEntity = jiraGitServerAuthenticationContext.getAuthenticatedEntity(request);

		// We are already authenticated if the session has a variable with the
		// name of logged in user
		return !StringUtils.isBlank(authenticatedEntity)
				&& authenticatedEntity.equals(credentials.getName());
	}

	/**
	 * Writes a 401 with a WWW-Authenticate header naming BASIC_REALM, so the HTTP client knows to
	 * send Basic credentials. flushBuffer commits the response, so nothing may be written to it
	 * afterwards.
	 */
	protected void respondWithChallenge(HttpServletResponse response) throws IOException {
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		response.setHeader("WWW-Authenticate", "BASIC realm=\"" + BASIC_REALM + "\"");
		response.setHeader("Content-Type", "text/plain");
		response.getOutputStream().write(USER_AUTHENTICATION_ERROR_MSG.getBytes(StandardCharsets.UTF_8));
		response.flushBuffer();
	}

	public void destroy() {
	}

	private void ensureSeraphForwardsRequest(ServletRequest request) {
		request.setAttribute(SERAPH_ALREADY_FILTERED, Boolean.TRUE);
	}
}
