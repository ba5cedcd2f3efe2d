/* Stand-in for the host API (automation add-on, rule configuration): only what the plug-in calls. */
package com.codebarrel.automation.api.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** A rule: its name, when it was created and the projects it is limited to. */
public class RuleConfigBean {
    private final String name;
    private final Date created;
    private final List<ProjectAssociationBean> projects;

    /** @param projects the projects, or null or empty for no limit */
    public RuleConfigBean(String name, Date created, List<ProjectAssociationBean> projects) {
        this.name = name;
        this.created = created == null ? null : new Date(created.getTime());
        this.projects = projects == null ? null : Collections.unmodifiableList(new ArrayList<>(projects));
    }

    public String getName() {
        return name;
    }

    public Date getCreated() {
        return created == null ? null : new Date(created.getTime());
    }

    public List<ProjectAssociationBean> getProjects() {
        return projects;
    }
}
