/*
 * Converts a list into an array of the given element class through reflection.
 */
package Common;

import java.lang.reflect.Array;
import java.util.List;

public final class Helper {

    @SuppressWarnings("unchecked")
    public static <T> T[] ConvertToArray(List<T> list, Class<T> type) {
        return list.toArray((T[]) Array.newInstance(type, list.size()));
    }
}
