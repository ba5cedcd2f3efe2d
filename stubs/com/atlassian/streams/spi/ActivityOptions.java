/* Stand-in for the host API (activity option helpers): only what the plug-in calls. */
package com.atlassian.streams.spi;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityVerb;
import com.atlassian.streams.api.common.Pair;
import com.google.common.base.Function;

import java.util.Map;

/** Helpers for activity options. */
public final class ActivityOptions {
    private ActivityOptions() {
    }

    /**
     * @return a function making the option of a type and verb; its display name is the text of
     *         the key {@code <prefix>.<type key>.<verb key>}, or that key when it has no text
     */
    public static Function<Pair<ActivityObjectType, ActivityVerb>, StreamsFilterOptionProvider.ActivityOption> toActivityOption(
            final I18nResolver i18nResolver, final String prefix) {
        return activity -> {
            String key = prefix + "." + activity.first().key() + "." + activity.second().key();
            Map<String, String> texts = i18nResolver.getAllTranslationsForPrefix(key);
            String text = texts == null ? null : texts.get(key);
            return new StreamsFilterOptionProvider.ActivityOption(text != null ? text : key,
                    activity.first(), activity.second());
        };
    }
}
