/* Stand-in for the host API (message texts): only what the plug-in calls. */
package com.atlassian.sal.api.message;

import java.util.Locale;
import java.util.Map;

/** Looks up message texts. */
public interface I18nResolver {
    /** @return every key starting with the prefix and its text, in the current locale */
    Map<String, String> getAllTranslationsForPrefix(String prefix);

    /** @return every key starting with the prefix and its text, in the given locale */
    Map<String, String> getAllTranslationsForPrefix(String prefix, Locale locale);
}
