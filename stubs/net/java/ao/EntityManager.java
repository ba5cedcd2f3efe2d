/* Stand-in for the host API (ActiveObjects entity manager): only what the plug-in calls. */
package net.java.ao;

public interface EntityManager {

    <T extends RawEntity<K>, K> T get(Class<T> type, K key);
}
