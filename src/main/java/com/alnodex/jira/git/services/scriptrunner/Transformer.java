package com.alnodex.jira.git.services.scriptrunner;

import com.alnodex.jira.git.rest.issuewebpanel.BranchInfoBase;
import com.alnodex.jira.git.rest.publicmodels.Repository;
import com.alnodex.jira.git.services.integration.model.MergeRequest;
import com.alnodex.jira.git.services.scriptrunner.models.Branch;
import com.alnodex.jira.git.services.scriptrunner.models.PullRequest;

/**
 * Static converters from internal models to the public DTOs given to user scripts. The private
 * constructor blocks instantiation.
 */
public class Transformer {
    /**
     * Transform to the public DTO
     * @param mr merge request model
     * @return PullRequest for user scripts
     */
    public static PullRequest convertToPublicPR(MergeRequest mr){
        Repository repo = new Repository(mr.getRepoId(), mr.getRepoName());
        return new PullRequest(mr.getId(), mr.getTitle(), mr.getDescription(), mr.getBaseBranch(),
                mr.getCompareBranch(), mr.getState(), mr.getUrl(), repo);
    }

    /**
     *
     * @param other internal Branch DTO
     * @param repository for filling field in Branch DTO
     * @return Branch DTO
     */
    public static Branch convertToPublicBranch(BranchInfoBase other, Repository repository){
        Branch branch;
        // Ahead and behind counts are copied only when the source marks them as present. Otherwise
        // the Branch reports isAheadBehindPresented false and both counts stay 0.
        if(other.getIsAheadBehindPresented()){
            branch = new Branch(other.getName(), other.getExternalUrl(), other.getAhead(), other.getBehind(), repository);
        }
        else{
            branch = new Branch(other.getName(), other.getExternalUrl(), repository);
        }

        return branch;
    }


    private Transformer() {
    }
}
