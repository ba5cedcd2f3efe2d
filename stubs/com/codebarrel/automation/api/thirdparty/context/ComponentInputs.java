/* Stand-in for the host API (automation add-on, component inputs): only what the plug-in calls. */
package com.codebarrel.automation.api.thirdparty.context;

import java.util.Map;

/** What a rule component is run with. */
public interface ComponentInputs {
    /** @return the event as the trigger serialised it */
    String getSerializedEvent();

    /** @return the inputs earlier components of the rule added */
    Map<String, Object> getInputs();
}
