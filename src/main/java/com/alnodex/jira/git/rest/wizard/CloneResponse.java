/*
 * Response of the wizard's validate call, serialized by JAXB from its fields. Each constructor
 * stands for one outcome: a plain result filled in later, a request for a passphrase, or a result
 * that carries a thread id.
 */
package com.alnodex.jira.git.rest.wizard;

import com.alnodex.jira.git.rest.DefaultRestResponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CloneResponse extends DefaultRestResponse {

    @XmlElement
    private boolean needPassphrase;
    @XmlElement
    private Long threadId;

    /**
     * No-arg form needed by JAXB and used for the normal result, whose success is set afterwards.
     */
    public CloneResponse() {
    }

    /**
     * Asking for a passphrase is reported as a failed attempt: success is forced to false.
     */
    public CloneResponse(boolean needPassphrase) {
        this.needPassphrase = needPassphrase;
        this.setSuccess(false);
    }

    /**
     * Sets only the thread id; success keeps whatever default the base response gives it.
     */
    public CloneResponse(Long threadId) {
        this.threadId = threadId;
    }

    public boolean isNeedPassphrase() {
        return needPassphrase;
    }

    public void setNeedPassphrase(boolean needPassphrase) {
        this.needPassphrase = needPassphrase;
    }

    public Long getThreadId() {
        return threadId;
    }

    public void setThreadId(Long threadId) {
        this.threadId = threadId;
    }
}
