/* Stand-in for the host API (stored typed properties): only what the plug-in calls. */
package com.opensymphony.module.propertyset;

/** Typed values stored under string keys. Reading a missing key gives null, false or 0. */
public interface PropertySet {
    boolean exists(String key);

    void remove(String key);

    /** The value as stored, in its own type. */
    Object getAsActualType(String key);

    /** Stores the value under the type it has. */
    void setAsActualType(String key, Object value);

    boolean getBoolean(String key);

    void setBoolean(String key, boolean value);

    int getInt(String key);

    void setInt(String key, int value);

    long getLong(String key);

    String getString(String key);

    void setString(String key, String value);

    String getText(String key);

    void setText(String key, String value);

    Object getObject(String key);
}
