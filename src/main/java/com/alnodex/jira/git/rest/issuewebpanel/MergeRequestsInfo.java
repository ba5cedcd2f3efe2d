/*
 * Builds the merge request part of the issue web panel: the constructor sorts the given requests,
 * groups them by each request's grouping key and then by repository id, and stores the warning
 * flag and hidden-items map as passed. Each request becomes a MergeRequestInfo inside a
 * RepositoryInfo and carries its position in the sorted list, so the sort order survives the
 * regrouping.
 */
package com.alnodex.jira.git.rest.issuewebpanel;

import com.alnodex.jira.git.rest.publicmodels.MergeRequestInfo;
import com.alnodex.jira.git.services.integration.IntegrationType.MergeRequestGroupingKey;
import com.alnodex.jira.git.services.integration.model.MergeRequest;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonProperty;

import static java.util.Comparator.comparing;
import static java.util.Comparator.comparingInt;
import static org.apache.commons.lang3.StringUtils.isBlank;

@XmlRootElement
@XmlAccessorType(value = XmlAccessType.FIELD)
public class MergeRequestsInfo {
    /**
     * Ranks opened as 0, merged as 5, closed as 10 and any other state as -1, so unknown states
     * come first; ties go newest update first. Example: opened at 1, opened at 5 and merged at 9
     * sort as opened-5, opened-1, merged-9.
     */
    private static final Comparator<MergeRequest> MERGE_REQUEST_COMPARATOR = comparingInt((MergeRequest mr) -> {
        if (mr.isOpened()) {
            return 0;
        }

        if (mr.isMerged()) {
            return 5;
        }

        if (mr.isClosed()) {
            return 10;
        }

        return -1;
    }).thenComparing(comparing(MergeRequest::getLastUpdateTime).reversed());

    private Map<MergeRequestGroupingKey, Collection<RepositoryInfo>> mergeRequests;
    private boolean isMergeRequestsWarningGIT3886;
    private Map<MergeRequestGroupingKey, Boolean> hasHiddenItems;

    @VisibleForTesting
    public MergeRequestsInfo() {
    }

    /**
     * Sorts mergeRequestsList in place, so the list must be mutable and the caller sees it
     * reordered.
     */
    public MergeRequestsInfo(List<MergeRequest> mergeRequestsList, boolean isMergeRequestsWarningGIT3886, Map<MergeRequestGroupingKey, Boolean> hasHiddenItems) {
        mergeRequests = groupByLocalizationHeader(mergeRequestsList);
        this.isMergeRequestsWarningGIT3886 = isMergeRequestsWarningGIT3886;
        this.hasHiddenItems = hasHiddenItems;
    }

    public Map<MergeRequestGroupingKey, Collection<RepositoryInfo>> getMergeRequests() {
        return mergeRequests;
    }

    public void setMergeRequests(Map<MergeRequestGroupingKey, Collection<RepositoryInfo>> mergeRequests) {
        this.mergeRequests = mergeRequests;
    }

    public boolean isMergeRequestsWarningGIT3886() {
        return isMergeRequestsWarningGIT3886;
    }

    /**
     * Maps the JSON name with the is prefix onto this setter, which the setter name alone would
     * not give.
     */
    @JsonProperty("isMergeRequestsWarningGIT3886")
    public void setMergeRequestsWarningGIT3886(boolean mergeRequestsWarningGIT3886) {
        isMergeRequestsWarningGIT3886 = mergeRequestsWarningGIT3886;
    }

    public Map<MergeRequestGroupingKey, Boolean> getHasHiddenItems() {
        return hasHiddenItems;
    }

    private Map<MergeRequestGroupingKey, Collection<RepositoryInfo>> groupByLocalizationHeader(List<MergeRequest> mergeRequestsList) {
        Map<MergeRequestGroupingKey, Collection<RepositoryInfo>> result = new EnumMap<>(MergeRequestGroupingKey.class);
        Map<MergeRequestGroupingKey, Map<Integer, RepositoryInfo>> mergeRequestsMap = new EnumMap<>(MergeRequestGroupingKey.class);

        mergeRequestsList.sort(MERGE_REQUEST_COMPARATOR);

        for (int idx = 0; idx < mergeRequestsList.size(); idx++) {
            final MergeRequest mergeRequest = mergeRequestsList.get(idx);

            // The same repo id under two grouping keys yields two separate RepositoryInfo objects.
            Map<Integer, RepositoryInfo> repositoriesMap = mergeRequestsMap.computeIfAbsent(mergeRequest.getIssueWebPanelGroupingKey(), k -> new HashMap<>());

            // Only the merge request list is filled; the viewer and API flags and the branches
            // stay null.
            final RepositoryInfo repository = repositoriesMap.computeIfAbsent(mergeRequest.getRepoId(),
                    repoId -> new RepositoryInfo(mergeRequest.getRepoId(), mergeRequest.getRepoName(), null, null, null, new ArrayList<>()));

            // idx counts over the whole sorted list, not per repository, so one repository's
            // indices can skip, e.g. 0 and 2. Blank descriptions become null.
            repository.getMergeRequests().add(new MergeRequestInfo(
                    mergeRequest.getId(),
                    idx,
                    mergeRequest.getTitle(),
					isBlank(mergeRequest.getDescription()) ? null : mergeRequest.getDescription(),
                    mergeRequest.getBaseBranch(),
                    mergeRequest.getCompareBranch(),
                    mergeRequest.getState(),
                    mergeRequest.getUrl()));
        }

        // Keys without requests get no entry, so an empty list gives an empty map; repositories
        // within a key follow HashMap order, while each one's requests keep the sorted order.
        mergeRequestsMap.forEach((mergeRequestGroupingKey, idRepositoryInfoMap) -> result.put(mergeRequestGroupingKey, idRepositoryInfoMap.values()));
        return result;
    }
}
