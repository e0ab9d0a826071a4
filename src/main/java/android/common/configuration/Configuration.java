/*
 * Key-value settings for one combination of scope, scope id, life cycle and life cycle id, stored
 * through ConfigurationDB and mirrored in an in-memory map. Each setter writes to the database
 * first and then to the map. Each getter reloads the whole map for the combination from the
 * database before reading, so it also sees values written through other instances. initialize must
 * run before any instance is created, because the constructor already queries the database. The
 * typed getters cast the stored Object, so a key must be read with the type it was written with,
 * or a ClassCastException follows.
 */
package android.common.configuration;

import android.common.Guid;
import android.content.Context;

import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class Configuration {

    /**
     * Expiry date passed by every two-argument setter.
     */
    private static final Date NO_EXPIRE = new Date(0);

    private final Guid _scopeId;
    private final ConfigurationScope _scope;
    private final Guid _lifeCycleId;
    private final ConfigurationLifeCycle _lifeCycle;

    private ConcurrentHashMap<String, Object> _values;

    public static void initialize(Context context) {
        ConfigurationDB.initialize(context);
    }

    public static Configuration createConfiguration(Context context, ConfigurationLifeCycle lifeCycle, Guid lifeCycleId, ConfigurationScope scope, Guid scopeId) {
        return new Configuration(lifeCycle, lifeCycleId, scope, scopeId);
    }

    private Configuration(ConfigurationLifeCycle lifeCycle, Guid lifeCycleId, ConfigurationScope scope, Guid scopeId) {
        _lifeCycle = lifeCycle;
        _lifeCycleId = lifeCycleId;
        _scope = scope;
        _scopeId = scopeId;
        // Preloads the map so that contains can answer without a query.
        _values = ConfigurationDB.queryConfigurations(scope, scopeId, lifeCycle, lifeCycleId);
    }

    private void setValue(String key, ConfigurationValueType valueType, Object value, Date expiredDate) {
        ConfigurationDB.updateOrInsert(_scope, _scopeId, _lifeCycle, _lifeCycleId, key, value, expiredDate, valueType);
        _values.put(key, value);
    }

    private Object getValue(String key) {
        // Replaces the cached map with a fresh query on every read. It returns null when the
        // result is null, empty or lacks the key.
        _values = ConfigurationDB.queryConfigurations(_scope, _scopeId, _lifeCycle, _lifeCycleId);
        return _values != null && !_values.isEmpty() && _values.containsKey(key) ? _values.get(key) : null;
    }

    private final Object getValue(String key, Object defaultValue) {
        _values = ConfigurationDB.queryConfigurations(_scope, _scopeId, _lifeCycle, _lifeCycleId);
        return _values != null && !_values.isEmpty() && _values.containsKey(key) ? _values.get(key) : defaultValue;
    }

    public void setString(String key, String value, Date expiredDate) {
        setValue(key, ConfigurationValueType.STRING, value, expiredDate);
    }

    public void setString(String key, String value) {
        setString(key, value, NO_EXPIRE);
    }

    public String getString(String key, String defaultValue) {
        // Each getValue call queries the database again, so a hit costs two queries. The stored
        // value must be a String.
        return getValue(key) != null ? (String) getValue(key) : defaultValue;
    }

    public void setInt(String key, int value, Date expiredDate) {
        setValue(key, ConfigurationValueType.INT, value, expiredDate);
    }

    public void setInt(String key, int value) {
        setInt(key, value, NO_EXPIRE);
    }

    public int getInt(String key, int defaultValue) {
        return getValue(key) != null ? (Integer) getValue(key) : defaultValue;
    }

    public void setLong(String key, long value, Date expiredDate) {
        setValue(key, ConfigurationValueType.LONG, value, expiredDate);
    }

    public void setLong(String key, long value) {
        setLong(key, value, NO_EXPIRE);
    }

    public long getLong(String key, long defaultValue) {
        // Reads once and reuses the value, so this getter costs a single query.
        Object value = getValue(key);
        return value != null ? (Long) value : defaultValue;

    }

    public void setBoolean(String key, boolean value, Date expiredDate) {
        setValue(key, ConfigurationValueType.BOOLEAN, value, expiredDate);
    }

    public void setBoolean(String key, boolean value) {
        setBoolean(key, value, NO_EXPIRE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return getValue(key) != null ? (Boolean) getValue(key) : defaultValue;
    }

    public void setFloat(String key, float value, Date expiredDate) {
        setValue(key, ConfigurationValueType.FLOAT, value, expiredDate);
    }

    public void setFloat(String key, float value) {
        setFloat(key, value, NO_EXPIRE);
    }

    public float getFloat(String key) {
        // There is no default here. The value must have been stored as a Float, for example by
        // setFloat.
        return (Float) getValue(key);
    }

    public void setDate(String key, Date value, Date expiredDate) {
        setValue(key, ConfigurationValueType.DATETIME, value, expiredDate);
    }

    public void setDate(String key, Date value) {
        setDate(key, value, NO_EXPIRE);
    }

    public Date getDate(String key) throws ParseException {
        return (Date) getValue(key);
    }

    public void setGuid(final String key, Guid value, Date expiredDate) {
        setValue(key, ConfigurationValueType.GUID, value, expiredDate);
    }

    public void setGuid(final String key, Guid value) {
        setGuid(key, value, NO_EXPIRE);
    }

    public Guid getGuid(final String key, Guid defaultValue) {
        return getValue(key) != null ? (Guid) getValue(key) : defaultValue;
    }

    public void remove(String key) {
        // Deletes from the database and then from the cached map, in the same order as the
        // setters.
        ConfigurationDB.delete(_scope, _scopeId, _lifeCycle, _lifeCycleId, key);
        _values.remove(key);
    }

    public void clear() {
        ConfigurationDB.clear(_scope, _scopeId, _lifeCycle, _lifeCycleId);
        _values.clear();
    }

    boolean contains(String key) {
        // Checks only the cached map without reloading, so it reflects the last load, read or
        // write made through this instance.
        return _values.containsKey(key);
    }

}
