/* Stand-in for the host API (automation add-on, smart value provider): only what the plug-in calls. */
package com.codebarrel.automation.api.thirdparty.smartvalues;

import com.codebarrel.automation.api.thirdparty.context.ComponentInputs;

import java.util.Map;

/** Adds the values a trigger offers to rule templates. */
public interface SmartValueContextProvider {
    /** @return the values to add to the existing ones; must not replace existing keys */
    Map<String, Object> getSmartValues(Map<String, Object> existingContext, ComponentInputs inputs);
}
