/*
 * Commit data that link renderers read to fill link placeholders: the commit id, parent ids,
 * branches and a change path.
 */
package com.alnodex.jira.git.services.weblinks.linkrenderer;

import com.alnodex.jira.git.services.issuetabpanels.changes.RevisionData;

import java.util.Collection;
import java.util.List;

public interface LinkRendererCommit {

    String getCommitId();

    List<String> getParents();

    Collection<RevisionData.BranchData> getBranches();

    String getChangePath();
}
