/*
 * Collects conditions and their parameters in the inherited lists and joins them with OR in
 * parentheses; for example, "A = ?" and "B = ?" become "( A = ? OR B = ? ) ".
 */
package com.alnodex.jira.git.ao.dao.utils;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class OrConditionBuilder extends WhereBuilder {

    public void or(String condition, Object param) {
        whereConditions.add(condition);
        whereConditionParams.add(param);
    }

    public String build() {
        return "( " + StringUtils.join(whereConditions, " OR ") + " ) ";
    }

    public List<Object> getWhereConditionParams() {
        return whereConditionParams;
    }
}
