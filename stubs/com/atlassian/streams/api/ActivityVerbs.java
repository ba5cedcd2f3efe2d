/* Stand-in for the host API (standard activity verbs): only what the plug-in calls. */
package com.atlassian.streams.api;

import java.net.URI;

/** The standard activity verbs. */
public final class ActivityVerbs {
    private static final String BASE_IRI = "http://activitystrea.ms/schema/1.0/";

    private ActivityVerbs() {
    }

    public static ActivityVerb post() {
        return new Verb("post");
    }

    public static ActivityVerb like() {
        return new Verb("like");
    }

    private static final class Verb implements ActivityVerb {
        private final String key;
        private final URI iri;

        Verb(String key) {
            this.key = key;
            this.iri = URI.create(BASE_IRI + key);
        }

        @Override
        public String key() {
            return key;
        }

        @Override
        public URI iri() {
            return iri;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Verb && iri.equals(((Verb) o).iri);
        }

        @Override
        public int hashCode() {
            return iri.hashCode();
        }

        @Override
        public String toString() {
            return iri.toString();
        }
    }
}
