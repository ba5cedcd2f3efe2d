/*
 * Jackson binds the JSON body of the wizard's check-connection call into this bean: the origin URL
 * and whether SSL verification should be skipped.
 */
package com.alnodex.jira.git.rest.wizard;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class CheckConnectionRequest {
    private String origin;
    /**
     * A primitive, so a request that leaves this field out binds as false.
     */
    private boolean disableSslVerification;

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public boolean isDisableSslVerification() {
        return disableSslVerification;
    }

    public void setDisableSslVerification(boolean disableSslVerification) {
        this.disableSslVerification = disableSslVerification;
    }

}
