/*
 * Accumulates SQL condition fragments and their positional parameters, then applies them to an
 * ActiveObjects Query joined with AND. The parameters must follow the order of the ? placeholders
 * across all added conditions.
 */
package com.alnodex.jira.git.ao.dao.utils;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;

public class WhereBuilder {

    protected List<String> whereConditions = new ArrayList<>();
    protected List<Object> whereConditionParams = new ArrayList<>();

    public void and(String condition) {
        whereConditions.add(condition);
    }

    /**
     * This overload lets a grouped condition, such as an OrConditionBuilder result, bring all its
     * parameters in order.
     */
    public void and(String condition, List<Object> params) {
        whereConditions.add(condition);
        whereConditionParams.addAll(params);
    }

    public void and(String condition, Object param) {
        whereConditions.add(condition);
        whereConditionParams.add(param);
    }

    public void applyAndTo(Query query) {
        // With no conditions, the query gets no where clause rather than an empty one.
        if (whereConditions.isEmpty())
            return;

        query.where(StringUtils.join(whereConditions, " AND "), whereConditionParams.toArray());
    }
}
