/*
 * REST and XML response bean carrying whether a passphrase is needed, a repository name and a
 * repository id, on top of the state it inherits from DefaultRestResponse. JAXB reads and writes
 * the fields directly, and Jackson skips unknown JSON properties when reading it. asJSON turns the
 * object into a JSON string with an escaping mapper.
 */
package com.alnodex.jira.git.services.wizard;

import com.alnodex.jira.git.rest.DefaultRestResponse;
import com.alnodex.jira.git.utils.json.ObjectMapperWithEscapes;

import java.io.IOException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloneInfo extends DefaultRestResponse {

    private static final Logger log = LoggerFactory.getLogger(CloneInfo.class);

    @XmlElement
    private boolean needPassphrase;
    @XmlElement
    private String repoName;
    @XmlElement
    private Integer repoId;

    public CloneInfo() {

    }

    /**
     * Copy constructor: the superclass copies its own state first, then the three fields are
     * assigned from the source.
     */
    public CloneInfo(CloneInfo that) {
        super(that);
        this.needPassphrase = that.needPassphrase;
        this.repoName = that.repoName;
        this.repoId = that.repoId;
    }

    /**
     * Writes the object with ObjectMapperWithEscapes and logs the result at warn level before
     * returning it. On IOException it logs the error and returns null, so callers must handle a
     * null result.
     */
    public String asJSON() {
        ObjectMapper mapper = new ObjectMapperWithEscapes();

        try {
            String json = mapper.writeValueAsString(this);

            log.warn("Object was sent: {}", json);

            return json;
        } catch (IOException ex) {
            log.error(ex.getMessage(), ex);
        }

        return null;
    }
    public boolean isNeedPassphrase() {
        return needPassphrase;
    }

    public void setNeedPassphrase(boolean needPassphrase) {
        this.needPassphrase = needPassphrase;
    }

    public Integer getRepoId() {
        return repoId;
    }

    public void setRepoId(Integer repoId) {
        this.repoId = repoId;
    }

    public String getRepoName() {
        return repoName;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

}
