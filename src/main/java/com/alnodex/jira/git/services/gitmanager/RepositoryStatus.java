/*
 * Holds a repository's current status as a type plus a message, and renders the title text for it.
 * Each Type carries an i18n key, a CSS lozenge class and a priority used to rank statuses against
 * each other. buildStatusTitle returns the stored message for errors and warnings, a progress
 * title for fetching, scanning and indexing states, and an empty string otherwise.
 */
package com.alnodex.jira.git.services.gitmanager;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.services.indexer.revisions.RevisionIndexer;

import java.io.Serializable;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class RepositoryStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    @Nonnull
    private final Type type;
    @Nonnull
    private final String errorMessage;

    /**
     * Priorities do not follow declaration order: QUEUED ranks 5, between NOT_INDEXED and WARNING.
     * WARNING and ERROR share one message key and differ only in lozenge class and priority.
     */
    public enum Type {
        DISABLED("git.repository.status.disabled", "aui-lozenge-complete", 0),
        NOT_FOUND("git.repository.status.notfound", "aui-lozenge-complete", 1),
        DEACTIVATED("git.repository.status.deactivated", "", 2),
        UPDATED("git.repository.status.updated", "aui-lozenge-success", 3),
        NOT_INDEXED("git.repository.status.notindexed", "", 4),
        WARNING("git.repository.status.error", "aui-lozenge-current", 6),
        ERROR("git.repository.status.error", "aui-lozenge-error", 7),
        QUEUED("git.repository.status.queued", "", 5),
        LUCENE_INDEXING("git.repository.status.indexing", "aui-lozenge-current", 8),
        INDEXING("git.repository.status.indexing", "aui-lozenge-current", 9),
        FETCHING("git.repository.status.fetching", "aui-lozenge-current", 10),
        SCANNING("git.repository.status.scanning", "aui-lozenge-current", 11);

        private final String key;
        private final String cls;
        private final int nodePriority;

        Type(String key, String cls, int nodePriority) {
            this.key = key;
            this.cls = cls;
            this.nodePriority = nodePriority;
        }

        public String getKey() {
            return key;
        }

        public String getCls() {
            return cls;
        }

        /**
         * Returns the priority difference, which is positive when this type ranks higher; ERROR
         * against WARNING gives 7 - 6 = 1.
         */
        public int compareToAnotherNode(Type anotherType) {
            return nodePriority - anotherType.nodePriority;
        }
    }

    public RepositoryStatus(@Nonnull Type type) {
        this(type, "");
    }

    public RepositoryStatus(@Nonnull Type type, @Nonnull String message) {
        this.type = type;
        this.errorMessage = message;
    }

    /**
     * Uses the exception's localized message, falling back to its toString when that message is
     * null or empty.
     */
    public RepositoryStatus(@Nonnull Type type, Throwable ex) {
        this(type, StringUtils.isEmpty(ex.getLocalizedMessage()) ? ex.toString() : ex.getLocalizedMessage());
    }

    @Nonnull
    public Type getType() {
        return type;
    }

    @Nonnull
    public String getErrorMessage() {
        return errorMessage;
    }

    public String buildStatusTitle(DateTimeFormatter formatter, RevisionIndexer revisionIndexer, I18nHelper i18nHelper) {
        switch (getType()) {
            case ERROR:
            case WARNING:
                return getErrorMessage();

            case SCANNING:
            case FETCHING:
            case INDEXING:
            case LUCENE_INDEXING:
                // Progress is rounded to a whole number, so 42.6 is shown as 43.
                long pcnt = Math.round(revisionIndexer.getProgress().doubleValue());
                return i18nHelper.getText("git.inprogress.title",
                                          formatter.format(revisionIndexer.getStartDate()),
                                          Long.toString(pcnt));

            case NOT_FOUND:
            case DISABLED:
            case UPDATED:
            case NOT_INDEXED:
            case QUEUED:
            case DEACTIVATED:
                return "";
        }

        // Required for compilation; every constant is already handled above.
        return "";
    }

    /**
     * Matches the same four states that get a progress title in buildStatusTitle.
     */
    public boolean isIndexingInProgress() {
        return getType() == Type.INDEXING || getType() == Type.LUCENE_INDEXING || getType() == Type.FETCHING || getType() == Type.SCANNING;
    }

    @Override
    public String toString() {
        return "{" +
                "type=" + type +
                ", errorMessage=" + errorMessage +
                '}';
    }
}
