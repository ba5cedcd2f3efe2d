/*
 * Rewrites requests under the base URL's /git/ path onto the plugin servlet path and forwards them
 * on the server, without passing them down the filter chain.
 */
package com.alnodex.jira.git.services.server;

import com.atlassian.plugin.webresource.WebResourceUrlProvider;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * ForwardFilter is Servlet Filter which has the job of forwarding
 * {baseUrl}/git/repositoryName to JiraGitServlet at
 * /plugins/servlet/jira-git/repositoryName
 */
public class ForwardFilter implements Filter {

	/**
	 * Target prefix; whatever follows "/git/" in the request URI is appended to it.
	 */
	private static final String SERVLET_URI = "/plugins/servlet/jira-git/";

	private final WebResourceUrlProvider webResourceUrlProvider;

	public ForwardFilter(WebResourceUrlProvider webResourceUrlProvider) {
		this.webResourceUrlProvider = webResourceUrlProvider;
	}

	public void init(FilterConfig fc) {
		// do nothing
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		String requestURI = request.getRequestURI();

		String repoName = getRepoName(requestURI);

		// Example: with a base URL of /jira, the URI /jira/git/core.git/info/refs becomes
		// /plugins/servlet/jira-git/core.git/info/refs.
		String newURI = String.format("%s%s", SERVLET_URI, repoName);

		// Send the request to the newly constructed URI.
		request.getRequestDispatcher(newURI).forward(request, response);
	}

	public void destroy() {
	}

	/**
	 * removeStart only strips text when the URI starts with the prefix; otherwise the whole
	 * request URI is returned and appended to SERVLET_URI unchanged.
	 */
	private String getRepoName(String requestURI) {
		String contextPath = webResourceUrlProvider.getBaseUrl();
		String prefix = String.format("%s/git/", contextPath);
		return StringUtils.removeStart(requestURI, prefix);
	}
}
