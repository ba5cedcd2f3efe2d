/* Stand-in for the host API (ActiveObjects query): only what the plug-in calls. */
package net.java.ao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The parts of a SELECT as the code gives them: column list, WHERE text with its parameters, ORDER
 * BY text, limit, offset, DISTINCT, joined entities with their ON text, and table aliases.
 */
public class Query {

    private final String fields;
    private String whereClause;
    private Object[] whereParams = new Object[0];
    private String orderClause;
    private int limit = -1;
    private int offset = -1;
    private boolean distinct;
    private final List<Map.Entry<Class<? extends RawEntity<?>>, String>> joins = new ArrayList<>();
    private final Map<Class<? extends RawEntity<?>>, String> aliases = new HashMap<>();

    private Query(String fields) {
        this.fields = fields;
    }

    /** Selects all columns of the entity. */
    public static Query select() {
        return new Query(null);
    }

    /** Selects the given comma-separated columns. */
    public static Query select(String fields) {
        return new Query(fields);
    }

    public Query where(String clause, Object... params) {
        this.whereClause = clause;
        this.whereParams = params == null ? new Object[0] : params;
        return this;
    }

    public Query order(String clause) {
        this.orderClause = clause;
        return this;
    }

    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Query offset(int offset) {
        this.offset = offset;
        return this;
    }

    public Query distinct() {
        this.distinct = true;
        return this;
    }

    /** Inner join of another entity's table on the given condition. */
    public Query join(Class<? extends RawEntity<?>> type, String on) {
        joins.add(Map.entry(type, on));
        return this;
    }

    public Query alias(Class<? extends RawEntity<?>> type, String alias) {
        aliases.put(type, alias);
        return this;
    }

    /** Returns the alias given to the entity's table, or null. */
    public String getAlias(Class<? extends RawEntity<?>> type) {
        return aliases.get(type);
    }

    public String getFields() {
        return fields;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams;
    }

    public String getOrderClause() {
        return orderClause;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public List<Map.Entry<Class<? extends RawEntity<?>>, String>> getJoins() {
        return joins;
    }
}
