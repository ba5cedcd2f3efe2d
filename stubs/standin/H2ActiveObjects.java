/* Stand-in for the host's ActiveObjects service: a working implementation on the embedded H2 database (JDBC). */
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsModuleMetaData;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.EntityManager;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Implementation;
import net.java.ao.OneToMany;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.Ignore;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * ActiveObjects on H2: one table per entity interface ({@code @Table} name or the interface name,
 * in UPPER_SNAKE), one column per accessor (camelCase to UPPER_SNAKE, entity references as
 * {@code <NAME>_ID}), an auto-increment {@code ID} for {@link Entity}. Entities are dynamic proxies
 * over a row. The code's WHERE, ORDER BY and ON text is passed through unchanged, its values bound
 * as statement parameters.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class H2ActiveObjects implements ActiveObjects, EntityManager, AutoCloseable {

    private static final String VERSION_TABLE = "AO_MODEL_VERSION";

    private final JdbcConnectionPool pool;
    private final Map<Class<?>, Meta> metas = new ConcurrentHashMap<>();
    private final CountDownLatch initialized = new CountDownLatch(1);

    /**
     * @param database a JDBC URL ({@code jdbc:h2:...}) or the path of the database file
     */
    public H2ActiveObjects(String database) {
        String url = database.startsWith("jdbc:") ? database
                : "jdbc:h2:file:" + Paths.get(database.replaceFirst("\\.mv\\.db$", "")).toAbsolutePath();
        if (url.startsWith("jdbc:h2:mem:") && !url.toUpperCase().contains("DB_CLOSE_DELAY")) {
            url += ";DB_CLOSE_DELAY=-1";
        }
        pool = JdbcConnectionPool.create(url, "sa", "");
        pool.setMaxConnections(64);
    }

    /**
     * Runs the upgrade tasks not applied yet, then creates or extends the tables of all entities;
     * from then on the module reports itself initialized.
     */
    public void initialize(Collection<? extends Class<?>> entities,
                           Collection<? extends ActiveObjectsUpgradeTask> upgradeTasks) {
        upgrade(upgradeTasks);
        Set<Class<?>> done = new HashSet<>();
        entities.forEach(type -> migrate(type, done));
        initialized.countDown();
    }

    /**
     * Runs, in model-version order, each task newer than the model version kept in the database,
     * recording its version after it ran.
     *
     * @return the model version now in the database
     */
    public synchronized ModelVersion upgrade(Collection<? extends ActiveObjectsUpgradeTask> upgradeTasks) {
        update("CREATE TABLE IF NOT EXISTS " + q(VERSION_TABLE) + " (" + q("VERSION") + " VARCHAR(32) NOT NULL)");
        String stored = withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT " + q("VERSION") + " FROM " + q(VERSION_TABLE));
                 ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : "0";
            }
        });
        ModelVersion current = ModelVersion.valueOf(stored);
        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>(upgradeTasks);
        tasks.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion));
        for (ActiveObjectsUpgradeTask task : tasks) {
            ModelVersion version = task.getModelVersion();
            if (version.compareTo(current) <= 0) {
                continue;
            }
            task.upgrade(current, this);
            current = version;
            update("DELETE FROM " + q(VERSION_TABLE));
            update("INSERT INTO " + q(VERSION_TABLE) + " VALUES (?)", current.toString());
        }
        return current;
    }

    @Override
    public void close() {
        pool.dispose();
    }

    // ---- ActiveObjects ----

    @Override
    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities) {
        Set<Class<?>> done = new HashSet<>();
        for (Class<?> type : entities) {
            migrate(type, done);
        }
    }

    private synchronized void migrate(Class<?> type, Set<Class<?>> done) {
        if (!done.add(type)) {
            return;
        }
        Meta m = meta(type);
        String table = q(m.table);
        update("CREATE TABLE IF NOT EXISTS " + table + " (" + m.cols.values().stream()
                .map(c -> q(c.name) + " " + m.definition(c, true)).collect(Collectors.joining(", ")) + ")");
        for (Col c : m.cols.values()) {
            if (!c.name.equals(m.pk)) {
                update("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + q(c.name) + " " + m.definition(c, false));
            }
        }
        for (Map.Entry<String, List<Col>> index : m.indexes.entrySet()) {
            if (index.getValue().stream().noneMatch(Col::isLargeText)) {
                update("CREATE INDEX IF NOT EXISTS " + q("IX_" + m.table + "_" + index.getKey()) + " ON " + table + " ("
                        + index.getValue().stream().map(c -> q(c.name)).collect(Collectors.joining(", ")) + ")");
            }
        }
        for (Col c : m.cols.values()) {
            if (c.ref != null) {
                migrate(c.ref, done);
            }
        }
        for (Map.Entry<Class<?>, String> many : m.many.values()) {
            migrate(many.getKey(), done);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (DBParam param : params) {
            values.put(param.getField(), param.getValue());
        }
        return create(type, values);
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
        Meta m = meta(type);
        List<String> names = new ArrayList<>(params.keySet());
        String sql = "INSERT INTO " + q(m.table) + (names.isEmpty() ? " DEFAULT VALUES"
                : " (" + names.stream().map(n -> q(n.toUpperCase())).collect(Collectors.joining(", ")) + ") VALUES ("
                + names.stream().map(n -> "?").collect(Collectors.joining(", ")) + ")");
        Object key = withConnection(c -> {
            try (PreparedStatement ps = m.autoId ? c.prepareStatement(sql, new String[] {"ID"}) : c.prepareStatement(sql)) {
                bind(ps, new ArrayList<>(params.values()));
                ps.executeUpdate();
                if (!m.autoId) {
                    return names.stream().filter(n -> n.equalsIgnoreCase(m.pk)).map(params::get).findFirst().orElse(null);
                }
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    rs.next();
                    return rs.getInt(1);
                }
            }
        });
        return get(type, (K) key);
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        if (key == null) {
            return null;
        }
        Meta m = meta(type);
        List<T> found = new ArrayList<>();
        select(m, "SELECT * FROM " + q(m.table) + " WHERE " + q(m.pk) + " = ?", List.<Object>of(key), e -> found.add((T) e));
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return find(type, Query.select());
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        List<T> found = new ArrayList<>();
        stream(type, query, found::add);
        return found.toArray((T[]) Array.newInstance(type, found.size()));
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> callback) {
        stream(type, Query.select(), callback);
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback) {
        Meta m = meta(type);
        List<Object> params = new ArrayList<>();
        select(m, selectSql(m, query, params), params, e -> callback.onRowRead((T) e));
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type) {
        return count(type, Query.select());
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        List<Object> params = new ArrayList<>();
        String sql = "SELECT COUNT(*) FROM (" + selectSql(meta(type), query, params) + ") C";
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    return rs.getInt(1);
                }
            }
        });
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        for (RawEntity<?> entity : entities) {
            Row row = row(entity);
            update("DELETE FROM " + q(row.meta.table) + " WHERE " + q(row.meta.pk) + " = ?", row.key);
        }
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        return update("DELETE FROM " + q(meta(type).table) + (criteria == null ? "" : " WHERE " + criteria),
                parameters == null ? new Object[0] : parameters);
    }

    @Override
    public ActiveObjectsModuleMetaData moduleMetaData() {
        return new ActiveObjectsModuleMetaData() {
            @Override
            public boolean isDataSourcePresent() {
                return withConnection(c -> c.isValid(5));
            }

            @Override
            public boolean isInitialized() {
                return initialized.getCount() == 0;
            }

            @Override
            public void awaitInitialization(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
                if (!initialized.await(timeout, unit)) {
                    throw new TimeoutException("ActiveObjects not initialized after " + timeout + " " + unit);
                }
            }
        };
    }

    // ---- SQL ----

    private String selectSql(Meta m, Query query, List<Object> params) {
        String alias = query.getAlias((Class) m.type);
        String self = alias != null ? alias : q(m.table);
        StringBuilder sql = new StringBuilder("SELECT ");
        if (query.isDistinct()) {
            sql.append("DISTINCT ");
        }
        if (query.getFields() == null) {
            sql.append(self).append(".*");
        } else {
            List<String> fields = Arrays.stream(query.getFields().split(",")).map(String::trim)
                    .filter(f -> !f.isEmpty()).collect(Collectors.toList());
            if (fields.stream().noneMatch(f -> f.equalsIgnoreCase(m.pk))) {
                fields.add(0, m.pk);
            }
            sql.append(fields.stream().map(f -> f.matches("\\w+") ? self + "." + q(f.toUpperCase()) : f)
                    .collect(Collectors.joining(", ")));
        }
        sql.append(" FROM ").append(q(m.table));
        if (alias != null) {
            sql.append(' ').append(alias);
        }
        for (Map.Entry<Class<? extends RawEntity<?>>, String> join : query.getJoins()) {
            String joinAlias = query.getAlias(join.getKey());
            sql.append(" JOIN ").append(q(meta(join.getKey()).table));
            if (joinAlias != null) {
                sql.append(' ').append(joinAlias);
            }
            sql.append(" ON ").append(join.getValue());
        }
        if (query.getWhereClause() != null) {
            sql.append(" WHERE ").append(query.getWhereClause());
            params.addAll(Arrays.asList(query.getWhereParams()));
        }
        if (query.getOrderClause() != null) {
            sql.append(" ORDER BY ").append(query.getOrderClause());
        }
        if (query.getOffset() >= 0) {
            sql.append(" OFFSET ? ROWS");
            params.add(query.getOffset());
        }
        if (query.getLimit() >= 0) {
            sql.append(" FETCH FIRST ? ROWS ONLY");
            params.add(query.getLimit());
        }
        return sql.toString();
    }

    private void select(Meta m, String sql, List<Object> params, Consumer<Object> each) {
        withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        Map<String, Object> values = new HashMap<>();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            String name = md.getColumnLabel(i).toUpperCase();
                            Col col = m.cols.get(name);
                            values.put(name, col == null ? rs.getObject(i) : read(rs, i, col));
                        }
                        each.accept(Proxy.newProxyInstance(m.type.getClassLoader(), new Class<?>[] {m.type},
                                new Row(m, values)));
                    }
                }
            }
            return null;
        });
    }

    private int update(String sql, Object... params) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, Arrays.asList(params));
                return ps.executeUpdate();
            }
        });
    }

    private <R> R withConnection(SqlWork<R> work) {
        try (Connection c = pool.getConnection()) {
            return work.run(c);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private interface SqlWork<R> {
        R run(Connection c) throws SQLException;
    }

    /** Binds the values in order; a collection given as one value stands for its elements. */
    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        int i = 1;
        for (Object param : params) {
            for (Object value : param instanceof Collection ? (Collection<?>) param : Arrays.asList(param)) {
                ps.setObject(i++, toJdbc(value));
            }
        }
    }

    private static Object toJdbc(Object value) {
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof RawEntity) {
            return keyOf(value);
        }
        return value;
    }

    private static Object keyOf(Object entity) {
        if (Proxy.isProxyClass(entity.getClass()) && Proxy.getInvocationHandler(entity) instanceof Row) {
            return ((Row) Proxy.getInvocationHandler(entity)).key;
        }
        if (entity instanceof Entity) {
            return ((Entity) entity).getID();
        }
        throw new IllegalArgumentException("Not an entity of this database: " + entity);
    }

    private static Row row(Object entity) {
        if (entity != null && Proxy.isProxyClass(entity.getClass()) && Proxy.getInvocationHandler(entity) instanceof Row) {
            return (Row) Proxy.getInvocationHandler(entity);
        }
        throw new IllegalArgumentException("Not an entity of this database: " + entity);
    }

    private static Object read(ResultSet rs, int i, Col col) throws SQLException {
        Class<?> type = col.ref != null ? Integer.class : col.type;
        if (type == String.class) {
            return rs.getString(i);
        }
        Object value = rs.getObject(i);
        if (value == null) {
            return null;
        }
        if (type.isEnum()) {
            return enumValue(type, value.toString());
        }
        if (Date.class.isAssignableFrom(type)) {
            return new Date(((Date) value).getTime());
        }
        return coerce(value, type);
    }

    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }

    /** Converts a stored number to the accessor's type; null becomes the primitive default. */
    private static Object coerce(Object value, Class<?> type) {
        if (value == null) {
            return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == int.class || type == Integer.class) {
                return n.intValue();
            }
            if (type == long.class || type == Long.class) {
                return n.longValue();
            }
        }
        return value;
    }

    private static String q(String identifier) {
        return '"' + identifier + '"';
    }

    /** camelCase to UPPER_SNAKE: an underscore goes where a lower-case letter or digit meets an upper-case one. */
    static String snake(String name) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (i > 0 && Character.isUpperCase(ch) && Character.isLetterOrDigit(name.charAt(i - 1))
                    && !Character.isUpperCase(name.charAt(i - 1))) {
                b.append('_');
            }
            b.append(Character.toUpperCase(ch));
        }
        return b.toString();
    }

    private static String signature(Method method) {
        return method.getName() + "/" + method.getParameterCount();
    }

    private Meta meta(Class<?> type) {
        return metas.computeIfAbsent(type, Meta::new);
    }

    // ---- mapping of an entity interface ----

    private static final class Col {
        final String name;
        Class<?> type;
        Class<?> ref;
        boolean notNull;
        boolean unique;
        int length = 255;

        Col(String name) {
            this.name = name;
        }

        boolean isLargeText() {
            return type == String.class && length == StringLength.UNLIMITED;
        }
    }

    private static final class Meta {
        final Class<?> type;
        final String table;
        final boolean autoId;
        String pk;
        final Map<String, Col> cols = new LinkedHashMap<>();
        final Map<String, Col> getters = new HashMap<>();
        final Map<String, Col> setters = new HashMap<>();
        /** @OneToMany getters: the related entity and its column pointing here. */
        final Map<String, Map.Entry<Class<?>, String>> many = new HashMap<>();
        final Map<String, List<Col>> indexes = new LinkedHashMap<>();
        final Class<?> impl;
        final Map<String, Method> implMethods = new HashMap<>();

        Meta(Class<?> type) {
            this.type = type;
            Table table = type.getAnnotation(Table.class);
            // The table name gets no plug-in prefix here, unlike ActiveObjects in the host, which
            // names each table AO_ plus a short hash tied to the plug-in, then an underscore and
            // the entity's name.
            this.table = snake(table != null ? table.value() : type.getSimpleName());
            this.autoId = Entity.class.isAssignableFrom(type);
            if (autoId) {
                pk = "ID";
                cols.put("ID", new Col("ID"));
                cols.get("ID").type = Integer.class;
            }
            Method[] methods = type.getMethods();
            Arrays.sort(methods, Comparator.comparing(Method::getName));
            for (Method method : methods) {
                Class<?> owner = method.getDeclaringClass();
                if (owner == RawEntity.class || owner == Entity.class || method.isDefault()
                        || Modifier.isStatic(method.getModifiers()) || method.isAnnotationPresent(Ignore.class)) {
                    continue;
                }
                String name = method.getName();
                Class<?> returns = method.getReturnType();
                boolean getter;
                String property;
                Class<?> javaType;
                if (method.getParameterCount() == 0 && name.startsWith("get") && name.length() > 3 && returns != void.class) {
                    getter = true;
                    property = name.substring(3);
                    javaType = returns;
                } else if (method.getParameterCount() == 0 && name.startsWith("is") && name.length() > 2
                        && (returns == boolean.class || returns == Boolean.class)) {
                    getter = true;
                    property = name.substring(2);
                    javaType = returns;
                } else if (method.getParameterCount() == 1 && name.startsWith("set") && name.length() > 3) {
                    getter = false;
                    property = name.substring(3);
                    javaType = method.getParameterTypes()[0];
                } else {
                    continue;
                }
                if (method.isAnnotationPresent(OneToMany.class)) {
                    Class<?> related = javaType.getComponentType();
                    String back = Arrays.stream(related.getMethods())
                            .filter(r -> r.getParameterCount() == 0 && r.getReturnType() == type && r.getName().startsWith("get"))
                            .map(r -> snake(r.getName().substring(3)) + "_ID").findFirst()
                            .orElseThrow(() -> new IllegalArgumentException(related + " has no reference to " + type));
                    many.put(signature(method), Map.entry(related, back));
                    continue;
                }
                boolean reference = RawEntity.class.isAssignableFrom(javaType);
                Col col = cols.computeIfAbsent(snake(property) + (reference ? "_ID" : ""), Col::new);
                if (getter || col.type == null) {
                    // A reference becomes a bare INTEGER key column with no foreign-key
                    // constraint, unlike ActiveObjects, which adds a foreign key for each entity
                    // reference; so here, deleting a referenced row leaves the key dangling
                    // instead of being refused.
                    col.type = reference ? Integer.class : javaType;
                    col.ref = reference ? javaType : null;
                }
                col.notNull |= method.isAnnotationPresent(NotNull.class);
                col.unique |= method.isAnnotationPresent(Unique.class);
                StringLength length = method.getAnnotation(StringLength.class);
                if (length != null) {
                    col.length = length.value();
                }
                if (method.isAnnotationPresent(PrimaryKey.class)) {
                    pk = col.name;
                }
                if (method.isAnnotationPresent(Indexed.class)) {
                    indexes.put(col.name, List.of(col));
                }
                (getter ? getters : setters).put(signature(method), col);
            }
            Indexes indexed = type.getAnnotation(Indexes.class);
            for (Index index : indexed != null ? indexed.value() : new Index[0]) {
                List<Col> columns = new ArrayList<>();
                for (String methodName : index.methodNames()) {
                    Col col = getters.containsKey(methodName + "/0") ? getters.get(methodName + "/0") : setters.get(methodName + "/1");
                    if (col != null) {
                        columns.add(col);
                    }
                }
                if (columns.size() == index.methodNames().length) {
                    indexes.put(snake(index.name()), columns);
                }
            }
            Implementation implementation = type.getAnnotation(Implementation.class);
            impl = implementation != null ? implementation.value() : null;
            if (impl != null) {
                for (Method method : impl.getMethods()) {
                    if (method.getDeclaringClass() != Object.class) {
                        implMethods.put(signature(method), method);
                    }
                }
            }
        }

        String definition(Col col, boolean creating) {
            Class<?> t = col.type;
            String sql;
            if (t == String.class) {
                sql = col.length == StringLength.UNLIMITED ? "CLOB" : "VARCHAR(" + col.length + ")";
            } else if (t.isEnum()) {
                sql = "VARCHAR(255)";
            } else if (t == Boolean.class || t == boolean.class) {
                sql = "BOOLEAN";
            } else if (t == Integer.class || t == int.class) {
                sql = "INTEGER";
            } else if (t == Long.class || t == long.class) {
                sql = "BIGINT";
            } else if (Date.class.isAssignableFrom(t)) {
                sql = "TIMESTAMP";
            } else {
                throw new IllegalArgumentException("No column type for " + t + " in " + type);
            }
            if (col.name.equals(pk)) {
                return sql + (autoId ? " GENERATED BY DEFAULT AS IDENTITY" : " NOT NULL") + " PRIMARY KEY";
            }
            return sql + (creating && col.notNull ? " NOT NULL" : "") + (col.unique ? " UNIQUE" : "");
        }
    }

    // ---- the entity proxy ----

    private final class Row implements InvocationHandler {
        final Meta meta;
        final Map<String, Object> values;
        final Set<String> dirty = new HashSet<>();
        final Set<String> inImplementation = ConcurrentHashMap.newKeySet();
        Object key;
        Object implementation;

        Row(Meta meta, Map<String, Object> values) {
            this.meta = meta;
            this.values = values;
            this.key = values.get(meta.pk);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String signature = signature(method);
            Class<?> owner = method.getDeclaringClass();
            if (owner == Object.class || owner == RawEntity.class || owner == Entity.class) {
                switch (signature) {
                    case "equals/1":
                        return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                                && Proxy.getInvocationHandler(args[0]) instanceof Row
                                && ((Row) Proxy.getInvocationHandler(args[0])).meta == meta
                                && Objects.equals(((Row) Proxy.getInvocationHandler(args[0])).key, key);
                    case "hashCode/0":
                        return Objects.hash(meta.type, key);
                    case "toString/0":
                        return meta.type.getSimpleName() + "{" + meta.pk + "=" + key + "}";
                    case "getID/0":
                        return coerce(key, int.class);
                    case "save/0":
                        save();
                        return null;
                    case "init/0":
                        return null;
                    case "getEntityManager/0":
                        return H2ActiveObjects.this;
                    case "getEntityType/0":
                        return meta.type;
                    default:
                        break;
                }
            }
            Method implMethod = meta.implMethods.get(signature);
            if (implMethod != null && inImplementation.add(signature)) {
                try {
                    if (implementation == null) {
                        implementation = meta.impl.getConstructor(meta.type).newInstance(proxy);
                    }
                    return implMethod.invoke(implementation, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                } finally {
                    inImplementation.remove(signature);
                }
            }
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            Col col = meta.getters.get(signature);
            if (col != null) {
                if (!values.containsKey(col.name)) {
                    load();
                }
                Object value = values.get(col.name);
                return col.ref != null ? get((Class) col.ref, value) : coerce(value, method.getReturnType());
            }
            col = meta.setters.get(signature);
            if (col != null) {
                values.put(col.name, col.ref != null && args[0] != null ? keyOf(args[0]) : args[0]);
                dirty.add(col.name);
                return null;
            }
            Map.Entry<Class<?>, String> many = meta.many.get(signature);
            if (many != null) {
                return find((Class) many.getKey(), Query.select().where(q(many.getValue()) + " = ?", key));
            }
            throw new UnsupportedOperationException(meta.type.getSimpleName() + "." + method.getName()
                    + " is neither a column nor implemented");
        }

        /** Reads the columns that were not selected. */
        private void load() {
            select(meta, "SELECT * FROM " + q(meta.table) + " WHERE " + q(meta.pk) + " = ?", List.of(key),
                    e -> row(e).values.forEach(values::putIfAbsent));
            meta.cols.keySet().forEach(name -> values.putIfAbsent(name, null));
        }

        private void save() {
            if (dirty.isEmpty()) {
                return;
            }
            List<String> names = new ArrayList<>(dirty);
            List<Object> params = new ArrayList<>();
            names.forEach(name -> params.add(values.get(name)));
            params.add(key);
            update("UPDATE " + q(meta.table) + " SET " + names.stream().map(n -> q(n) + " = ?").collect(Collectors.joining(", "))
                    + " WHERE " + q(meta.pk) + " = ?", params.toArray());
            key = values.get(meta.pk);
            dirty.clear();
        }
    }
}
