/*
 * Treats a null list the same as an empty one.
 */
package mimeno.datacube.ui.utils;

import java.util.List;

public class DCListUtils {

	public static <T> boolean isEmpty(final List<T> list) {
		return null == list || list.isEmpty();
	}
}
