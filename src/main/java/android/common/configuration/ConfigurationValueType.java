package android.common.configuration;

/**
 * The type a configuration value is stored as, so it is read back as the same Java type.
 */
public enum ConfigurationValueType {
    STRING,
    INT,
    LONG,
    BOOLEAN,
    FLOAT,
    DATETIME,
    GUID
}
