/*
 * Writes the declared fields of a wish's extension as one JSON object, reading each field by
 * reflection and picking its output from the text of its type.
 */
package mimeno.wishingwell.util;

import android.common.Guid;
import android.common.json.JsonWriter;

import mimeno.wishingwell.model.Wish;
import mimeno.wishingwell.model.WishExtension;

import java.lang.reflect.Field;
import java.util.Date;

public class RefUtil {

	/**
	 * Only String, Guid, Date and long/Long fields are written, with field names as keys. Nulls,
	 * empty strings and zero longs are left out, and getDeclaredFields lists no inherited fields.
	 */
	public static void getWishExtension(Wish wish, JsonWriter jsonWriter) {
		jsonWriter.beginObject();

		WishExtension extension = wish.getExtension();
		Class extensionClass = extension.getClass();
		/* 得到类中的所有属性集合 */
		Field[] fs = extensionClass.getDeclaredFields();
		for (int i = 0; i < fs.length; i++) {
			Field f = fs[i];
			f.setAccessible(true); // 设置些属性是可以访问的
			try {
				// Gives text such as "class java.lang.String" or "long", so the suffix checks
				// below pick the case.
				String type= f.getType().toString();
				
				if (type.endsWith("String")) {
					String val = (String) f.get(extension);// 得到此属性的值
					// 设置键值
					if (null!=val&&!"".equals(val)) {
						jsonWriter.name(f.getName()).value(val);
					}
				} else if (type.endsWith("Guid")) {
					Guid val = (Guid) f.get(extension);// 得到此属性的值
					// 设置键值
					if (null!=val) {
						jsonWriter.name(f.getName()).value(val.toString());
					}
				} else if (type.endsWith("Date")) {
					Date val = (Date) f.get(extension);// 得到此属性的值
					// 设置键值
					if (null!=val) {
						jsonWriter
								.name(f.getName())
								.value(DateUtil.getDateToString(val.getTime(),
										"yyyy-MM-dd HH:mm:ss"));
					}
				}else if (type.endsWith("long") || type.endsWith("Long")) {
					Long val = (Long) f.get(extension);// 得到此属性的值
					// 设置键值
					if (null!=val&&val!=0) {
						jsonWriter
								.name(f.getName())
								.value(val);
					}
				}
			} catch (IllegalAccessException ex) {
				// An inaccessible field is reported and skipped, and the loop goes on to the next
				// field.
				ex.printStackTrace();
			}

		}
		jsonWriter.endObject();
	}

}
