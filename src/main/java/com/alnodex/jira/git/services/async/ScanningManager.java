package com.alnodex.jira.git.services.async;

import com.alnodex.jira.git.services.indexer.revisions.AnalysersHistoryCache;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.utils.EncryptedString;

import java.util.Locale;

/**
 * Scans a remote location for repositories. Results are read from getAnalysersHistoryCache() using
 * the returned task id.
 */
public interface ScanningManager {
    /**
     * Perform scanning for repositories at the given location
     * Method will return immediately after adding the task to queue when async is true
     *
     * @param type integration type
     * @param origin location repository
     * @param user for authorise on remote repository
     * @param password for authorise on remote repository
     * @param pat for authorise on remote repository
     * @param disableSslVerification indicator for enable/disable SSL verification
     * @param async whether to return without waiting for the task to finish
     * @param locale locale for messages
     * @return String representation of task id
     */
    String doScanning(
            IntegrationType type,
            String origin,
            String user,
            EncryptedString password,
            EncryptedString pat,
            boolean disableSslVerification,
            String apiPath,
            String apiFilter,
            Integer folderDepth,
            String tfsCollection,
            String awsRegion,
            boolean async,
            Locale locale
    );

    /**
     * Holds one analyser per scan, keyed by the id string that doScanning returns.
     */
    AnalysersHistoryCache getAnalysersHistoryCache();
}
