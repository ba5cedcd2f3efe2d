/*
 * Holds the outcome a user resolution script reports, namely a result code, the matched user and
 * an error message, exposed through JAXB-annotated getters.
 */
package com.alnodex.jira.git.services.scripting;

import com.atlassian.jira.user.ApplicationUser;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UserResolutionResult
{
    public enum ResultCode
    {
        USER_FOUND,
        USE_STANDARD_SEARCH,
        ERROR
    }

    private ApplicationUser user = null;

    /**
     * With these defaults, a result no script has touched reads as USE_STANDARD_SEARCH with a null
     * user and an empty message.
     */
    private ResultCode resultCode = ResultCode.USE_STANDARD_SEARCH;

    private String errorMessage = "";

    @XmlElement
    public ApplicationUser getUser()
    {
        return user;
    }

    public void setUser(ApplicationUser user)
    {
        this.user = user;
    }

    @XmlElement
    public ResultCode getResultCode()
    {
        return resultCode;
    }

    public void setResultCode(ResultCode resultCode)
    {
        this.resultCode = resultCode;
    }

    @XmlElement
    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }
}
