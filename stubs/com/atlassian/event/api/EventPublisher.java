/* Stand-in for the host API (event publisher): only what the plug-in calls. */
package com.atlassian.event.api;

/** Hands published events to the listener methods of registered objects. */
public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
