/*
 * Extends the reindex progress analyser with scan results: the repositories found, whether more
 * existed than were kept, the integration type, and whether the scan hit an SSL handshake failure.
 * ScanTrackedRepoTask fills these in while it runs, and the instance is registered in the history
 * cache passed to the constructor.
 */
package com.alnodex.jira.git.services.async;

import com.alnodex.jira.git.services.indexer.revisions.AnalysersHistoryCache;
import com.alnodex.jira.git.services.indexer.revisions.ReindexProgressAnalyser;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;

import java.util.HashSet;
import java.util.Set;

public class ScanningProgressAnalyser extends ReindexProgressAnalyser {
    /**
     * Set to true by the scan task only when the scan ended with an SSL handshake exception.
     */
    private boolean disableSslVerification = false;
    /**
     * Starts empty, so a scan that fails before setPaths reports no repositories rather than null.
     */
    private Set<ExternalRepository> paths = new HashSet<>();
    /**
     * Set by the scan task only when the found set was cut to the service's maximum ping project
     * count.
     */
    private boolean isMoreRepositoriesAvailable;
    private IntegrationType integrationType;

    public ScanningProgressAnalyser(AnalysersHistoryCache cache) {
        super(cache);
    }

    public boolean getDisableSslVerification() { return disableSslVerification; }

    public void setDisableSslVerification(boolean disableSslVerification) { this.disableSslVerification = disableSslVerification; }

    public Set<ExternalRepository> getPaths() { return paths; }

    public void setPaths(Set<ExternalRepository> paths) { this.paths = paths; }

    public boolean isMoreRepositoriesAvailable() { return isMoreRepositoriesAvailable; }

    public void setMoreRepositoriesAvailable(boolean moreRepositoriesAvailable) { isMoreRepositoriesAvailable = moreRepositoriesAvailable; }

    public IntegrationType getIntegrationType() { return integrationType; }

    public void setIntegrationType(IntegrationType integrationType) { this.integrationType = integrationType; }
}
