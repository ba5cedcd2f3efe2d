/* Stand-in for the host API (activity stream request): only what the plug-in calls. */
package com.atlassian.streams.api;

import com.atlassian.streams.api.common.Pair;
import com.google.common.collect.Multimap;

/** A request for activity: how many entries and which filters, keyed by filter key. */
public interface ActivityRequest {
    int getMaxResults();

    /** @return the filters every provider knows, such as project, issue and user */
    Multimap<String, Pair<StreamsFilterType.Operator, Iterable<String>>> getStandardFilters();

    /** @return the filters of the provider the request is for, such as "activity" */
    Multimap<String, Pair<StreamsFilterType.Operator, Iterable<String>>> getProviderFilters();
}
