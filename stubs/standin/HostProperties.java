/* Stand-in for the host (property sets of the host and of its users, user preferences): kept in an embedded H2 database. */
package standin;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.preferences.ExtendedPreferences;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.opensymphony.module.propertyset.InvalidPropertyTypeException;
import com.opensymphony.module.propertyset.PropertyImplementationException;
import com.opensymphony.module.propertyset.PropertySet;
import org.h2.jdbcx.JdbcConnectionPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Property sets, one per entity name and id ({@code 1} for the default set of a name, the user's id
 * for a user's set), in table {@code HOST_PROPERTY} of the H2 database given; each set is read
 * once and then served from memory, writes go through to the table. A value keeps its type
 * (boolean, int, long, double, string, text, date, or a serialized object); reading it as another
 * type throws {@link InvalidPropertyTypeException}, except that numbers read as int or long and
 * strings as string or text.
 */
public class HostProperties implements JiraPropertySetFactory, UserPropertyManager, UserPreferencesManager, AutoCloseable {

    private final JdbcConnectionPool pool;
    private final Map<String, StoredSet> sets = new ConcurrentHashMap<>();

    /** @param database the database file, without the {@code .mv.db} suffix */
    public HostProperties(File database) {
        pool = JdbcConnectionPool.create("jdbc:h2:file:" + database.getAbsolutePath(), "sa", "");
        update("CREATE TABLE IF NOT EXISTS HOST_PROPERTY (ENTITY_NAME VARCHAR(255) NOT NULL, ENTITY_ID BIGINT NOT NULL,"
                + " PROPERTY_KEY VARCHAR(255) NOT NULL, PROPERTY_TYPE VARCHAR(16) NOT NULL, PROPERTY_VALUE CLOB,"
                + " PRIMARY KEY (ENTITY_NAME, ENTITY_ID, PROPERTY_KEY))");
    }

    @Override
    public PropertySet buildCachingDefaultPropertySet(String entityName) {
        return buildCachingPropertySet(entityName, 1L);
    }

    @Override
    public PropertySet buildCachingPropertySet(String entityName, Long entityId) {
        return sets.computeIfAbsent(entityName + "#" + entityId, k -> new StoredSet(entityName, entityId));
    }

    @Override
    public PropertySet getPropertySet(ApplicationUser user) {
        return buildCachingPropertySet("ApplicationUser", Objects.requireNonNull(user, "user").getId());
    }

    /** The user's preferences: the user's property set, read by key. */
    @Override
    public ExtendedPreferences getExtendedPreferences(ApplicationUser user) {
        PropertySet set = getPropertySet(user);
        return new ExtendedPreferences() {
            @Override
            public boolean containsValue(String key) {
                return set.exists(key);
            }

            @Override
            public boolean getBoolean(String key) {
                return set.getBoolean(key);
            }

            @Override
            public String getText(String key) {
                return set.getString(key);
            }
        };
    }

    @Override
    public void close() {
        pool.dispose();
    }

    private void update(String sql, Object... parameters) {
        try (Connection c = pool.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                ps.setObject(i + 1, parameters[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new PropertyImplementationException("Property store failed: " + sql, e);
        }
    }

    private final class StoredSet implements PropertySet {
        private final String entityName;
        private final Long entityId;
        private final Map<String, Object[]> values = new ConcurrentHashMap<>(); // {type, value}

        StoredSet(String entityName, Long entityId) {
            this.entityName = entityName;
            this.entityId = entityId;
            try (Connection c = pool.getConnection(); PreparedStatement ps = c.prepareStatement(
                    "SELECT PROPERTY_KEY, PROPERTY_TYPE, PROPERTY_VALUE FROM HOST_PROPERTY WHERE ENTITY_NAME = ? AND ENTITY_ID = ?")) {
                ps.setString(1, entityName);
                ps.setLong(2, entityId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        values.put(rs.getString(1), new Object[] {rs.getString(2), decode(rs.getString(2), rs.getString(3))});
                    }
                }
            } catch (SQLException e) {
                throw new PropertyImplementationException("Cannot read the properties of " + entityName, e);
            }
        }

        private synchronized void set(String key, String type, Object value) {
            if (value == null) {
                remove(key);
                return;
            }
            update("MERGE INTO HOST_PROPERTY (ENTITY_NAME, ENTITY_ID, PROPERTY_KEY, PROPERTY_TYPE, PROPERTY_VALUE)"
                    + " KEY (ENTITY_NAME, ENTITY_ID, PROPERTY_KEY) VALUES (?, ?, ?, ?, ?)", entityName, entityId, key, type, encode(type, value));
            values.put(key, new Object[] {type, value});
        }

        private <T> T get(String key, Class<T> type, T missing) {
            Object[] value = values.get(key);
            if (value == null) {
                return missing;
            }
            if (!type.isInstance(value[1])) {
                throw new InvalidPropertyTypeException(key + " is of type " + value[0] + ", not " + type.getSimpleName());
            }
            return type.cast(value[1]);
        }

        @Override
        public boolean exists(String key) {
            return values.containsKey(key);
        }

        @Override
        public synchronized void remove(String key) {
            update("DELETE FROM HOST_PROPERTY WHERE ENTITY_NAME = ? AND ENTITY_ID = ? AND PROPERTY_KEY = ?", entityName, entityId, key);
            values.remove(key);
        }

        @Override
        public Object getAsActualType(String key) {
            return getObject(key);
        }

        @Override
        public void setAsActualType(String key, Object value) {
            String type = value instanceof Boolean ? "boolean" : value instanceof Integer ? "int" : value instanceof Long ? "long"
                    : value instanceof Double ? "double" : value instanceof String ? "string" : value instanceof Date ? "date" : "object";
            set(key, type, value);
        }

        @Override
        public boolean getBoolean(String key) {
            return get(key, Boolean.class, Boolean.FALSE);
        }

        @Override
        public void setBoolean(String key, boolean value) {
            set(key, "boolean", value);
        }

        @Override
        public int getInt(String key) {
            // Any number passes the type check here, so an int, long or double property reads as
            // an int; OpenSymphony property sets throw InvalidPropertyTypeException when a key
            // stored as another type is read with getInt. A long of 5000000000 comes back here as
            // its intValue, 705032704, with no error.
            return get(key, Number.class, 0).intValue();
        }

        @Override
        public void setInt(String key, int value) {
            set(key, "int", value);
        }

        @Override
        public long getLong(String key) {
            // As in getInt, a number of any stored type reads as a long here; a double of 2.9
            // gives 2. A property set from OpenSymphony throws InvalidPropertyTypeException for a
            // key that is not stored as a long.
            return get(key, Number.class, 0L).longValue();
        }

        @Override
        public String getString(String key) {
            return get(key, String.class, null);
        }

        @Override
        public void setString(String key, String value) {
            set(key, "string", value);
        }

        @Override
        public String getText(String key) {
            return get(key, String.class, null);
        }

        @Override
        public void setText(String key, String value) {
            set(key, "text", value);
        }

        @Override
        public Object getObject(String key) {
            Object[] value = values.get(key);
            return value == null ? null : value[1];
        }
    }

    private static String encode(String type, Object value) {
        if (type.equals("date")) {
            return Long.toString(((Date) value).getTime());
        }
        if (!type.equals("object")) {
            return value.toString();
        }
        if (!(value instanceof Serializable)) {
            throw new PropertyImplementationException("Cannot store a " + value.getClass().getName());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new PropertyImplementationException("Cannot store a " + value.getClass().getName(), e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static Object decode(String type, String text) {
        switch (type) {
            case "boolean":
                return Boolean.valueOf(text);
            case "int":
                return Integer.valueOf(text);
            case "long":
                return Long.valueOf(text);
            case "double":
                return Double.valueOf(text);
            case "date":
                return new Date(Long.parseLong(text));
            case "object":
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
                    return in.readObject();
                } catch (IOException | ClassNotFoundException e) {
                    throw new PropertyImplementationException("Cannot read a stored object", e);
                }
            default:
                return text;
        }
    }
}
