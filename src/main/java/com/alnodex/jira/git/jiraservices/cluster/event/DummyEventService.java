/*
 * No-op event service for a non-clustered instance: events are discarded, and registering
 * dispatchers has no effect.
 */
package com.alnodex.jira.git.jiraservices.cluster.event;

import java.util.List;

public class DummyEventService implements EventService {

  @Override public void fireEvent(List<Event> events) {
  }

  @Override public void fireEvent(Event event) {
  }

  @Override public void unregisterDispatchers() {
  }

  @Override public void registerDispatchers(Dispatcher...dispatchers) {
  }
}
