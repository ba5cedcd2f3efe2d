/*
 * Immutable, serializable snapshot of a Git branch (owning repository, name, internal and external
 * URL) that automation rules read through the getters marked @SmartValueSafe.
 */
package com.alnodex.jira.git.services.automation.model;

import com.codebarrel.automation.api.thirdparty.smartvalues.SmartValueSafe;

import java.io.Serializable;

public class Branch implements Serializable
{
    private static final long serialVersionUID = 9048178982887276588L;
    private Repository repository;
    private String name;
    private String internalUrl;
    private String url;

    // For Make happy Java serialization. Please, do not use it directly.
    public Branch()
    {
    }

    /**
     * The iternalUrl argument is stored as internalUrl and externalUrl as url, which getUrl
     * returns.
     */
    public Branch(Repository repository, String name, String iternalUrl, String externalUrl)
    {
        this.repository = repository;
        this.name = name;
        this.internalUrl = iternalUrl;
        this.url = externalUrl;
    }

    @SmartValueSafe
    public Repository getRepository()
    {
        return repository;
    }

    @SmartValueSafe
    public String getName()
    {
        return name;
    }

    @SmartValueSafe
    public String getInternalUrl()
    {
        return internalUrl;
    }

    @SmartValueSafe
    public String getUrl()
    {
        return url;
    }

    /**
     * Returns the branch name, which is null for branches built without one.
     */
    @Override
    public String toString()
    {
        return getName();
    }
}
