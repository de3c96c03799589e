/*
 * Reads ints, longs and enum constants out of String-keyed maps whose values may be numbers or
 * text, converting through toString and Double parsing.
 */
package com.garlano.agcrossselling2.utils;

import java.util.AbstractMap;
import java.util.EnumSet;

public class GSONUtils {
    public static int getIntFromMap(AbstractMap<String, Object> map, String key) {
        // A missing key gives -1; otherwise text such as 3.0 is parsed as a double and truncated
        // to 3, and non-numeric text throws NumberFormatException.
        return map.get(key) == null ? -1 : Double.valueOf(map.get(key).toString()).intValue();
    }

    public static Long getLongFromMap(AbstractMap<String, Object> map, String key) {
        return map.get(key) == null ? null : Double.valueOf(map.get(key).toString()).longValue();
    }

    public static <E extends Enum<E>> E getEnumFromString(Class<E> c, String string) {
        E ret_val = null;
        for (E e : EnumSet.allOf(c)) {
            if (e.name().equalsIgnoreCase(string)) {
                ret_val = e;
                break;
            }
        }
        return ret_val;
    }

    public static <E extends Enum<E>> E getEnumFromInt(Class<E> c, int _int) {
        E ret_val = null;
        for (E e : EnumSet.allOf(c)) {
            if (e.ordinal() == _int) {
                ret_val = e;
                break;
            }
        }
        return ret_val;
    }

    /**
     * The ordinal path runs first; if parsing throws, the value is cast to String and matched by
     * name ignoring case, so abc finds a constant named ABC, and no match gives null.
     */
    public static <E extends Enum<E>> E getEnumFromMap(AbstractMap<String, Object> map, String key, Class<E> enum_type) {
        E ret_val = null;
        try {
            int _int = GSONUtils.getIntFromMap(map, key);
            ret_val = GSONUtils.getEnumFromInt(enum_type, _int);
        } catch (Exception ex) {
            String _string = (String) map.get(key);
            ret_val = GSONUtils.getEnumFromString(enum_type, _string);
        }
        return ret_val;
    }
}
