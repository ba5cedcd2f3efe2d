/*
 * Carries one line of reindex progress: a message, a percentage, and flags for ordinary and
 * validation errors with an optional exception, serialised by JAXB and Jackson. The constants let
 * callers keep only errors, or only errors with an exception, and map entries to their messages.
 * ReindexProgressMonitor creates and mutates these entries. It uses prcntInteger as a running
 * count of completed work units rather than a percentage.
 */
package com.alnodex.jira.git.services.indexer.revisions;

import com.alnodex.jira.git.services.async.ReindexLogEntry;

import java.util.function.Function;
import java.util.function.Predicate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "NoUploadStatus")
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProgressEntry {

    public static final Predicate<ProgressEntry> FILTER_ERRORS = ProgressEntry::isError;
    public static final Predicate<ProgressEntry> FILTER_ERROR_WITH_EXCEPTION = input -> input.getException() != null;
    public static final Function<ProgressEntry, String> GET_MESSAGE = ProgressEntry::getMessage;

    private Double prcntDouble;

    private Integer prcntInteger;

    private boolean error;

    private Throwable exception;

    private boolean validationError;

    private String message;

    public ProgressEntry() {
    }

    public ProgressEntry(String message, Double prcnt) {
        this.message = message;
        this.prcntDouble = prcnt;
        // Truncates toward zero, so 42.9 stores 42; a null prcnt throws on unboxing.
        this.prcntInteger = prcnt.intValue();
    }

    /**
     * Despite the parameter name, this constructor does not set the error flag, and both
     * percentage fields stay null.
     */
    public ProgressEntry(String errorMsg) {
        this.message = errorMsg;
    }

    public ProgressEntry(String errorMsg, Throwable ex) {
        this.error = true;
        this.exception = ex;
        this.message = errorMsg;
    }

    public ProgressEntry(ReindexLogEntry reindexLogEntry) {
        // Copies only the message and the error flag; the percentages, exception and validation
        // flag keep their defaults.
        this.message = reindexLogEntry.getMessage();
        this.error = reindexLogEntry.isError();
    }

    @XmlElement
    public Double getPrcntDouble() {
        return prcntDouble;
    }

    public void setPrcntDouble(Double prcntDouble) {
        this.prcntDouble = prcntDouble;
    }

    public Integer getPrcntInteger() {
        return prcntInteger;
    }

    public void setPrcntInteger(Integer prcntInteger) {
        this.prcntInteger = prcntInteger;
    }

    @XmlElement
    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    /**
     * Excluded from XML output; with property access, the other getter/setter pairs, including the
     * prcntInteger pair, are still bound.
     */
    @XmlTransient
    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    @XmlElement
    public boolean isValidationError() {
        return validationError;
    }

    public void setValidationError(boolean validationError) {
        this.validationError = validationError;
    }

    @XmlElement
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares all fields by reflection, including the mutable percentages and the exception,
        // so two entries are equal only while they hold the same progress.
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

}
