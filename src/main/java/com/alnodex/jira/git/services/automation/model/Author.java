package com.alnodex.jira.git.services.automation.model;

import com.codebarrel.automation.api.thirdparty.smartvalues.SmartValueSafe;

import java.io.Serializable;

import org.eclipse.jgit.lib.PersonIdent;

/**
 * Author of a commit for automation smart values: name and e-mail.
 */
public class Author implements Serializable
{
    private static final long serialVersionUID = 7361953068436287102L;
    private String name;
    private String email;

    // For Make happy Java serialization. Please, do not use it directly.
    public Author()
    {
    }

    public Author(PersonIdent ident)
    {
        this.name = ident.getName();
        this.email = ident.getEmailAddress();
    }

    @SmartValueSafe
    public String getName()
    {
        return name;
    }

    @SmartValueSafe
    public String getEmail()
    {
        return email;
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
