package com.alnodex.jira.git.jiraservices.compatibility;

import com.atlassian.audit.api.AuditService;
import com.atlassian.audit.entity.AuditAttribute;
import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.audit.entity.AuditResource;
import com.atlassian.audit.entity.AuditType;
import com.atlassian.audit.entity.ChangedValue;
import com.atlassian.audit.entity.CoverageArea;
import com.atlassian.audit.entity.CoverageLevel;

import java.util.Map;
import java.util.Objects;

/** Compatibility AuditService API wrapper. */
public class JiraAuditManager {

    private AuditService auditService;

    private static final CoverageArea DEFAULT_COVERAGE_AREA = CoverageArea.END_USER_ACTIVITY;
    private static final String CATEGORY = "Git Integration for Jira";
    private static final String CHANGED_KEY = "Description";

    /**
     * The argument is cast at once, so anything other than an AuditService fails here with
     * ClassCastException.
     */
    public JiraAuditManager(Object auditService) {
        this.auditService = (AuditService) auditService;
    }

    /**
     * @param action              Action that has been executed in Jira. Required.
     * @param changedFrom         Describes state of the changed property before the action. Optional.
     * @param changedTo           Describes state of the changed property after the action. Optional.
     * @param auditAttributes     Map with auditable attributes descriptions. Optional.
     * @param affectedObjectName  Name of the object that was affected by the action. Optional.
     * @param affectedObjectType  Type of the object that was affected by the action. Optional.
     * @param auditCoverageLevel  Coverage level of the current action.
     */
    public void audit(AuditAction action,
                      Object changedFrom,
                      Object changedTo,
                      Map<AuditableAttribute, String> auditAttributes,
                      String affectedObjectName,
                      String affectedObjectType,
                      AuditCoverageLevel auditCoverageLevel) {

        // A null level is not BASE, so it falls through to FULL.
        CoverageLevel coverageLevel = auditCoverageLevel == AuditCoverageLevel.BASE ? CoverageLevel.BASE : CoverageLevel.FULL;

        // action is required: a null action throws NullPointerException on getAction().
        AuditEvent.Builder eventBuilder = AuditEvent
                .builder(new AuditType(DEFAULT_COVERAGE_AREA, CATEGORY, action.getAction(), coverageLevel));

        // Objects.toString turns a missing side into the text "null", so a change with only one
        // side still records both.
        if (changedFrom != null || changedTo != null) {
            eventBuilder = eventBuilder.changedValue(new ChangedValue(CHANGED_KEY, Objects.toString(changedFrom), Objects.toString(changedTo)));
        }

        // A null map adds no attributes. Each entry's label is the key and its value is passed as
        // given.
        if (auditAttributes != null) {
            for (Map.Entry<AuditableAttribute, String> auditAttribute : auditAttributes.entrySet()) {
                eventBuilder = eventBuilder.extraAttribute(new AuditAttribute(auditAttribute.getKey().getName(), auditAttribute.getValue()));
            }
        }

        // An affected object needs both a name and a type. If either is null, it is dropped.
        if (affectedObjectName != null && affectedObjectType != null) {
            eventBuilder = eventBuilder.affectedObject(AuditResource.builder(affectedObjectName, affectedObjectType).build());
        }

        AuditEvent event = eventBuilder.build();

        // Check for changed values, additional attributes or affected objects. If at least one exists
        // then post the audit event.
        if (!event.getChangedValues().isEmpty() || !event.getExtraAttributes().isEmpty() || !event.getAffectedObjects().isEmpty()) {
            auditService.audit(event);
        }
    }
}
