/*
 * Holds one queue task in the form the listing shows. It carries the task's identity and parent,
 * its priority, the repository and optional integration it concerns, the operation, trigger,
 * status and node, three timestamps as text, and wait and run durations in seconds. The two nested
 * classes are small immutable summaries of a repository and an integration. Apart from setNode,
 * values are set only through the full constructor. The no-argument constructor leaves every field
 * null or zero, and null fields are dropped when serialized.
 */
package com.alnodex.jira.git.rest.indexingqueue;

import com.alnodex.jira.git.services.integration.IntegrationType;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Task which is added to indexing queue. Contains information about task operation, status and timing metrics.
 */
@SuppressWarnings("UnusedDeclaration")
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ViewReindexQueueTask {

    private String id;
    private String parentTaskId;
    private int priority;
    private String operationFlag;

    private RepositoryShortInfo repo;
    
    /**
     * May be null. It is then left out of the JSON, while repo is kept.
     */
    @Nullable
    private IntegrationShortInfo integration;
    
    private String operationType;

    /**
     * The primitive long and int fields are always serialized, zero included, because NON_NULL
     * drops only null references.
     */
    private long delayInSecs;
    private String trigger;
    private String status;
    private String node;

    /**
     * Kept as text already formatted by whoever builds the task, not as dates. Null values, such
     * as a finish time that has not been set, are omitted from the JSON.
     */
    private String insertionTime;
    private String startTime;
    private String finishTime;

    private long queuedTimeInSecs;
    private long processingTimeInSecs;

    public ViewReindexQueueTask() {
    }

    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class RepositoryShortInfo {

        private final Integer id;
        private final String name;
        private final String group;

        /**
         * Test-only default. It uses id 0 and empty strings, which are serialized because they are
         * not null.
         */
        @VisibleForTesting
        public RepositoryShortInfo() {
            this.id = 0;
            this.name = "";
            this.group = "";
        }

        public RepositoryShortInfo(Integer id, String name, String group) {
            this.id = id;
            this.name = name;
            this.group = group;
        }

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getGroup() {
            return group;
        }
    }

    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class IntegrationShortInfo {

        private final Integer id;
        private final String name;
        private final String integrationType;

        /**
         * Test-only default. It uses id 0, an empty name and the GITLAB constant's name as the
         * type.
         */
        @VisibleForTesting
        public IntegrationShortInfo() {
            this.id = 0;
            this.name = "";
            this.integrationType = IntegrationType.GITLAB.name();
        }

        public IntegrationShortInfo(Integer id,
                                    String name,
                                    String integrationType) {
            this.id = id;
            this.name = name;
            this.integrationType = integrationType;
        }

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getIntegrationType() {
            return integrationType;
        }
    }

    /**
     * Arguments take integration before repo, the opposite of the field order. Because the two
     * types differ, swapping them will not compile.
     */
    public ViewReindexQueueTask(String id,
                                String parentTaskId,
                                int priority,
                                String operationFlag,
                                IntegrationShortInfo integration,
                                RepositoryShortInfo repo,
                                String operationType,
                                long delayInSecs,
                                String trigger,
                                String status,
                                String node,
                                String insertionTime,
                                String startTime,
                                String finishTime,
                                long queuedTimeInSecs,
                                long processingTimeInSecs) {
        this.id = id;
        this.parentTaskId = parentTaskId;
        this.priority = priority;
        this.operationFlag = operationFlag;
        this.integration = integration;
        this.repo = repo;
        this.operationType = operationType;
        this.delayInSecs = delayInSecs;
        this.trigger = trigger;
        this.status = status;
        this.node = node;
        this.insertionTime = insertionTime;
        this.startTime = startTime;
        this.finishTime = finishTime;
        this.queuedTimeInSecs = queuedTimeInSecs;
        this.processingTimeInSecs = processingTimeInSecs;
    }

    public String getId() {
        return id;
    }

    public String getParentTaskId() {
        return parentTaskId;
    }

    public int getPriority() {
        return priority;
    }

    public String getOperationFlag() {
        return operationFlag;
    }

    public RepositoryShortInfo getRepo() {
        return repo;
    }

    @Nullable
    public IntegrationShortInfo getIntegration() {
        return integration;
    }

    public String getOperationType() {
        return operationType;
    }

    public long getDelayInSecs() {
        return delayInSecs;
    }

    public String getTrigger() {
        return trigger;
    }

    public String getStatus() {
        return status;
    }

    /**
     * The only setter, so node is the only value that can change after construction.
     */
    public void setNode(String node) {
        this.node = node;
    }

    public String getNode() {
        return node;
    }

    public String getInsertionTime() {
        return insertionTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public long getQueuedTimeInSecs() {
        return queuedTimeInSecs;
    }

    public long getProcessingTimeInSecs() {
        return processingTimeInSecs;
    }

}
