/* Stand-in for the host API (activity stream filter option): only what the plug-in calls. */
package com.atlassian.streams.spi;

/** A filter a provider offers beyond the standard ones (the plug-in offers none). */
public interface StreamsFilterOption {
}
