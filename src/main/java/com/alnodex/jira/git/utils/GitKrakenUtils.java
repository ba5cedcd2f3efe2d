/*
 * Builds deep links that open a repository, commit, branch or tag in GitKraken (GK) or in GitLens
 * for VS Code (GL). Each link is keyed by the repository's first commit and, when present, its
 * origin URL. The instance methods decide per user whether each integration is on, letting a
 * per-user setting override the global one.
 */
package com.alnodex.jira.git.utils;

import com.alnodex.jira.git.rest.UserProfileManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;

public class GitKrakenUtils {
	private static final String ENCODING = "UTF-8";

	public static class GK {
		public static final String GK_ENABLED_NAME = "gkEnabled";
		private GK() {
			throw new IllegalStateException("Utility class");
		}

		private static String getGitKrakenLink(SingleGitManager repository, String paramName, String paramValue) {
			try {
				String gkBranchLink = "gitkraken://repolink/" + repository.getFirstCommit() +
						(StringUtils.isNotEmpty(paramName)? "/" + paramName + "/" + URLEncoder.encode(paramValue, ENCODING) : "");
				// The origin is encoded as a whole, so its slashes and colon become percent
				// escapes inside the query value.
				if (StringUtils.isNotBlank(repository.getOrigin())) {
					gkBranchLink += "?url=" + URLEncoder.encode(repository.getOrigin(), ENCODING);
				}
				return gkBranchLink;
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		}

		public static String getRepositoryLink(SingleGitManager repository) {
			return getGitKrakenLink(repository, "", "");
		}

		public static String getCommitLink(SingleGitManager repository, String commitHash) {
			return getGitKrakenLink(repository, "commit", commitHash);
		}

		public static String getBranchLink(SingleGitManager repository, String branchName) {
			return getGitKrakenLink(repository, "branch", branchName);
		}

		public static String getTagLink(SingleGitManager repository, String tagName) {
			return getGitKrakenLink(repository, "tag", tagName);
		}
	}

	public static class GL {
		public static final String GL_ENABLED_NAME = "glEnabled";
		private GL() {
			throw new IllegalStateException("Utility class");
		}

		/**
		 * Same construction as the GitKraken link, but under the GitLens handler and with the
		 * short segment names c, b and t.
		 */
		private static String getGitLensLink(SingleGitManager repository, String paramName, String paramValue) {
			try {
				String gkBranchLink = "vscode://eamodio.gitlens/link/r/" + repository.getFirstCommit() +
						(StringUtils.isNotEmpty(paramName)? "/" + paramName + "/" + URLEncoder.encode(paramValue, ENCODING) : "");
				if (StringUtils.isNotBlank(repository.getOrigin())) {
					gkBranchLink += "?url=" + URLEncoder.encode(repository.getOrigin(), ENCODING);
				}
				return gkBranchLink;
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		}

		public static String getRepositoryLink(SingleGitManager repository) {
			return getGitLensLink(repository, "", "");
		}

		public static String getCommitLink(SingleGitManager repository, String commitHash) {
			return getGitLensLink(repository, "c", commitHash);
		}

		public static String getBranchLink(SingleGitManager repository, String branchName) {
			return getGitLensLink(repository, "b", branchName);
		}

		public static String getTagLink(SingleGitManager repository, String tagName) {
			return getGitLensLink(repository, "t", tagName);
		}
	}

	private final GlobalSettingsManager globalSettingsManager;
	private final UserProfileManager userProfileManager;

	public GitKrakenUtils(
			GlobalSettingsManager globalSettingsManager,
			UserProfileManager userProfileManager
	) {
		this.globalSettingsManager = globalSettingsManager;
		this.userProfileManager = userProfileManager;
	}

	/**
	 * A negative user value means no personal choice, so the global setting decides, and a null
	 * global value is read as off; zero disables and any positive value enables, regardless of the
	 * global setting.
	 */
	public boolean isGitKrakenEnabled() {
		int userGkSetting = userProfileManager.getEnabledGitKrakenApp();
		if (userGkSetting < 0) {
			return Boolean.TRUE.equals(globalSettingsManager.getEnabledGitKrakenApp());
		}
		return userGkSetting > 0;
	}

	/**
	 * Same three-way rule as isGitKrakenEnabled, using the GitLens settings.
	 */
	public boolean isGitLensEnabled() {
		int userGkLensSetting = userProfileManager.getEnabledGitLensApp();
		if (userGkLensSetting < 0) {
			return Boolean.TRUE.equals(globalSettingsManager.getEnabledGitLensApp());
		}
		return userGkLensSetting > 0;
	}
}
