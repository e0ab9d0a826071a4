package android.common.configuration;

/**
 * Whom configuration values belong to: GLOBAL values are the same for every user.
 */
public enum ConfigurationScope {
    GLOBAL
}
