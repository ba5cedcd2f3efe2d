/*
 * Contract for broadcasting events to other nodes and for registering or unregistering the
 * dispatchers that handle incoming ones.
 */
package com.alnodex.jira.git.jiraservices.cluster.event;

import java.util.List;

public interface EventService {

  public void fireEvent(List<Event> events);
  public void fireEvent(Event event);

  public void unregisterDispatchers();

  public void registerDispatchers(Dispatcher...dispatchers);
}
