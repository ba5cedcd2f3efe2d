/* Stand-in for the host API (automation add-on, audit item kind): only what the plug-in calls. */
package com.codebarrel.automation.api.thirdparty.audit;

/** The kind of an item a rule run concerned. */
public enum AuditItemAssociatedType {
    ISSUE
}
