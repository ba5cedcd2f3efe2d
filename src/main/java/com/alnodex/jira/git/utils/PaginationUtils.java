/*
 * Turns optional offset and limit values into pagination settings, applies them to in-memory
 * collections and wraps results in a paginated REST response. checkPaginationRequired decides
 * whether paging applies and fills in defaults. Its result, possibly null, is what
 * paginateCollectionIfNeeded expects.
 */
package com.alnodex.jira.git.utils;

import com.alnodex.jira.git.rest.PaginatedResponse;

import java.util.Collection;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

public class PaginationUtils {

    public static final String COMMITS_FIELD_NAME = "commits";
    public static final String INTEGRATION_FIELD_NAME = "integrations";
    public static final String REPOSITORY_FIELD_NAME = "repositories";
    public static final String BRANCH_FIELD_NAME = "branches";

    private PaginationUtils() {
    }

    public static class PaginationParameters {
        Integer offset;
        Integer limit;

        public PaginationParameters(Integer offset, Integer limit) {
            this.offset = offset;
            this.limit = limit;
        }

        public Integer getOffset() {
            return offset;
        }

        public Integer getLimit() {
            return limit;
        }

        @Override
        public String toString() {
            return "PaginationParameters{" +
                    "offset=" + offset +
                    ", limit=" + limit +
                    '}';
        }
    }

    private static boolean isPaginationNeeded(Integer offset, Integer limit) {
        // Paging applies as soon as either value is supplied.
        return offset != null || limit != null;
    }

    public static Integer adjustOffset(Integer offset) {
        return offset != null ? offset : 0;
    }

    public static Integer adjustLimit(Integer limit) {
        // A missing limit defaults to 20 items per page.
        return limit != null ? limit : 20;
    }

    public static <T> Collection<T> paginateCollectionIfNeeded(Collection<T> collection, PaginationParameters paginationParameters) {
        // Without both values, the same collection is returned unchanged.
        if ((paginationParameters == null) || (paginationParameters.getOffset() == null) || (paginationParameters.getLimit() == null)) {
            return collection;
        }

        // Keeps input order; e.g. offset 20 and limit 10 over 45 items returns positions 20 to 29,
        // and an offset past the end yields an empty list.
        return collection
                .stream()
                .skip(paginationParameters.getOffset())
                .limit(paginationParameters.getLimit())
                .collect(Collectors.toList());
    }

    public static <T> Response createPaginationResponse(Integer total, Integer offset, Integer limit,
                                                        String itemsFieldName, Collection<T> items) {
        PaginatedResponse<T> paginatedResponse = createPaginationResponseObject(total, offset, limit, itemsFieldName, items);
        return  Response.ok(paginatedResponse).build();
    }

    public static <T> PaginatedResponse<T> createPaginationResponseObject(Integer total, Integer offset, Integer limit,
                                                                          String itemsFieldName, Collection<T> items) {
        // Items are stored under the given field name, such as one of the constants above.
        return new PaginatedResponse<T>(true, total, offset, limit, itemsFieldName, items, null);
    }

    public static PaginationParameters checkPaginationRequired(Integer offset, Integer limit,
                                                               ValidationUtil validationUtil) {
        if (isPaginationNeeded(offset, limit)) {
            // Only a missing value gets a default; e.g. limit 5 alone becomes offset 0 and limit
            // 5, and the pair is validated before use.
            offset = adjustOffset(offset);
            limit = adjustLimit(limit);

            validationUtil.validatePaginationParameters(offset, limit);
            return new PaginationUtils.PaginationParameters(offset, limit);
        } else {
            // Null tells paginateCollectionIfNeeded to return the collection unpaged.
            return null;
        }
    }

}
