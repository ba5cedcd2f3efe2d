/*
 * An issue tab panel action that carries one data object and renders it with a named Velocity view
 * of the panel descriptor. The view receives the object as "data" and the action itself as
 * "action". Subclasses can add more parameters by overriding populateVelocityParams.
 */
package com.alnodex.jira.git.services.issuetabpanels;

import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.alnodex.jira.git.services.BuildProperties;
import com.google.common.annotations.VisibleForTesting;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DataObjectBasedIssueAction<T> extends AbstractIssueAction {

    private final T dataObject;
    private final Date date;
    private final String viewName;
    private final BuildProperties buildProperties;

    public DataObjectBasedIssueAction(IssueTabPanelModuleDescriptor descriptor, T dataObject,
            BuildProperties buildProperties) {
        // With no date or view name, the action is timestamped now and renders through
        // AbstractIssueAction's default HTML.
        this(descriptor, dataObject, null, null, buildProperties);
    }

    public DataObjectBasedIssueAction(IssueTabPanelModuleDescriptor descriptor, T dataObject, Date date,
            String viewName, BuildProperties buildProperties) {
        super(descriptor);
        this.dataObject = dataObject;
        // A null date is replaced with the construction time, so getTimePerformed never returns
        // null.
        this.date = date == null ? new Date() : date;
        this.viewName = viewName;
        this.buildProperties = buildProperties;
    }

    @VisibleForTesting
    public T getDataObject() {
        return this.dataObject;
    }

    public Date getTimePerformed() {
        return date;
    }

    public boolean isDisplayActionAllTab() {
        return false;
    }

    @Override
    public String getHtml() {
        // A null, empty or whitespace-only view name falls back to the superclass rendering.
        if (StringUtils.isBlank(viewName)) {
            return super.getHtml();
        }

        Map<String, Object> params = new HashMap<>();
        populateVelocityParams(params);
        return descriptor.getHtml(viewName, params);
    }

    @SuppressWarnings("rawtypes")
    protected void populateVelocityParams(Map map) {
        map.put("data", this.dataObject);
        map.put("action", this);
    }

    /**
     * Lets templates build plugin resource keys through the "action" parameter.
     */
    public String getPluginResourceKey(String resourceKey) {
        return buildProperties.getPluginResourceKey(resourceKey);
    }
}
