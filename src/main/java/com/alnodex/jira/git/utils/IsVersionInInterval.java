/*
 * Plugin condition that shows its item only when the running Jira major.minor version lies in a
 * half-open range read from init parameters; either bound may be left out to leave that side open.
 */
package com.alnodex.jira.git.utils;

import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Checks current version against interval given as init parameters [greaterOrEqualTo; lessThan).
 */
public class IsVersionInInterval implements Condition {
	static final String PARAM_GREATER_OR_EQUAL_TO = "greaterOrEqualTo";
	static final String PARAM_LESS_THAN = "lessThan";

	private Version greaterOrEqualTo;
	private Version lessThan;

	private final BuildUtilsInfo buildUtilsInfo;

	public IsVersionInInterval(BuildUtilsInfo buildUtilsInfo) {
		this.buildUtilsInfo = buildUtilsInfo;
	}

	public void init(Map<String, String> paramMap) {
		greaterOrEqualTo = buildVersionByString(paramMap.get(PARAM_GREATER_OR_EQUAL_TO));
		lessThan = buildVersionByString(paramMap.get(PARAM_LESS_THAN));
	}

	/**
	 * Example: bounds 8.5 and 9.0 accept 8.5 and 8.20 but reject 8.4 and 9.0; patch numbers play
	 * no part.
	 */
	public boolean shouldDisplay(Map<String, Object> context) {
		Version current = new Version(buildUtilsInfo.getVersionNumbers());
		return
				(greaterOrEqualTo == null || !current.lessThan(greaterOrEqualTo)) &&
		(lessThan == null || current.lessThan(lessThan));
	}

	@Override
	public String toString() {
		return String.format("[%s, %s] for %s",
				greaterOrEqualTo == null ? "null" : greaterOrEqualTo,
				lessThan == null ? "null" : lessThan,
				new Version(buildUtilsInfo.getVersionNumbers()));
	}

	private Version buildVersionByString(String strVersion) {
		if (StringUtils.isBlank(strVersion)) {
			return null;
		} else {
			// Only the first two parts are read, so "8.5.1" becomes 8.5 and "9" becomes 9.0; a
			// non-numeric part throws NumberFormatException.
			final String[] vector = strVersion.trim().split("\\.");
			if (vector.length == 0) {
				return null;
			}
			return new Version(Integer.parseInt(vector[0]), vector.length == 1 ? 0 : Integer.parseInt(vector[1]));
		}
	}

	public static class Version {
		public final int major;
		public final int minor;

		/**
		 * Requires an array of at least two elements and uses only the first two.
		 */
		public Version(final int[] vector) {
			this(vector[0], vector[1]);
		}
		public Version(int major, int minor) {
			this.major = major;
			this.minor = minor;
		}

		/**
		 * Compares the major numbers first and looks at minor only when they match.
		 */
		public boolean lessThan(Version that) {
			return (major < that.major) || (major == that.major && minor < that.minor);
		}

		@Override
		public String toString() {
			return major + "." + minor;
		}
	}
}
