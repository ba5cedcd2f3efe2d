/*
 * Registry of named thread pools whose core threads can be prestarted together and which are all
 * shut down together.
 */
package com.alnodex.jira.git.utils.concurrent;

import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Nonnull;

public interface ExecutorManager {

    @Nonnull
    ThreadPoolExecutor register(@Nonnull String name, @Nonnull ThreadPoolExecutor executor);

    void prestartCoreTreadsForAllExecutors();

    void destroyAll();
}
