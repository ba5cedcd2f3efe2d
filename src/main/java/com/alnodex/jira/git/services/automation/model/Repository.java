/*
 * Serializable repository description (id, display name, URL) exposed to automation rules. Several
 * payloads build it with only an id.
 */
package com.alnodex.jira.git.services.automation.model;

import com.codebarrel.automation.api.thirdparty.smartvalues.SmartValueSafe;

import java.io.Serializable;

public class Repository implements Serializable
{
    private static final long serialVersionUID = 6684907668967603732L;
    private Integer id;
    private String name;
    private String url;

    public Repository()
    {
    }

    public Repository(Integer id, String displayName, String url)
    {
        this.id = id;
        this.name = displayName;
        this.url = url;
    }

    @SmartValueSafe
    public Integer getId()
    {
        return id;
    }

    @SmartValueSafe
    public String getName()
    {
        return name;
    }

    @SmartValueSafe
    public String getUrl()
    {
        return url;
    }

    /**
     * Returns the display name, which is null for repositories built with only an id or with the
     * no-arg constructor.
     */
    @Override
    public String toString()
    {
        return getName();
    }
}
