/*
 * Handler for one cluster event type; the consumer picks a handler by comparing getEventType with
 * the type of the incoming event.
 */
package com.alnodex.jira.git.jiraservices.cluster.event;

public interface Dispatcher {
  void handleEvent(Event event);
  Event.Type getEventType();
}
