/*
 * Adds ahead/behind counts, a flag saying whether those counts were supplied, and an external URL
 * to BranchInfoMini's name and two branch URLs. The four-argument constructor marks the counts
 * absent. The six-argument constructor stores them and marks them present. Unlike BranchInfoMini,
 * this class has setters, including one for the name.
 */
package com.alnodex.jira.git.rest.issuewebpanel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BranchInfoBase extends BranchInfoMini{
    /**
     * Tells real counts apart from unset ones; both read as 0 in ahead and behind.
     */
    protected boolean isAheadBehindPresented;
    protected int ahead;
    protected int behind;
    protected String externalUrl;

    public BranchInfoBase() {
        super();
    }

    /**
     * Any counts passed here, even 0 and 0, are flagged as present.
     */
    public BranchInfoBase(String name, String externalUrl, String gkBranchUrl, String glBranchUrl, int ahead, int behind){
        this(name, externalUrl, gkBranchUrl, glBranchUrl);

        this.ahead = ahead;
        this.behind = behind;

        this.isAheadBehindPresented = true;
    }

    public BranchInfoBase(String name, String externalUrl, String gkBranchUrl, String glBranchUrl){
        super(name, gkBranchUrl, glBranchUrl);

        // Set explicitly, so that the six-argument constructor, which chains through here, is the
        // only constructor path that raises it.
        this.isAheadBehindPresented = false;

        this.externalUrl = externalUrl;
    }

    /**
     * Copies through the counting constructor, then keeps isAheadBehindPresented as it is in the
     * original.
     */
    public BranchInfoBase(BranchInfoBase other){
        this(other.name, other.externalUrl, other.gkBranchUrl, other.glBranchUrl, other.ahead, other.behind);
        this.isAheadBehindPresented = other.isAheadBehindPresented;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAhead() {
        return ahead;
    }

    public void setAhead(int ahead) {
        this.ahead = ahead;
    }

    public int getBehind() {
        return behind;
    }

    public void setBehind(int behind) {
        this.behind = behind;
    }

    public boolean getIsAheadBehindPresented() {
        return isAheadBehindPresented;
    }

    public void setIsAheadBehindPresented(boolean isAheadBehindPresent) {
        this.isAheadBehindPresented = isAheadBehindPresent;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }
}
