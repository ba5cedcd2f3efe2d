/* Stand-in for the host API (ActiveObjects column value for create): only what the plug-in calls. */
package net.java.ao;

/**
 * One column value given to {@code create}: the column name as the code writes it and its value.
 */
public class DBParam {

    private final String field;
    private final Object value;

    public DBParam(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }
}
