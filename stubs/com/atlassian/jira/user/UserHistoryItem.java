/* Stand-in for the host API (entry of a user's history): only what the plug-in calls. */
package com.atlassian.jira.user;

public interface UserHistoryItem {
    String getEntityId();

    /** The kind of entity a history holds, compared by name. */
    final class Type {
        private final String name;

        public Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Type && name.equals(((Type) o).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }
}
