/* Stand-in for the host API (ActiveObjects row callback): only what the plug-in implements. */
package net.java.ao;

public interface EntityStreamCallback<T, K> {

    void onRowRead(T entity);
}
