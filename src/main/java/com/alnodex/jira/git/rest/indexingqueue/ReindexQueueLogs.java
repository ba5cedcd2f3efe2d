/*
 * Wraps a task's log entries in a REST response. Each entry is copied from a ReindexLogEntry and
 * given its insertion time as formatted text. IndexingQueueResource builds it by mapping every
 * entry through the nested entry class with a formatter set to the user's time zone. Null fields
 * are left out of the JSON.
 */
package com.alnodex.jira.git.rest.indexingqueue;

import com.alnodex.jira.git.rest.DefaultRestResponse;
import com.alnodex.jira.git.services.async.ReindexLogEntry;
import com.google.common.base.Objects;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ReindexQueueLogs extends DefaultRestResponse {

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class IndexingQueueLogEntry extends ReindexLogEntry {

        private String insertionDateTime;

        public IndexingQueueLogEntry(ReindexLogEntry wrappedObj, DateFormat dateTimeFormatter) {
            super(wrappedObj.getInsertionTime(), wrappedObj.isError(), wrappedObj.getMessage(), wrappedObj.getDetails());
            // The raw insertion time is read as epoch milliseconds, so the resulting text depends
            // on the pattern and time zone of the formatter the caller passes in.
            this.insertionDateTime = dateTimeFormatter.format(new Date(wrappedObj.getInsertionTime()));
        }

        public String getInsertionDateTime() {
            return insertionDateTime;
        }

        public void setInsertionDateTime(String insertionDateTime) {
            this.insertionDateTime = insertionDateTime;
        }

        /**
         * Equality adds the formatted text to the parent's check, so the same raw time formatted
         * in two different time zones gives unequal entries.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            IndexingQueueLogEntry that = (IndexingQueueLogEntry) o;

            return Objects.equal(insertionDateTime, that.insertionDateTime);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), insertionDateTime);
        }
    }

    /**
     * Stays null when the no-argument constructor is used. NON_NULL serialization then omits it.
     */
    private List<IndexingQueueLogEntry> messages;

    public ReindexQueueLogs() {
    }

    public ReindexQueueLogs(List<IndexingQueueLogEntry> messages) {
        this.messages = messages;
    }

    public List<IndexingQueueLogEntry> getMessages() {
        return messages;
    }

}
