/* Stand-in for the host API (automation add-on, component result builder): only what the plug-in calls. */
package com.codebarrel.automation.api.thirdparty.context.result;

import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Makes component results. */
public class ExecutionResultBuilder {
    private final Map<String, Object> inputs;
    private List<Issue> issues = Collections.emptyList();

    private ExecutionResultBuilder(Map<String, ?> inputs) {
        this.inputs = new LinkedHashMap<>(inputs);
    }

    public static ExecutionResult stopRule() {
        return new Result(false, Collections.<String, Object>emptyMap(), Collections.<Issue>emptyList());
    }

    public static ExecutionResult continueRuleWithAdditionalInputs(Map<String, ?> inputs) {
        return new Result(true, new LinkedHashMap<>(inputs), Collections.<Issue>emptyList());
    }

    public static ExecutionResultBuilder withInputs(Map<String, ?> inputs) {
        return new ExecutionResultBuilder(inputs);
    }

    public ExecutionResultBuilder withIssues(List<Issue> issues) {
        this.issues = new ArrayList<>(issues);
        return this;
    }

    /** @return a result that goes on with the inputs, for all the issues in one run */
    public ExecutionResult executeBulk() {
        return new Result(true, inputs, issues);
    }

    private static final class Result implements ExecutionResult {
        private final boolean continueRule;
        private final Map<String, Object> inputs;
        private final List<Issue> issues;

        Result(boolean continueRule, Map<String, Object> inputs, List<Issue> issues) {
            this.continueRule = continueRule;
            this.inputs = Collections.unmodifiableMap(inputs);
            this.issues = Collections.unmodifiableList(issues);
        }

        @Override
        public boolean isContinueRule() {
            return continueRule;
        }

        @Override
        public Map<String, Object> getAdditionalInputs() {
            return inputs;
        }

        @Override
        public List<Issue> getIssues() {
            return issues;
        }
    }
}
