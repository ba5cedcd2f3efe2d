/* Stand-in for the host API (activity object type factory): only what the plug-in calls. */
package com.atlassian.streams.api;

import java.net.URI;
import java.util.Objects;

/** Makes activity object types. */
public final class ActivityObjectTypes {
    private ActivityObjectTypes() {
    }

    /** Makes types whose identifiers start with one base. */
    public interface TypeFactory {
        ActivityObjectType newType(String key);
    }

    public static TypeFactory newTypeFactory(String baseIri) {
        Objects.requireNonNull(baseIri, "baseIri");
        return key -> new Type(key, URI.create(baseIri + key));
    }

    private static final class Type implements ActivityObjectType {
        private final String key;
        private final URI iri;

        Type(String key, URI iri) {
            this.key = key;
            this.iri = iri;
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
            return o instanceof Type && iri.equals(((Type) o).iri);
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
