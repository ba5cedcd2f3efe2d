/*
 * Checked exception that the licensing helpers throw when the license manager reports no license
 * at all. The no-argument form supplies a default message.
 */
package com.alnodex.jira.git.jiraservices.licensing;

/**
 * Current license is undefined.
 */
public class LicenseUndefinedException extends Exception
{
    public LicenseUndefinedException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public LicenseUndefinedException(String message)
    {
        super(message);
    }

    public LicenseUndefinedException()
    {
        this("License for Git plugin is undefined");
    }
}
