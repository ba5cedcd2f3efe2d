package com.alnodex.jira.git.services.async;

import com.alnodex.jira.git.jiraservices.cluster.event.Dispatcher;

import javax.annotation.Nonnull;

/**
 * Extends Dispatcher so one object both drives the startup handshake and receives the cluster
 * events exchanged with other nodes.
 */
public interface ClusterInitializer extends Dispatcher {

    /**
     * Method starts cluster initialization.
     * If this application is clusterized method sends ASK event to another nodes, waits for an anwser or timeout and runs a procedure depending on a result.
     * If this application is not clusterized just run procedure.
     * @param initProcedure procedure must be run
     * @param initCompletedProcedure utility procedure, must be run after loading whole cluster
     */
    void start(@Nonnull final Runnable initProcedure,
               @Nonnull final Runnable initCompletedProcedure);

    /**
     * Method destroys all utility structures
     */
    void destroy();

}
