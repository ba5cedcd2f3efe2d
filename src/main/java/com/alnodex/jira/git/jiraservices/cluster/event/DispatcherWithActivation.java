/*
 * Wraps another dispatcher and drops every event until activate is called; after that, events pass
 * through. The reported type is always the wrapped one, so it still matches while inactive.
 */
package com.alnodex.jira.git.jiraservices.cluster.event;

import javax.annotation.Nonnull;

public class DispatcherWithActivation implements Dispatcher {

  @Nonnull
  private final Dispatcher wrappedDispatcher;

  private boolean isActive = false;

  public DispatcherWithActivation(@Nonnull Dispatcher wrappedDispatcher) {
    this.wrappedDispatcher = wrappedDispatcher;
  }

  public void activate() {
    isActive = true;
  }

  @Override
  public void handleEvent(Event event) {
    if (isActive) {
      wrappedDispatcher.handleEvent(event);
    }
  }

  @Override
  public Event.Type getEventType() {
    return wrappedDispatcher.getEventType();
  }
}
