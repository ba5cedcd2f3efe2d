/* Stand-in for the host API (ActiveObjects entity base): only what the plug-in calls or implements. */
package net.java.ao;

/**
 * An entity whose primary key is of type {@code T}; the plug-in's entities extend it as interfaces.
 */
public interface RawEntity<T> {

    void init();

    /** Writes the changed values to the database. */
    void save();

    EntityManager getEntityManager();

    <X extends RawEntity<T>> Class<X> getEntityType();
}
