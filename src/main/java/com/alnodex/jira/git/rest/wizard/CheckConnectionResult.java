/*
 * Result of the wizard's connection check, sent as JSON or XML. JAXB maps the fields directly
 * because of XmlAccessType.FIELD. WizardConnectionValidator.validateOrigin fills it in, and
 * WizardResource then adds any username it found in the URL. The defaults describe a connection
 * that needs no credentials, no SSL bypass and no SSH key set-up.
 */
package com.alnodex.jira.git.rest.wizard;

import com.alnodex.jira.git.rest.DefaultRestResponse;
import com.alnodex.jira.git.services.wizard.WizardConnectionValidator;

import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "CheckConnectionResult")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckConnectionResult extends DefaultRestResponse {
    @XmlElement
    private String type;
    @XmlElement
    private String redirect;
    /**
     * Held as a string so it serializes as plain text. It defaults to the NONE constant, so a
     * check that never sets it reports that no credentials are required.
     */
    @XmlElement
    private String typeOfRequiredCredentials = WizardConnectionValidator.RequiredCredentials.NONE.toString();
    /**
     * Primitive flags start as false, so only a check that sets them reports true.
     */
    @XmlElement
    private boolean needDisabledSslVerification = false;
    @XmlElement
    private boolean sshKeyNotConfigured = false;
    @XmlElement
    private String usernameFromUrl;

    public boolean isSshKeyNotConfigured() {
        return sshKeyNotConfigured;
    }

    public void setSshKeyNotConfigured(boolean sshKeyNotConfigured) {
        this.sshKeyNotConfigured = sshKeyNotConfigured;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeOfRequiredCredentials() {
        return typeOfRequiredCredentials;
    }

    public void setTypeOfRequiredCredentials(@Nonnull WizardConnectionValidator.RequiredCredentials typeOfRequiredCredentials) {
        this.typeOfRequiredCredentials = typeOfRequiredCredentials.toString();
    }

    public String getRedirect() {
        return redirect;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }

    public String getUsernameFromUrl() {
        return usernameFromUrl;
    }

    public void setUsernameFromUrl(String usernameFromUrl) {
        this.usernameFromUrl = usernameFromUrl;
    }

    public boolean isNeedDisabledSslVerification() {
        return needDisabledSslVerification;
    }

    public void setNeedDisabledSslVerification(boolean needDisabledSslVerification) {
        this.needDisabledSslVerification = needDisabledSslVerification;
    }
}
