/* Stand-in for the host API (automation add-on, rule run log): only what the plug-in calls. */
package com.codebarrel.automation.api.thirdparty.audit;

/** The log of one rule run. */
public interface AuditLog {
    /** @param key a message key; @param param the value of its parameter */
    void addError(String key, String param);

    /** @param key a message key; @param param the value of its parameter */
    void addMessage(String key, String param);

    void addAssociatedItem(AuditItemAssociatedType type, String id, String name);
}
