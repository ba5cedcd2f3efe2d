/* Stand-in for the host API (message): only what the plug-in calls. */
package com.atlassian.sal.api.message;

/** A message an upgrade task reports (the plug-in reports none). */
public interface Message {
}
