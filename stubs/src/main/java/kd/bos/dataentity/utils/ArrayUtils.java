// Stand-in for the host platform: array helpers.
package kd.bos.dataentity.utils;

public class ArrayUtils {

    /** Whether an array is null or has no elements. */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
