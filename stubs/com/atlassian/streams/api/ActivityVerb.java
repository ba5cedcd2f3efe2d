/* Stand-in for the host API (activity verb): only what the plug-in calls. */
package com.atlassian.streams.api;

import java.net.URI;

/** What was done in an activity, such as post. */
public interface ActivityVerb {
    /** @return the short key, such as "post" */
    String key();

    /** @return the full identifier of the verb */
    URI iri();
}
