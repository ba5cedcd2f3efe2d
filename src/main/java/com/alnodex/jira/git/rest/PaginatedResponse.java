/*
 * Generic paging wrapper that reports success, total, offset, limit, hasMore, optional user
 * settings and a page of items. The items are written under a field name chosen by the caller
 * instead of "items", through the @JsonAnyGetter map. When reading JSON, the field name is
 * injected with @JacksonInject and the items come in through the @JsonAnySetter. count is never
 * supplied; it is always derived from the size of the current items. NON_NULL inclusion drops null
 * fields such as a missing userSettings.
 */
package com.alnodex.jira.git.rest;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JacksonInject;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PaginatedResponse<T> {
    private final Boolean success;
    private final Integer total;
    /**
     * Not final, because itemsSetter recomputes it when Jackson supplies the items after
     * construction.
     */
    private Integer count;
    private final Integer offset;
    private final Integer limit;

    /**
     * Kept out of the output as a property of its own; it serves only as the key of the map
     * returned by any().
     */
    @JsonIgnore
    private final String itemsFieldName;
    @JsonIgnore
    private Collection<T> items;

    private final Boolean hasMore;

    private UserSettings userSettings;

    /**
     * Convenience form that leaves userSettings null, so NON_NULL omits it from the output.
     */
    public PaginatedResponse(Boolean success, Integer total, Integer offset, Integer limit, String itemsFieldName,
            Collection<T> items, Boolean hasMore) {
        this(success, total, offset, limit, itemsFieldName, items, hasMore, null);
    }

    @JsonCreator
    public PaginatedResponse(@JsonProperty("success") Boolean success, @JsonProperty("total") Integer total,
            @JsonProperty("offset") Integer offset, @JsonProperty("limit") Integer limit,
            @JacksonInject String itemsFieldName, @JsonProperty("items") Collection<T> items,
            @JsonProperty("hasMore") Boolean hasMore,
            @JsonProperty("userSettings") UserSettings userSettings) {
        this.success = success;
        this.total = total;
        // Derived from the page itself, e.g. 25 items give count 25; null items leave count null,
        // so it is omitted.
        this.count = items != null ? items.size() : null;
        this.offset = offset;
        this.limit = limit;
        this.itemsFieldName = itemsFieldName;
        this.items = items;
        this.hasMore = hasMore;
        this.userSettings = userSettings;
    }

    public Boolean getSuccess() {
        return this.success;
    }

    public Integer getTotal() {
        return this.total;
    }

    public Integer getCount() {
        return this.count;
    }

    public Integer getOffset() {
        return this.offset;
    }

    public Integer getLimit() {
        return this.limit;
    }

    @JsonIgnore
    public Collection<T> getItems() {
        return this.items;
    }

    public UserSettings getUserSettings() {
        return this.userSettings;
    }

    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    /**
     * Gives exactly one extra JSON property, e.g. with itemsFieldName "repositories" the output
     * contains "repositories": [...] alongside the paging fields.
     */
    @JsonAnyGetter
    public Map<String, Object> any() {
        return Collections.singletonMap(this.itemsFieldName, this.items);
    }

    /**
     * Jackson hands every JSON property without its own mapping to this method. Only a key equal
     * to itemsFieldName, ignoring case, is accepted; any other key aborts deserialization with a
     * RuntimeException.
     */
    @JsonAnySetter
    public void itemsSetter(String key, Collection<T> items) {
        if (key == null || !key.equalsIgnoreCase(this.itemsFieldName)) {
            throw new RuntimeException("Bad mapping of JSON into the Paginated list.");
        }
        // count is refreshed together with items so that the two always agree.
        this.count = items != null ? items.size() : null;
        this.items = items;
    }

    public Boolean getHasMore() {
        return hasMore;
    }
}
