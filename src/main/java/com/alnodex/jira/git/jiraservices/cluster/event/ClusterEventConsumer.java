/*
 * Receives cluster messages and ignores any that are not on the plugin's event channel. It parses
 * the JSON text into an Event and hands it to the first dispatcher whose type matches. Errors are
 * logged and swallowed, so a bad message never propagates back into the messaging layer.
 */
package com.alnodex.jira.git.jiraservices.cluster.event;

import com.atlassian.jira.cluster.ClusterMessageConsumer;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterEventConsumer implements ClusterMessageConsumer {

  private static final Logger log = LoggerFactory.getLogger(ClusterEventConsumer.class);
  private static final ObjectMapper mapper = new ObjectMapper();
  private final Dispatcher[] dispatchers;

  public ClusterEventConsumer(Dispatcher...dispatchers) {
    this.dispatchers = dispatchers;
  }

  public void receive(String channel, String message, String sender) {
    if (!ClusterEventService.EVENT_CHANNEL.equals(channel)) {
      return;
    }
    try {
      log.debug("Received raw event {}", message);
      // Parsing goes through Event's own deserializer, so an unknown type name or a missing
      // parameter fails here and ends in the catch below.
      Event event = mapper.readValue(message, new TypeReference<Event>() {});
      log.debug("Received event {} from {}", event, sender);
      for (Dispatcher dispatcher : dispatchers) {
        if (dispatcher.getEventType().equals(event.getEvent())) {
          dispatcher.handleEvent(event);
          // Only the first matching dispatcher runs; an event that matches no dispatcher is
          // dropped without a log entry.
          break;
        }
      }
    } catch (Throwable e) {
      log.error("Can't receive event", e);
    }
  }

}
