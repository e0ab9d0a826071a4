package mimeno.wishingwell.ui.utils;

import mimeno.wishingwell.model.WishExtension;

import java.lang.reflect.Field;

/**
 * Reads and writes a wish extension's slots by the storage field names a template's metadata
 * gives (SS0, L3, US0, DT1 and the like; the case of the name does not matter).
 */
public class ReflectUtil {

    /**
     * Stores the value in the named slot: a String in a string slot, a long in a number slot, a
     * Date in a date slot. An unknown name or a value of another type leaves the extension as it
     * was.
     */
    public static void reflectSetExtension(WishExtension extension, String key, Object value) {
        Field field = findField(key);
        if (extension == null || field == null) {
            return;
        }
        try {
            field.set(extension, value);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * The value of the named slot (a long slot gives a Long), or defaultValue when the extension
     * has no slot of that name.
     */
    public static Object getExtensionValue(WishExtension extension, String key, Object defaultValue) {
        Field field = findField(key);
        if (extension == null || field == null) {
            return defaultValue;
        }
        try {
            return field.get(extension);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    private static Field findField(String key) {
        if (key == null) {
            return null;
        }
        for (Field field : WishExtension.class.getDeclaredFields()) {
            if (field.getName().equalsIgnoreCase(key)) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }
}
