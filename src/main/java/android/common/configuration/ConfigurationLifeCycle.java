package android.common.configuration;

/**
 * How long configuration values live: APP values last as long as the application's data.
 */
public enum ConfigurationLifeCycle {
    APP
}
