/*
 * Holds the minimal branch data: a name and two branch URLs. The fields are protected and have no
 * setters here, so after construction only subclasses or field-level serialisation can change
 * them.
 */
package com.alnodex.jira.git.rest.issuewebpanel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BranchInfoMini {
    protected String name;
    protected String gkBranchUrl;
    protected String glBranchUrl;

    /**
     * Leaves every field null; serialisation frameworks need a no-argument constructor.
     */
    public BranchInfoMini(){

    }

    public BranchInfoMini(String name, String gkBranchUrl, String glBranchUrl){
        this.name = name;
        this.gkBranchUrl = gkBranchUrl;
        this.glBranchUrl = glBranchUrl;
    }

    public String getName() {
        return name;
    }

    public String getGkBranchUrl() {
        return gkBranchUrl;
    }

    public String getGlBranchUrl() {
        return glBranchUrl;
    }
}
