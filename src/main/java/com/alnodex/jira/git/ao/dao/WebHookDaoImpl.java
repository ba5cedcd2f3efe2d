/*
 * Keeps one WebHookEntry row per webhook type and reports each enable or disable to the
 * AuditManager with before and after values. getWebHook queries the TYPE column, while
 * enableWebHook and disableWebHook load the row by passing the type to ao.get as its key.
 * enableWebHook creates the row when it is absent, then overwrites all of its settings.
 */
package com.alnodex.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.alnodex.jira.git.ao.model.WebHookEntry;
import com.alnodex.jira.git.services.audit.AuditManager;

import net.java.ao.DBParam;
import net.java.ao.Query;

/**
 * ActiveObjects-backed DAO implementation
 */
public class WebHookDaoImpl implements WebHookDao {

    private final ActiveObjects ao;
    private final AuditManager auditManager;

    public WebHookDaoImpl(ActiveObjects ao, AuditManager auditManager) {
        this.ao = ao;
        this.auditManager = auditManager;
    }

    @Override
    public WebHookEntry getWebHook(final WebHookEntry.Type type) {
        final Query query = Query.select().where("TYPE = ?", type);
        final WebHookEntry[] result = ao.find(WebHookEntry.class, query);

        // The first matching row is returned, or null when no row has this type.
        return result.length > 0 ? result[0] : null;
    }

    @Override
    public WebHookEntry enableWebHook(final WebHookEntry.Type type, final String secretKey, final boolean ignoreUnmatchingWebhooks, final int sleepingTime) {
        WebHookEntry hook = ao.get(WebHookEntry.class, type);

        String oldSecretKey = hook == null ? null : hook.getSecretKey();
        // With no existing row, the old enabled state counts as true, so a first enable audits
        // enabled as true to true and the secret as null to the new key.
        boolean oldEnabled = hook == null || hook.isEnabled();

        if (null == hook) {
            hook = ao.create(
                WebHookEntry.class,
                new DBParam("TYPE", type)
            );
        }

        hook.setEnabled(true);
        hook.setSecretKey(secretKey);
        hook.setIgnoreUnmatchingWebhooks(ignoreUnmatchingWebhooks);
        hook.setSleepingTime(sleepingTime);
        // The setters only change the entity, so save must come before the audit calls read the
        // values back.
        hook.save();

        auditManager.auditWebHookSecretKeyChanged(oldSecretKey, hook.getSecretKey());
        auditManager.auditWebHookEnabledChanged(oldEnabled, hook.isEnabled());

        return hook;
    }

    @Override
    public void disableWebHook(final WebHookEntry.Type type) {
        WebHookEntry hook = ao.get(WebHookEntry.class, type);
        if (null == hook) {
            // A type with no row is left untouched, and nothing is audited.
            return; // no hook yet anyway
        }

        boolean enabledOld = hook.isEnabled();
        hook.setEnabled(false);
        hook.save();

        auditManager.auditWebHookEnabledChanged(enabledOld, hook.isEnabled());
    }
}
