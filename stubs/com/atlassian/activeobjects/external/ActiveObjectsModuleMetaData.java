/* Stand-in for the host API (ActiveObjects module state): only what the plug-in calls. */
package com.atlassian.activeobjects.external;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public interface ActiveObjectsModuleMetaData {

    boolean isDataSourcePresent();

    boolean isInitialized();

    /** Waits until the tables are set up and the upgrade tasks have run. */
    void awaitInitialization(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException;
}
