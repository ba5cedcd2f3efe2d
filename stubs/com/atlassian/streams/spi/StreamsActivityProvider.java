/* Stand-in for the host API (activity stream provider): only what the plug-in calls. */
package com.atlassian.streams.spi;

import com.atlassian.streams.api.ActivityRequest;
import com.atlassian.streams.api.StreamsFeed;

/** Supplies the activity of one source. */
public interface StreamsActivityProvider {
    CancellableTask<StreamsFeed> getActivityFeed(ActivityRequest request);
}
