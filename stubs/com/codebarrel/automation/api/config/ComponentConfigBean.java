/* Stand-in for the host API (automation add-on, rule component configuration): only what the plug-in calls. */
package com.codebarrel.automation.api.config;

/** The configuration of one component of a rule, as the component saved it. */
public class ComponentConfigBean {
    private final Object value;

    public ComponentConfigBean(Object value) {
        this.value = value;
    }

    /** @return the saved value; the plug-in's triggers save JSON text */
    public Object getValue() {
        return value;
    }
}
