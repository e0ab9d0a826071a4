/*
 * Keeps recently used FilterReport objects by id and evicts the least recently accessed entries
 * once more than ten are held. A LinkedHashMap in access order supplies the eviction order. A
 * separate size counter, kept by put and clear, decides when eviction runs.
 */
package mimeno.datacube.ui.utils;

import android.util.Log;

import mimeno.datacube.entity.FilterReport;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DCFilterReportCache {
	private static final String TAG = "DCFilterReportCache";

	private static final long limit = 10;
	private Map<String, FilterReport> cache = Collections
			.synchronizedMap(new LinkedHashMap<String, FilterReport>(10,
					1.5f, true));
	private long size = 0;

	public FilterReport get(String id) {
		FilterReport filterReport = null;
		try {
			if (cache.containsKey(id)) {
				filterReport = cache.get(id);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return filterReport;
	}

	public void put(String id, FilterReport filterReport) {
		try {
			// Only a new id raises the counter, so replacing an existing id leaves it unchanged.
			// The 11th distinct id makes checkSize remove one entry.
			if (!cache.containsKey(id)) {
				++size;
			}
			cache.put(id, filterReport);
			checkSize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public boolean containsKey(String id) {
		return cache.containsKey(id);
	}

	private void checkSize() {
		Log.i(TAG, "cache size=" + size + " length=" + cache.size());
		if (size > limit) {
			Iterator<Map.Entry<String, FilterReport>> iter = cache.entrySet()
					.iterator(); // least recently accessed item will be the
			// first one iterated
			while (iter.hasNext()) {
				iter.next();
				iter.remove();
				--size;
				if (size <= limit)
					break;
			}
			Log.i(TAG, "Clean cache. New size " + cache.size());
		}
	}

	public void clear() {
		try {
			cache.clear();
			size = 0;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
}
