/*
 * Sends plugin events to the other cluster nodes and wires incoming ones to dispatchers. Each
 * event is written as JSON and sent on one shared channel. registerDispatchers builds a consumer
 * for that channel and keeps it, so that unregisterDispatchers can remove the same listener;
 * registering must therefore happen first.
 */
package com.alnodex.jira.git.jiraservices.cluster.event;

import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterEventService implements EventService {

  private static final Logger log = LoggerFactory.getLogger(ClusterEventService.class);
  public static final String EVENT_CHANNEL = "Git Plugin";
  private static final ObjectMapper mapper = new ObjectMapper();

  private final ClusterMessagingService messagingService;

  /**
   * Null until registerDispatchers runs; unregisterDispatchers passes whatever is stored here.
   */
  private ClusterMessageConsumer consumer;

  public ClusterEventService(ClusterMessagingService messagingService) {
    this.messagingService = messagingService;
  }

  @Override public void fireEvent(List<Event> events) {
    for (Event event : events) {
      fireEvent(event);
    }
  }

  @Override public void fireEvent(Event event) {
    try {
      String message = mapper.writeValueAsString(event);
      log.debug("Firing event {}", event);
      messagingService.sendRemote(EVENT_CHANNEL, message);
    } catch (IOException e) {
      // A serialization failure is rethrown unchecked, so in the list variant the events after a
      // failing one are not sent.
      throw new RuntimeException(e);
    }
  }

  @Override public void unregisterDispatchers() {
    messagingService.unregisterListener(EVENT_CHANNEL, consumer);
    log.debug("{} listener unregistered", EVENT_CHANNEL);
  }

  @Override public void registerDispatchers(Dispatcher...dispatchers) {
    consumer = new ClusterEventConsumer(dispatchers);
    messagingService.registerListener(EVENT_CHANNEL, consumer);
    log.debug("Registered listener for {}", EVENT_CHANNEL);
  }
}
