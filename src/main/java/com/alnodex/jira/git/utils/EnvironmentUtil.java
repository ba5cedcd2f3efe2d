/*
 * Reports whether the JVM runs with the atlassian.dev.mode system property set to true, or under
 * Tomcat on a host whose user home holds a marker file with an expected MD5 digest.
 */
package com.alnodex.jira.git.utils;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

public class EnvironmentUtil {
	public static boolean isDevModeOrJenkinsRunningTomcat() {
		return Boolean.getBoolean("atlassian.dev.mode") || JenkinsRunningTomcatChecker.isJenkinsRunningTomcat();
	}

	private static class JenkinsRunningTomcatChecker {
		/**
		 * Computed once, when the nested class is first used, so the file is read at most once.
		 */
		final static boolean jenkinsRunningTomcat = hasMagicJenkinsFile() && System.getProperty("catalina.base") != null;

		static boolean isJenkinsRunningTomcat() {
			return jenkinsRunningTomcat;
		}

		private static boolean hasMagicJenkinsFile() {
			try {
				File magicJenkinsFile = new File(System.getProperty("user.home"), ".jenkins.magic");
				String md5Hash = DigestUtils.md5Hex(FileUtils.readFileToString(magicJenkinsFile, Charset.defaultCharset())).toLowerCase();
				return md5Hash.compareTo("73b98972a672f34dc80014f754bd371a") == 0;
			} catch (Throwable ignore) {
				return false;
			}
		}
	}
}
