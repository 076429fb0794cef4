/*
 * Static helpers for typed arrays and joined strings. append delegates to insert, and merge and
 * insert create their result with Array.newInstance from the passed Class, so the returned array
 * has that runtime component type.
 */
package at.jku.ssw.mevss.benchmarks;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArraysUtil {

    public static <T> T[] append(Class<T> type, T[] array, T element) {
        return insert(type, array, array.length, element);
    }

    /**
     * Flattens all arrays in order, then drops null elements: merging {"a", null} and {"b"} gives
     * {"a", "b"}.
     */
    public static <T> T[] merge(Class<T> type, T[]... arrays) {
        List<T> list = Arrays.stream(arrays)
                .map(Arrays::asList)
                .<ArrayList<T>>collect(ArrayList::new, ArrayList::addAll, ArrayList::addAll)
                .stream()
                .filter(v -> v != null)
                .<ArrayList<T>>collect(ArrayList::new, ArrayList::add, ArrayList::addAll);

        @SuppressWarnings("unchecked")
        T[] newArray = (T[]) Array.newInstance(type, list.size());
        return list.toArray(newArray);
    }

    public static String toStringSingles(char sep, Object... strings) {
        return toString(sep, strings);
    }

    public static String toString(Object[] array) {
        return toString(' ', array);
    }

    /**
     * Joins each element's toString with sep. Because the reducer tests whether the text so far is
     * empty, elements whose string is empty before the first non-empty one leave no separator, so
     * {"", "x"} gives "x".
     */
    public static String toString(char sep, Object[] array) {
        return Arrays.stream(array)
                .map(o -> o.toString())
                .reduce("", (a, b) -> a.length() == 0
                                ? b
                                : a + sep + b);
    }

    @SafeVarargs
    public static <T> T[] insert(Class<T> type, T[] array, int index, T... elements) {
        @SuppressWarnings("unchecked")
        T[] ret = (T[]) Array.newInstance(type, array.length + elements.length);

        for (int i = 0; i < ret.length; i++) {
            T val;
            if (i < index) {
                val = array[i];
            } else if (i >= index && i - index < elements.length) {
                val = elements[i - index];
            } else if (i >= index && i - index >= elements.length) {
                val = array[i - elements.length];
            } else {
                assert (false);
                val = null;
            }
            ret[i] = val;
        }

        return ret;
    }

    public static boolean containsAny(String str, String[] s) {
        return Arrays.stream(s).anyMatch(ss -> str.contains(ss));
    }

}
