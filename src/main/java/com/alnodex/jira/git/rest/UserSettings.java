/*
 * Immutable JSON body carrying a list view's order, sort and limit choices; Jackson builds it
 * through the annotated constructor, skips unknown properties on input and leaves out null fields
 * on output.
 */
package com.alnodex.jira.git.rest;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class UserSettings
{

    private final String  order;
    private final String  sort;
    /**
     * Boxed so an absent limit stays null instead of defaulting to 0; any of the three fields may
     * be null.
     */
    private final Integer limit;


    @JsonCreator
    public UserSettings(@JsonProperty("order") String order, @JsonProperty("sort") String sort,
        @JsonProperty("limit") Integer limit)
    {
        this.order = order;
        this.sort = sort;
        this.limit = limit;
    }


    public String getOrder()
    {
        return order;
    }


    public String getSort()
    {
        return sort;
    }


    public Integer getLimit()
    {
        return limit;
    }
}
