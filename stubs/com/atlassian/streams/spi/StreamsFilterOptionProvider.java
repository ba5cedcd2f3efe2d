/* Stand-in for the host API (activity stream filter options): only what the plug-in calls. */
package com.atlassian.streams.spi;

import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityVerb;

import java.util.Objects;

/** The filters and the kinds of activity a provider offers. */
public interface StreamsFilterOptionProvider {
    Iterable<StreamsFilterOption> getFilterOptions();

    Iterable<ActivityOption> getActivities();

    /** One kind of activity: an object type and a verb, keyed "type:verb". */
    class ActivityOption {
        private final String displayName;
        private final ActivityObjectType type;
        private final ActivityVerb verb;

        public ActivityOption(String displayName, ActivityObjectType type, ActivityVerb verb) {
            this.displayName = displayName;
            this.type = Objects.requireNonNull(type, "type");
            this.verb = Objects.requireNonNull(verb, "verb");
        }

        public String getDisplayName() {
            return displayName;
        }

        public ActivityObjectType getType() {
            return type;
        }

        public ActivityVerb getVerb() {
            return verb;
        }

        /** @return the key the "activity" filter uses, such as "commit:post" */
        public String getKey() {
            return type.key() + ":" + verb.key();
        }
    }
}
