package com.alnodex.jira.git.services.indexer.pullrequests;

/**
 * The fields of a merge (pull) request that issue keys are searched in.
 */
public interface MergeRequestFieldsHavingKeys {

    String getTitle();

    String getDescription();

    String getBaseBranch();

    String getCompareBranch();
}
