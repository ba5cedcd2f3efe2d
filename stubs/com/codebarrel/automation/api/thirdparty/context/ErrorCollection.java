/* Stand-in for the host API (automation add-on, validation errors): only what the plug-in calls. */
package com.codebarrel.automation.api.thirdparty.context;

import java.util.Map;

/** Errors found in a component's configuration, by field. */
public interface ErrorCollection {
    void addError(String field, String message);

    /** @return the errors by field; empty when the configuration is valid */
    Map<String, String> getErrors();
}
