/* Stand-in for the host API (ActiveObjects upgrade task): only what the plug-in implements. */
package com.atlassian.activeobjects.external;

/**
 * A data upgrade that runs once, when the model version kept in the database is older than its own.
 */
public interface ActiveObjectsUpgradeTask {

    ModelVersion getModelVersion();

    void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
