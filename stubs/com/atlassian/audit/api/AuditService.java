/* Stand-in for the host API (audit log service): only what the plug-in calls. */
package com.atlassian.audit.api;

import com.atlassian.audit.entity.AuditEvent;

/** Records audit events. */
public interface AuditService {
    void audit(AuditEvent event);
}
