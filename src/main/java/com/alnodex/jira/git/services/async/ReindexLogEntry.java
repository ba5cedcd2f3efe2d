/*
 * Reindex log record holding a timestamp, an error flag, a message and details, exposed through
 * annotated getters for XML binding, with unknown JSON properties ignored. Equality and hash cover
 * error, message and details but not insertionTime, so identical entries logged at different times
 * compare equal.
 */
package com.alnodex.jira.git.services.async;

import com.alnodex.jira.git.utils.LogUtils;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReindexLogEntry {

    private long insertionTime;
    private boolean error;
    private String message;
    private String details;

    /**
     * Empty constructor for binding frameworks, which fill the fields through the setters because
     * access type is PROPERTY.
     */
    public ReindexLogEntry() {
    }

    /**
     * Informational entry stamped with the current time, with empty details.
     */
    public ReindexLogEntry(@Nonnull String message) {
        this.insertionTime = System.currentTimeMillis();
        this.error = false;
        this.message = message;
        this.details = "";
    }

    /**
     * The flag is taken from isError, so this can also build a non-error entry.
     */
    public ReindexLogEntry(@Nonnull String errorMessage, boolean isError) {
        this.insertionTime = System.currentTimeMillis();
        this.error = isError;
        this.message = errorMessage;
        this.details = "";
    }

    public ReindexLogEntry(@Nonnull String errorMsg, Throwable ex) {
        this.insertionTime = System.currentTimeMillis();
        this.error = true;
        this.message = errorMsg;
        // Details are the localized exception message, a newline, then the full stack trace.
        this.details = LogUtils.getLocalizedMessage(ex) + "\n" + ExceptionUtils.getStackTrace(ex);
    }

    /**
     * Sets every field exactly as given, without stamping the current time.
     */
    public ReindexLogEntry(long time, boolean error, String message, String details) {
        this.insertionTime = time;
        this.error = error;
        this.message = message;
        this.details = details;
    }

    @XmlElement
    public long getInsertionTime() {
        return insertionTime;
    }

    public void setInsertionTime(long insertionTime) {
        this.insertionTime = insertionTime;
    }

    @XmlElement
    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    @XmlElement
    public String getMessage() {
        return message;
    }

    public void setMessage(@Nonnull String message) {
        this.message = message;
    }

    @XmlElement
    public String getDetails() {
        return details;
    }

    public void setDetails(@Nonnull String details) {
        this.details = details;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReindexLogEntry that = (ReindexLogEntry) o;

        return error == that.error
                && Objects.equals(message, that.message)
                && Objects.equals(details, that.details);
    }

    @Override
    public int hashCode() {
        return Objects.hash(error, message, details);
    }

    @Override
    public String toString() {
        return "ReindexLogEntry{" +
                "error=" + error +
                ", message='" + message + '\'' +
                ", details='" + details + '\'' +
                '}';
    }

}
