/*
 * Returns new String arrays with one item appended or one position removed. Both methods leave the
 * passed array unchanged.
 */
package mimeno.wishingwell.ui.utils;

import java.util.Arrays;

public class StringArrayUtil {

    public static String[] insert(String[] arr, String item) {
        int length = arr.length;
        String[] target = new String[length + 1];
        System.arraycopy(arr, 0, target, 0, length);
        target[length] = item;
        return target;
    }

    /**
     * An array of length 0 or 1 always gives an empty array, whatever the index. Otherwise the
     * items before and after the index are joined; for example, ["a","b","c"] with index 1 gives
     * head ["a"] and tail ["c"], so ["a","c"].
     */
    public static String[] delete(String[] arr, int index) {
        if(arr.length<=1){
            return new String[0];
        }
        if (index == 0) {
            arr = Arrays.copyOfRange(arr, index + 1, arr.length);
        } else if (index == arr.length - 1) {
            arr = Arrays.copyOfRange(arr, 0, arr.length - 1);
        } else {
            String[] head = Arrays.copyOfRange(arr, 0, index);
            String[] tail = Arrays.copyOfRange(arr, index + 1, arr.length);
            arr = new String[head.length + tail.length];
            System.arraycopy(head, 0, arr, 0, head.length);
            System.arraycopy(tail, 0, arr, head.length, tail.length);
        }
        return arr;
    }
}
