/*
 * Coordinates a one-time initialization so that, in a cluster, one node runs the init procedure
 * and the other nodes run only the completion procedure. start stores both procedures and either
 * begins an ask-and-wait election through cluster events or initializes at once. Incoming events
 * (handleEvent) and scheduler timeouts (runJob) only post work to a single-threaded command
 * executor, so every state transition is serialized. The long procedures run on a second
 * single-threaded executor. The wait timeout is a locally scheduled job whose runner is this
 * object.
 */
package com.alnodex.jira.git.services.async;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.alnodex.jira.git.jiraservices.cluster.event.Event;
import com.alnodex.jira.git.jiraservices.cluster.event.EventService;
import com.alnodex.jira.git.jiraservices.cluster.event.EventServiceFactory;
import com.alnodex.jira.git.utils.concurrent.ExecutorManager;
import com.alnodex.jira.git.utils.concurrent.JiraAdaptedThreadFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterInitializerImpl implements ClusterInitializer, JobRunner {

    /**
     * NONE before start; WAIT_ME after sending an ask and waiting for objections; WAIT_ANOTHER
     * after yielding to a node with a smaller id; INIT_STARTED while some node runs the init
     * procedure; INIT_DONE once finalization has begun here.
     */
    enum State {
        NONE, WAIT_ME, WAIT_ANOTHER, INIT_STARTED, INIT_DONE
    }


    private final Logger log = LoggerFactory.getLogger(ClusterInitializerImpl.class);

    //keys from an event
    private static final String MESSAGE_ASK_INIT = "init";
    private static final String MESSAGE_INIT_START = "start";
    private static final String MESSAGE_INIT_DONE = "done";


    /**
     * One key names both the scheduled timeout job and its runner, which is this object.
     */
    private static final String JOB_WAIT_KEY = ClusterInitializer.class.getName() + ".WAIT";
    private static final JobId JOB_WAIT_ID = JobId.of(JOB_WAIT_KEY);
    private static final JobRunnerKey JOB_WAIT_RUNNER_KEY = JobRunnerKey.of(JOB_WAIT_KEY);

    /**
     * WAIT_ME waits 10 s for a competing ask before initializing itself; WAIT_ANOTHER waits 30 s
     * for the winning node to announce a start before restarting the election.
     */
    private static final long DEFAULT_WAIT_ME_TIMEOUT = 10 * 1000L;
    private static final long DEFAULT_WAIT_ANOTHER_TIMEOUT = 30 * 1000L;

    private final EventService eventService;
    private final SchedulerService schedulerService;
    private final boolean isClustered;
    private final String myNodeId;

    /**
     * Written only by tasks on commandExecutor; volatile so the log lines in handleEvent and
     * runJob, which run on other threads, see the current value.
     */
    private volatile State state = State.NONE;

    /**
     * Read later on the executors, so start must run before any event or timeout is handled.
     */
    private Runnable initProcedure;
    private Runnable initCompletedProcedure;

    private volatile long waitMeTimeout = DEFAULT_WAIT_ME_TIMEOUT;
    private volatile long waitAnotherTimeout = DEFAULT_WAIT_ANOTHER_TIMEOUT;

    /**
     * Single thread through which every state change passes, so events and timeouts never
     * interleave.
     */
    private final ExecutorService commandExecutor;

    /**
     * Keeps a long init procedure from blocking event handling; being single-threaded, it also
     * runs initCompletedProcedure after initProcedure when both are queued here.
     */
    private final ExecutorService routineExecutor;


    public ClusterInitializerImpl(ClusterManager clusterManager,
                                  EventServiceFactory eventServiceFactory,
                                  SchedulerService schedulerService,
                                  ExecutorManager executorManager) {
        this.eventService = eventServiceFactory.getService();
        this.schedulerService = schedulerService;

        this.isClustered = clusterManager.isClustered();
        // A blank node id becomes "---" so the comparison in handleEvent always has a value for
        // this node.
        this.myNodeId = StringUtils.defaultIfBlank(clusterManager.getNodeId(), "---");

        this.commandExecutor = executorManager.register("InitClusterCommandExecutor",
                createSingleThreadExecutor("alnodex-gitplugin-init-cluster-command:thread - %d"));

        this.routineExecutor = executorManager.register("InitClusterRoutineExecutor",
                createSingleThreadExecutor("alnodex-gitplugin-init-cluster-routine:thread - %d"));
    }

    @VisibleForTesting
    void setWaitMeTimeout(long waitMeTimeout) {
        this.waitMeTimeout = waitMeTimeout;
    }

    @VisibleForTesting
    void setWaitAnotherTimeout(long waitAnotherTimeout) {
        this.waitAnotherTimeout = waitAnotherTimeout;
    }

    @Override
    public void start(@Nonnull Runnable initProcedure, @Nonnull Runnable initCompletedProcedure) {
        this.initProcedure = initProcedure;
        this.initCompletedProcedure = initCompletedProcedure;
        // Without clustering or an event service there is nobody to coordinate with, so the node
        // initializes directly.
        if (isClustered && eventService != null) {
            // self-subscribe before running runClusterInitLoop() because it needs to be registered before sending event in runClusterInitLoop()
            schedulerService.registerJobRunner(JOB_WAIT_RUNNER_KEY, this); // scheduler timer will call runJob
            // in async executor
            commandExecutor.execute(this::runClusterInitLoop);
        } else {
            // If not clustered
            commandExecutor.execute(this::performInitialization);
        }
    }

    @Override
    public void destroy() {
        stopWaitingLoop();
    }

    @Override
    public Event.Type getEventType() {
        return Event.Type.INITIALIZATION_LOOP;
    }

    @Override
    public void handleEvent(Event event) {
        // input args of commandExecutor.execute must be final
        final String eventType = (String)event.getParams().get("type");
        // Type and sender are read on the caller's thread; the decision runs later on
        // commandExecutor against whatever state is current then.
        final String eventNodeId = (String)event.getParams().get("nodeId");

        log.info("INIT. Received event '{}' from node '{}'. State = '{}'", eventType, eventNodeId, state.name());

        commandExecutor.execute(() -> {
            switch (eventType) {
                case MESSAGE_ASK_INIT:
                    switch (state) {
                        case WAIT_ME:
                            // Smaller node id wins: "node1" receiving an ask from "node2" gets a
                            // negative result and re-asserts its own ask, while "node2" receiving
                            // "node1"'s ask yields and waits the longer timeout.
                            if (myNodeId.compareTo(eventNodeId) < 0) {
                                // send 'ask' message
                                eventService.fireEvent(Event.initializationMessage(MESSAGE_ASK_INIT, myNodeId));
                            } else {
                                state = State.WAIT_ANOTHER;
                                // kick the timer
                                try {
                                    startWaitingLoop(waitAnotherTimeout);
                                } catch (SchedulerServiceException ex) {
                                    log.warn("INIT. Error in the cluster init loop", ex);
                                }
                            }
                            break;
                        // Nodes asking after initialization began or finished are told so, letting
                        // them stop waiting or finalize.
                        case INIT_STARTED:
                            eventService.fireEvent(Event.initializationMessage(MESSAGE_INIT_START, ""));
                            break;
                        case INIT_DONE:
                            eventService.fireEvent(Event.initializationMessage(MESSAGE_INIT_DONE, ""));
                            break;
                    }
                    break;
                case MESSAGE_INIT_START:
                    switch (state) {
                        case WAIT_ME:
                        case WAIT_ANOTHER:
                            // Another node has begun; cancel the local timeout and wait for its
                            // done message.
                            state = State.INIT_STARTED;
                            stopWaitingLoop();
                            break;
                    }
                    break;
                case MESSAGE_INIT_DONE:
                    switch (state) {
                        case WAIT_ME:
                        case WAIT_ANOTHER:
                            stopWaitingLoop();
                            // Finalize without rebroadcasting, since the initializing node already
                            // announced completion.
                            performFinalization(false);
                            break;
                        case INIT_STARTED:
                            performFinalization(false);
                            break;
                    }
                    break;
                default:
                    log.warn("INIT. Unknown event '{}' from node '{}'", eventType, eventNodeId);
            }
        });
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(@Nonnull JobRunnerRequest jobRunnerRequest) {
        // This method runs in scheduler thread when timeout is.
        // It's not OK to run long tasks there.
        log.info("INIT. Received timeout. State = '{}'", state.name());
        commandExecutor.execute(() -> {
            // The job has a repeating interval, so it is unscheduled first to make each timeout
            // fire once.
            schedulerService.unscheduleJob(JOB_WAIT_ID);
            switch (state) {
                case WAIT_ME:
                    // No node objected within waitMeTimeout, so this node initializes.
                    performInitialization();
                    break;
                case WAIT_ANOTHER:
                    log.info("INIT. Restart the initialization loop.");
                    // The winning node announced no start within waitAnotherTimeout, so the
                    // election starts over.
                    runClusterInitLoop();
                    break;
                default:
                    log.info("INIT. Received timeout signal while in state '{}', ignoring.", state);
            }
        });
        return JobRunnerResponse.success();
    }

    // this method must be run in command executor
    private void performInitialization() {
        log.info("INIT. Start the cluster initialization on this node.");
        state = State.INIT_STARTED;
        // Start is broadcast before the procedure runs so waiting nodes can cancel their timers
        // right away.
        eventService.fireEvent(Event.initializationMessage(MESSAGE_INIT_START, myNodeId));
        stopWaitingLoop();

        log.info("INIT. Run the init procedure.");
        routineExecutor.execute(() -> {
            initProcedure.run();
            // Finalization is posted back to commandExecutor so the state change stays serialized
            // with event handling.
            commandExecutor.execute(() -> performFinalization(true));
        });

    }

    // this method must be run in command executor
    private void performFinalization(boolean sendEvents) {
        state = State.INIT_DONE;
        // Only the node that ran the init broadcasts done; nodes finalizing on a received done
        // pass false.
        if (sendEvents) {
            eventService.fireEvent(Event.initializationMessage(MESSAGE_INIT_DONE, myNodeId));
        }

        log.info("INIT. Run the done procedure.");
        routineExecutor.execute(initCompletedProcedure);
    }

    // this method must be run in command executor
    private void runClusterInitLoop() {
        log.info("INIT. Cluster init procedure begins.");
        state = State.WAIT_ME;

        try {
            // kick the timer, cancel old
            startWaitingLoop(waitMeTimeout);
            log.info("INIT. Send init message. My node is '{}'", myNodeId);
            eventService.fireEvent(Event.initializationMessage(MESSAGE_ASK_INIT, myNodeId));
        } catch (SchedulerServiceException ex) {
            log.warn("INIT. Error scheduling job.", ex);
            // If the timeout cannot be scheduled this node cannot wait, so it initializes itself.
            performInitialization();
        }
    }

    private void startWaitingLoop(long waitTimeout) throws SchedulerServiceException {
        log.info("INIT. Start waiting loop for {} ms", waitTimeout);
        // Cancels any pending timeout so at most one is ever scheduled.
        schedulerService.unscheduleJob(JOB_WAIT_ID);
        // Runs only on this node; the first run is at now plus waitTimeout (e.g. 10000 ms gives 10
        // s from now), and the 24-hour repeat never matters because runJob unschedules on the
        // first run.
        schedulerService.scheduleJob(JOB_WAIT_ID, JobConfig.forJobRunnerKey(JOB_WAIT_RUNNER_KEY)
                .withRunMode(RunMode.RUN_LOCALLY)
                // schedule the job after a waiting timeout and repeat after RepeatInterval ends
                // actually we will live with one run indeed
                // interval must correspond to unscheduling policy: unschedule after timeout
                // because it's can be longer (now one day) than instance living time
                .withSchedule(Schedule.forInterval(24 * 60 * 60 * 1000L
                        , new Date(System.currentTimeMillis() + waitTimeout))));

    }

    private void stopWaitingLoop() {
        log.info("INIT. Remove timeouts");
        schedulerService.unscheduleJob(JOB_WAIT_ID);
        // Unregistering the runner as well stops any later timeout from reaching runJob.
        schedulerService.unregisterJobRunner(JOB_WAIT_RUNNER_KEY);
    }

    private static ThreadPoolExecutor createSingleThreadExecutor(String threadNameFormat) {
        // One core and one maximum thread over an unbounded queue: tasks run one at a time in
        // submission order and are never rejected for capacity.
        return new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                new ThreadFactoryBuilder().
                        setThreadFactory(new JiraAdaptedThreadFactory()).
                        setNameFormat(threadNameFormat).build()
        );
    }

}
