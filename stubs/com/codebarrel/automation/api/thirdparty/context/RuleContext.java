/* Stand-in for the host API (automation add-on, rule run context): only what the plug-in calls. */
package com.codebarrel.automation.api.thirdparty.context;

import com.atlassian.jira.util.I18nHelper;
import com.codebarrel.automation.api.config.ComponentConfigBean;
import com.codebarrel.automation.api.config.RuleConfigBean;
import com.codebarrel.automation.api.thirdparty.audit.AuditLog;

/** What a rule component sees of the rule it runs in. */
public interface RuleContext {
    RuleConfigBean getRuleConfigBean();

    ComponentConfigBean getComponentConfigBean();

    AuditLog getAuditLog();

    I18nHelper getI18n();
}
