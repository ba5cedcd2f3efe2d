/*
 * Serializable event payload that carries the branch a creation event refers to. Callers either
 * hand over a complete Branch or only a repository id and branch name.
 */
package com.alnodex.jira.git.services.automation.model;

import java.io.Serializable;

public class BranchCreatedIdentity implements Serializable
{
    private static final long serialVersionUID = 1243547568798906864L;

    private Branch branchCreated;

    // For Make happy Java serialization. Please, do not use it directly.
    public BranchCreatedIdentity()
    {
    }

    /**
     * Builds placeholder objects: a Repository holding only the id, and a Branch holding only the
     * name, with null URLs and a null repository name.
     */
    public BranchCreatedIdentity(Integer repoId, String branchName)
    {
        this.branchCreated = new Branch(new Repository(repoId, null, null), branchName, null, null);
    }

    public BranchCreatedIdentity(Branch branchCreated)
    {
        this.branchCreated = branchCreated;
    }

    /**
     * Delegates to the wrapped branch, so after the no-arg constructor this throws
     * NullPointerException.
     */
    public Repository getRepository()
    {
        return branchCreated.getRepository();
    }

    public Branch getBranchCreated()
    {
        return branchCreated;
    }

    @Override
    public String toString()
    {
        return "BranchIdentity{" +
            "branchName='" + (branchCreated == null ? "null" : branchCreated.getName()) + '\'' +
            '}';
    }
}
