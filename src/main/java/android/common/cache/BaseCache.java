package android.common.cache;

/**
 * A store of response bodies by key that can be handed to HttpEngine in place of HttpCacheDb.
 */
public abstract class BaseCache {
	public abstract String getString(String key);

	public abstract void addOrUpdate(String key, String value);
}
