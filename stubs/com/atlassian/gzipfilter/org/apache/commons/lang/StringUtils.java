/* Stand-in for the host API (host's copy of commons-lang StringUtils): only what the plug-in calls. */
package com.atlassian.gzipfilter.org.apache.commons.lang;

/** The host's copy of commons-lang 2 StringUtils; here it is that class itself. */
public class StringUtils extends org.apache.commons.lang.StringUtils {
}
