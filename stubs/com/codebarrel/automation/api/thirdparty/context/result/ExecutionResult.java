/* Stand-in for the host API (automation add-on, component result): only what the plug-in calls. */
package com.codebarrel.automation.api.thirdparty.context.result;

import com.atlassian.jira.issue.Issue;

import java.util.List;
import java.util.Map;

/** What a component run decided: stop the rule, or go on with inputs and issues. */
public interface ExecutionResult {
    boolean isContinueRule();

    /** @return the inputs added for the following components */
    Map<String, Object> getAdditionalInputs();

    /** @return the issues the following components run for, in one bulk run; empty for none */
    List<Issue> getIssues();
}
