/* Stand-in for the host API (locale of users): only what the plug-in calls. */
package com.atlassian.jira.web.bean;

import java.util.Locale;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

public final class I18nBean {
    private I18nBean() {
    }

    /** The locale of the user's texts (the default one for null). */
    public static Locale getLocaleFromUser(ApplicationUser user) {
        return ComponentAccessor.getComponent(I18nHelper.BeanFactory.class).getInstance(user).getLocale();
    }
}
