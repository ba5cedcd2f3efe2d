/*
 * Base for dispatchers that need the repository-manager registry. Events are ignored until
 * enableManager supplies a registry; after that, they go to the subclass together with it.
 */
package com.alnodex.jira.git.jiraservices.cluster.event;

import com.alnodex.jira.git.jiraservices.cluster.MultipleGitRepositoryManagerForClusterNode;

public abstract class DispatcherWithManager implements Dispatcher {

  private MultipleGitRepositoryManagerForClusterNode manager;

  public void enableManager(MultipleGitRepositoryManagerForClusterNode manager) {
    this.manager = manager;
  }

  @Override public void handleEvent(Event event) {
    if (manager == null) {
      return;
    }
    handleEvent(event, manager);
  }

  public abstract void handleEvent(Event event, MultipleGitRepositoryManagerForClusterNode manager);
}
