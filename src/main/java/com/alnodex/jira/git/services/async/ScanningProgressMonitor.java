/*
 * Scan-specific progress monitor type that adds nothing to the reindex progress monitor.
 */
package com.alnodex.jira.git.services.async;

import com.alnodex.jira.git.services.indexer.revisions.ReindexProgressMonitor;

public class ScanningProgressMonitor extends ReindexProgressMonitor {
}
