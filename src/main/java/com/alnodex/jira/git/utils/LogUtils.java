/*
 * Formats values for log output: it neutralizes line breaks in user text, summarizes repository id
 * lists, labels repositories or integrations, and picks a readable exception message.
 */
package com.alnodex.jira.git.utils;

import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Util class with some methods for convenient work with logging
 */
public class LogUtils {

    public static String sanitizeUserData(String data) {
        // Each newline, carriage return or tab becomes '_', so user text cannot start a new log
        // line; e.g. "a\nb" logs as "a_b".
        return data == null ? null : data.replaceAll("[\n\r\t]", "_");
    }

    public static void logDebugRepoList(Logger log, String message, Collection<Integer> repoIdsList) {
        if (log.isDebugEnabled()) {
            // Ids are listed only for ten or fewer repositories; a larger list logs just the
            // count.
            if (repoIdsList.size() > 10) {
                log.debug("{} Number of repositories = {}.", message, repoIdsList.size());
            } else {
                log.debug("{} Number of repositories = {}. [{}]",
                        message,
                        repoIdsList.size(),
                        repoIdsList.stream().map(Objects::toString).collect(Collectors.joining(", ")));
            }
        }
    }

    public static String getStdRepoLogString(String header, @Nonnull GitManager gitManager) {
        // Aggregated managers are called integrations; e.g. "Deleting" gives "Deleting the
        // repository 'name' (repoId=5)".
        return header + (gitManager instanceof AggregatedGitManager ? " the integration " : " the repository ") + getStdRepoLogString(gitManager);
    }

    public static String getStdRepoLogString(@Nonnull GitManager gitManager) {
        return "'" + gitManager.getFullDisplayName() + "' (repoId=" + gitManager.getId() + ")";
    }

    public static String getLocalizedMessage(Throwable ex) {
        // toString is used when the localized message is null or empty, so the class name still
        // appears.
        return StringUtils.isEmpty(ex.getLocalizedMessage()) ? ex.toString() : ex.getLocalizedMessage();
    }

}
