/*
 * Holds seven counters and sizes for a Git repository's packed and loose objects, pack files and
 * refs.
 */
package com.alnodex.jira.git.jiraservices.jobs;

import java.util.Properties;

/**
 * Values come either positionally or from a Properties object keyed by the field names.
 */
public class GitStatistics {

    public long numberOfPackedObjects;
    public long numberOfPackFiles;
    public long numberOfLooseObjects;
    public long sizeOfLooseObjects;
    public long sizeOfPackedObjects;
    public long numberOfLooseRefs;
    public long numberOfPackedRefs;

    public GitStatistics(long numberOfPackedObjects, long numberOfPackFiles, long numberOfLooseObjects, long sizeOfLooseObjects, long sizeOfPackedObjects, long numberOfLooseRefs, long numberOfPackedRefs) {
        this.numberOfPackedObjects = numberOfPackedObjects;
        this.numberOfPackFiles = numberOfPackFiles;
        this.numberOfLooseObjects = numberOfLooseObjects;
        this.sizeOfLooseObjects = sizeOfLooseObjects;
        this.sizeOfPackedObjects = sizeOfPackedObjects;
        this.numberOfLooseRefs = numberOfLooseRefs;
        this.numberOfPackedRefs = numberOfPackedRefs;
    }

    /**
     * Each of the seven keys must be present and hold a decimal long. A missing key makes get
     * return null and toString throw NullPointerException, and text like "12a" makes parseLong
     * throw NumberFormatException. No defaults are applied.
     */
    public GitStatistics(Properties props) {
        this.numberOfPackedObjects = Long.parseLong(props.get("numberOfPackedObjects").toString());
        this.numberOfPackFiles = Long.parseLong(props.get("numberOfPackFiles").toString());
        this.numberOfLooseObjects = Long.parseLong(props.get("numberOfLooseObjects").toString());
        this.sizeOfLooseObjects = Long.parseLong(props.get("sizeOfLooseObjects").toString());
        this.sizeOfPackedObjects = Long.parseLong(props.get("sizeOfPackedObjects").toString());
        this.numberOfLooseRefs = Long.parseLong(props.get("numberOfLooseRefs").toString());
        this.numberOfPackedRefs = Long.parseLong(props.get("numberOfPackedRefs").toString());
    }
}
