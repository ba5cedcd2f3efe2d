/* Stand-in for the host API (activity object type): only what the plug-in calls. */
package com.atlassian.streams.api;

import java.net.URI;

/** The type of the object of an activity, such as a commit. */
public interface ActivityObjectType {
    /** @return the short key, such as "commit" */
    String key();

    /** @return the full identifier of the type */
    URI iri();
}
