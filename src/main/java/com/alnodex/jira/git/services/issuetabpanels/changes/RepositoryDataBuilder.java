/*
 * Assembles a RepositoryData view object for one repository at a time and remembers it by
 * repository id. A caller first calls setRepoInfo to pick the repository and the user's read
 * access, then build, which either returns the stored object for that id or creates one through
 * _build. _build reads the repository's SingleGitManager and, when the repository sits in a
 * tracked folder, that folder's manager too. The cache key is only the id, so a later build for
 * the same id returns the first result whatever readable flag was set since.
 */
package com.alnodex.jira.git.services.issuetabpanels.changes;

import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.weblinks.linkrenderer.WebLinkRenderer;
import com.alnodex.jira.git.utils.GitKrakenUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RepositoryDataBuilder {
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    /**
     * Keyed by repoId alone; lives as long as this builder.
     */
    private final Map<Integer, RepositoryData> cache = new HashMap<>();
    /**
     * Set by setRepoInfo; before that call these stay 0 and false.
     */
    private int repoId;
    private boolean isSourceReadableByUser;

    public RepositoryDataBuilder(MultipleGitRepositoryManager multipleGitRepositoryManager) {
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
    }

    public void setRepoInfo(int repoId, boolean isReadableByUser) {
        this.repoId = repoId;
        this.isSourceReadableByUser = isReadableByUser;
    }

    public RepositoryData build() {
        // _build always returns a new object, so a non-null entry means this id was built already.
        if (cache.get(repoId) != null)
            return cache.get(repoId);

        RepositoryData res = _build();
        cache.put(repoId, res);
        return res;
    }

    public RepositoryData _build() {
        SingleGitManager repository = multipleGitRepositoryManager.getSingleGitManager(repoId);
        boolean isHosted = repository.isHosted();
        // No lookup happens here, so every object built by this class reports not indexing.
        boolean isIndexing = false;
        boolean isDiffEnabled = isSourceReadableByUser;
        // The git viewer needs both the user's read access and the repository's own setting, while
        // the diff above needs only read access.
        boolean isGitViewerEnabled = isSourceReadableByUser && repository.isGitViewerEnabled();
        WebLinkRenderer linkRenderer = repository.getLinkRenderer();
        Date lastIndexedDate = repository.getLastIndexedDate();
        
        // For a repository in a tracked folder, the integration type comes from the folder's
        // manager, otherwise from the repository itself.
        GitManager aggregatedManager = repository.getTrackedFolderId() != null ?
                multipleGitRepositoryManager.getGitManager(repository.getTrackedFolderId()) : null;
        IntegrationType integrationType = aggregatedManager == null ? repository.getIntegrationType() : aggregatedManager.getIntegrationType();
        
        return new RepositoryData(
            repoId,
            repository.getGroup(),
            repository.getDisplayName(),
            isHosted,
            isIndexing,
            isDiffEnabled,
            isGitViewerEnabled,
            repository.isSourcesDiffViewEnabled(),
            linkRenderer,
            lastIndexedDate,
            repository.getNonEmptyMainBranch(),
            integrationType,
            repository.getOrigin(),
                GitKrakenUtils.GK.getRepositoryLink(repository),
                GitKrakenUtils.GL.getRepositoryLink(repository)
        );
    }
}
