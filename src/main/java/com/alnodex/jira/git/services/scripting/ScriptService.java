package com.alnodex.jira.git.services.scripting;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The service is used to run javascript files in "data/git-plugin/scripts/{type}/{script name}.js" or from plugin resources.
 */
public interface ScriptService {

    void initScriptService();

    /**
     * Null when no script is found.
     */
    @Nullable
    ScriptExecutor getExecutorForName(@Nonnull String scriptType, @Nonnull String name);

    /**
     * Time of the script to compare against.
     */
    long getExecutorTimestampForName(@Nonnull String scriptType, @Nonnull String name);

}
