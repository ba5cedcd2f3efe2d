/*
 * Serializable commit snapshot built from a JGit RevCommit, exposing the hash, message, author and
 * timestamp to automation rules. The repository, url and internalUrl have setters, so the
 * constructor's values can be replaced or completed after construction, while the fields copied
 * from the RevCommit stay fixed.
 */
package com.alnodex.jira.git.services.automation.model;

import com.codebarrel.automation.api.thirdparty.smartvalues.SmartValueSafe;

import java.io.Serializable;
import java.util.Date;

import org.eclipse.jgit.revwalk.RevCommit;

public class Commit implements Serializable
{
    private static final long serialVersionUID = 3048251437859673623L;
    private Repository repository;
    private String hash;
    private int timeInSec;
    private String message;
    private String url;
    private String internalUrl;
    private Author author;

    // For Make happy Java serialization. Please, do not use it directly.
    public Commit()
    {
    }

    /**
     * Copies hash, full message, commit time in seconds and author identity from the RevCommit;
     * internalUrl stays null until setInternalUrl is called.
     */
    public Commit(Repository repository, RevCommit commit, String url)
    {
        this.repository = repository;
        this.hash = commit.getName();
        this.message = commit.getFullMessage();
        this.timeInSec = commit.getCommitTime();
        this.author = new Author(commit.getAuthorIdent());
        this.url = url;
    }

    @SmartValueSafe
    public Repository getRepository()
    {
        return repository;
    }

    public void setRepository(Repository repository)
    {
        this.repository = repository;
    }

    @SmartValueSafe
    public String getHash()
    {
        return hash;
    }

    @SmartValueSafe
    public String getShortHash()
    {
        // Takes the first 7 characters of the hash; a null hash or one shorter than 7 characters
        // throws.
        return hash.substring(0, 7);
    }

    public int getTime()
    {
        return timeInSec;
    }

    @SmartValueSafe
    public Date getTimestamp()
    {
        // The 1000L literal turns the product into long arithmetic; in int, any time above about
        // 2,147,483 seconds would overflow when multiplied by 1000.
        return new Date(timeInSec * 1000L);
    }

    @SmartValueSafe
    public String getMessage()
    {
        return message;
    }

    @SmartValueSafe
    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    @SmartValueSafe
    public Author getAuthor()
    {
        return author;
    }

    @SmartValueSafe
    public String getInternalUrl()
    {
        return internalUrl;
    }

    public void setInternalUrl(String internalUrl)
    {
        this.internalUrl = internalUrl;
    }

    @Override
    public String toString()
    {
        return getHash();
    }
}
