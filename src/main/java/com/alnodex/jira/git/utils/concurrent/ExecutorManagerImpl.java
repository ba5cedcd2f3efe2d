/*
 * Keeps executors in a concurrent map keyed by name. register stores each name only once.
 * prestartCoreTreadsForAllExecutors starts the core threads of every stored pool. destroyAll stops
 * them all and empties the map, so later registrations start fresh.
 */
package com.alnodex.jira.git.utils.concurrent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutorManagerImpl implements ExecutorManager {

    private static final Logger log = LoggerFactory.getLogger(ExecutorManagerImpl.class);

    private final ConcurrentMap<String, ThreadPoolExecutor> executors = new ConcurrentHashMap<>();

    @Override
    @Nonnull
    public ThreadPoolExecutor register(@Nonnull String name, @Nonnull ThreadPoolExecutor executor) {
        // A duplicate name is only logged; computeIfAbsent then returns the pool already stored,
        // and the passed executor is left out of the registry.
        if (executors.containsKey(name)) {
            log.error("Executor with name {} already registered", name);
        }
        return executors.computeIfAbsent(name, n -> {
            log.trace("Registering executor {}", n);
            // Creates a throwaway thread with an empty task only to check the type that the pool's
            // factory produces; this thread is never started.
            Thread t = executor.getThreadFactory().newThread(() -> {
            });
            if (!(t instanceof JiraAdaptedThreadFactory.JiraAdaptedThread)) {
                // Throwing inside computeIfAbsent leaves nothing stored under the name.
                throw new RuntimeException("In GIJ all executors must use " + JiraAdaptedThreadFactory.class.getCanonicalName());
            }
            return executor;
        });
    }

    @Override
    public void prestartCoreTreadsForAllExecutors() {
        log.info("Starting up all executor services...");
        executors.forEach((name, executor) -> {
            int threadsNumber = executor.prestartAllCoreThreads();
            log.info("Starting {} core thread(s) for {}.", threadsNumber, name);
        });
    }

    @Override
    public void destroyAll() {
        log.info("Shutting down all executor services...");
        executors.forEach((name, executor) -> {
            int canceledTasks = executor.shutdownNow().size();
            log.info("Executor {} is shutdown. Number of canceled tasks: {}", name, canceledTasks);
        });
        executors.clear();
    }
}
