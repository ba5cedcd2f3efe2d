/*
 * Runs one scan of an external location for repositories and publishes the outcome through a
 * progress analyser registered in the history cache under the task's UUID. run() creates the
 * analyser and a fresh monitor, then builds and validates the external API and fast-scans with
 * that monitor. The found set is capped to the service's ping limit before being stored on the
 * analyser. Errors are recorded on the monitor rather than thrown, and the analyser is marked
 * finished afterwards.
 */
package com.alnodex.jira.git.services.async;

import com.alnodex.jira.git.exceptions.SslHandshakeException;
import com.alnodex.jira.git.exceptions.operations.OperationException;
import com.alnodex.jira.git.services.indexer.revisions.AnalysersHistoryCache;
import com.alnodex.jira.git.services.indexer.revisions.QueueEntry;
import com.alnodex.jira.git.services.integration.ExternalApiService;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.utils.I18nManager;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanTrackedRepoTask extends AsyncTask {
    private static final Logger log = LoggerFactory.getLogger(ScanTrackedRepoTask.class);

    private final ExternalServiceFactory.ExternalServiceProperties props;
    private final ExternalServiceFactory externalServiceFactory;
    private final AnalysersHistoryCache analysersHistory;
    private final I18nManager i18nManager;
    private final Locale locale;

    private ScanningProgressAnalyser taskAnalyser;
    private ScanningProgressMonitor taskMonitor;

    public ScanTrackedRepoTask(ExternalServiceFactory.ExternalServiceProperties props, ExternalServiceFactory externalServiceFactory, AnalysersHistoryCache analysersHistoryCache, I18nManager i18nManager, Locale locale) {
        super(props.hashCode());
        this.props = props;
        this.externalServiceFactory = externalServiceFactory;
        this.analysersHistory = analysersHistoryCache;
        this.i18nManager = i18nManager;
        this.locale = locale;
    }

    @Override
    Integer getCurrentProcessingRepoId() {
        return -1;
    }

    @Override
    public void run() {
        // The analyser must exist before setMonitorMessage, which attaches the monitor to it; both
        // are created before the try so the catch blocks can always record errors on the monitor.
        taskAnalyser = createMonitor(props.getIntegrationType(), getUuid());

        setMonitorMessage(i18nManager.getText(locale, "git.scann.starting"));

        try {
            // Checked inside the try so this failure is logged, stored on the monitor and still
            // ends with the analyser marked finished.
            if (props.getIntegrationType() == null) {
                throw new OperationException("The integration type can not be null");
            }

            ExternalApiService trackedFolderService = externalServiceFactory.buildApi(props);
            trackedFolderService.validate();

            // all operations will update a taskMonitor's message in real time since it's a reference
            Set<ExternalRepository> paths = trackedFolderService.fastScan(taskMonitor);
            boolean isMoreRepositoriesAvailable = false;
            // Example: with a limit of 50 and 80 found, 50 are kept and the flag is set; with a
            // limit of 0 nothing is cut. Which entries are kept follows the set's iteration order.
            if (trackedFolderService.getMaxPingProjectCount() > 0 && paths.size() > trackedFolderService.getMaxPingProjectCount()) {
                paths = paths.stream().limit(trackedFolderService.getMaxPingProjectCount()).collect(Collectors.toSet());
                isMoreRepositoriesAvailable = true;
            }

            taskAnalyser.setPaths(paths);
            taskAnalyser.setMoreRepositoriesAvailable(isMoreRepositoriesAvailable);
        } catch (SslHandshakeException ex) {
            // Besides the error, the analyser records that the scan failed on the SSL handshake,
            // for whoever reads it.
            taskAnalyser.setDisableSslVerification(true);
            taskMonitor.addError(ex);
        } catch (Throwable ex) {
            log.error("Error scanning repository {}", props.getOrigin(), ex);
            taskMonitor.addError(ex);
        } finally {
            // Reached after success and after any caught error, so once the try is entered the
            // analyser never stays unfinished when run returns.
            taskAnalyser.setFinished(true);
        }
    }

    private ScanningProgressAnalyser createMonitor(IntegrationType integrationType, UUID uuid) {
        ScanningProgressAnalyser res = new ScanningProgressAnalyser(analysersHistory);
        res.setIntegrationType(integrationType);
        try {
            // A registration failure is only logged; the analyser is still returned and the scan
            // proceeds, but it is then not findable in the cache by this UUID.
            analysersHistory.setAnalyser(uuid.toString(), res);
        } catch (Throwable e) {
            log.error("Can't create task monitor");
        }
        return res;
    }

    private void setMonitorMessage(String message) {
        // Each call replaces the monitor and attaches the new one to the analyser, so the monitor
        // later given to fastScan is the one the analyser holds.
        taskMonitor = new ScanningProgressMonitor();
        taskAnalyser.updateParameters(1, 0, 0, taskMonitor);

        taskMonitor.beginTask(message, 0);
    }

    @Override
    QueueEntry.Operation getOperationType() {
        return QueueEntry.Operation.SCAN;
    }
}
