/* Stand-in for the host API (automation add-on, validation errors): only what the plug-in calls. */
package com.codebarrel.automation.api.thirdparty.context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Errors by field, in the order they were added; a later error of a field replaces it. */
public class ErrorCollectionImpl implements ErrorCollection {
    private final Map<String, String> errors = new LinkedHashMap<>();

    @Override
    public void addError(String field, String message) {
        errors.put(field, message);
    }

    @Override
    public Map<String, String> getErrors() {
        return Collections.unmodifiableMap(errors);
    }
}
