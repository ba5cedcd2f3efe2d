/* Stand-in for the host API (translated texts): only what the plug-in calls. */
package com.atlassian.jira.util;

import java.util.Locale;
import com.atlassian.jira.user.ApplicationUser;

public interface I18nHelper {
    Locale getLocale();

    String getText(String key);

    /** The text of the key with {0}, {1}, ... replaced by the parameters. */
    String getText(String key, Object... params);

    /** Gives the helper for a user's language. */
    interface BeanFactory {
        I18nHelper getInstance(ApplicationUser user);
    }
}
