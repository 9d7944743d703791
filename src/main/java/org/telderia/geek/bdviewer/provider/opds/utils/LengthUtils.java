/*
 * Null-tolerant size and emptiness checks for strings, arrays of every primitive type and Object,
 * collections and maps, plus helpers that swap between null and the empty string. Every length
 * overload maps null to 0. Every isEmpty/isNotEmpty overload either compares that length with 0 or
 * tests for null before asking the object, so a null argument always counts as empty. safeString
 * and toString fall back to the shared empty constant, while unsafeString turns empty back into
 * null.
 */
package org.telderia.geek.bdviewer.provider.opds.utils;

import java.util.Collection;
import java.util.Map;

public final class LengthUtils
{
    private LengthUtils()
    {
        
    }
    
    public static boolean isEmpty(String value)
    {
        return 0 == length(value);
    }
    
    /**
     * Returns on the first null or zero-length string, e.g. isAnyEmpty("a", null) is true; with no
     * arguments the loop never runs and the result is false.
     */
    public static boolean isAnyEmpty(String... values)
    {
        for (String string : values)
        {
            if (0 == length(string))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns false at the first string of nonzero length; isAllEmpty(null, "") and a call with no
     * arguments both yield true.
     */
    public static boolean isAllEmpty(String... values)
    {
        for (String string : values)
        {
            if (0 != length(string))
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Stops at the first null or empty string; like isAllEmpty it yields true when called with no
     * arguments.
     */
    public static boolean isAllNotEmpty(String... values)
    {
        for (String string : values)
        {
            if (0 == length(string))
            {
                return false;
            }
        }
        return true;
    }
    
    public static boolean isNotEmpty(String value)
    {
        return length(value) > 0;
    }
    
    public static boolean isEmpty(Object[] values)
    {
        return length(values) == 0;
    }
    
    public static boolean isNotEmpty(boolean[] values)
    {
        return length(values) > 0;
    }
    
    public static boolean isEmpty(boolean[] values)
    {
        return length(values) == 0;
    }
    
    public static boolean isEmpty(byte[] values)
    {
        return length(values) == 0;
    }
    
    public static boolean isEmpty(short[] values)
    {
        return length(values) == 0;
    }
    
    public static boolean isEmpty(int[] values)
    {
        return length(values) == 0;
    }
    
    public static boolean isEmpty(long[] values)
    {
        return length(values) == 0;
    }
    
    public static boolean isEmpty(float[] values)
    {
        return length(values) == 0;
    }
    
    public static boolean isEmpty(double[] values)
    {
        return length(values) == 0;
    }
    
    /**
     * The null test runs first so a null collection short-circuits to true instead of being
     * dereferenced.
     */
    public static boolean isEmpty(Collection<?> collection)
    {
        return collection == null || collection.isEmpty();
    }
    
    public static boolean isEmpty(Map<?, ?> collection)
    {
        return collection == null || collection.isEmpty();
    }
    
    public static boolean isNotEmpty(byte[] values)
    {
        return length(values) > 0;
    }
    
    public static boolean isNotEmpty(short[] values)
    {
        return length(values) > 0;
    }
    
    public static boolean isNotEmpty(int[] values)
    {
        return length(values) > 0;
    }
    
    public static boolean isNotEmpty(long[] values)
    {
        return length(values) > 0;
    }
    
    public static boolean isNotEmpty(float[] values)
    {
        return length(values) > 0;
    }
    
    public static boolean isNotEmpty(double[] values)
    {
        return length(values) > 0;
    }
    
    public static boolean isNotEmpty(Object[] values)
    {
        return length(values) > 0;
    }
    
    public static boolean isNotEmpty(Collection<?> collection)
    {
        return collection != null && !collection.isEmpty();
    }
    
    public static boolean isNotEmpty(Map<?, ?> collection)
    {
        return collection != null && !collection.isEmpty();
    }
    
    public static int length(String value)
    {
        return value != null ? value.length() : 0;
    }
    
    public static int length(Object[] values)
    {
        return values != null ? values.length : 0;
    }
    
    public static int length(boolean[] values)
    {
        return values != null ? values.length : 0;
    }
    
    public static int length(Collection<?> collection)
    {
        return collection != null ? collection.size() : 0;
    }
    
    public static int length(Map<?, ?> map)
    {
        return map != null ? map.size() : 0;
    }
    
    public static int length(byte[] values)
    {
        return values != null ? values.length : 0;
    }
    
    public static int length(short[] values)
    {
        return values != null ? values.length : 0;
    }
    
    public static int length(int[] values)
    {
        return values != null ? values.length : 0;
    }
    
    public static int length(long[] values)
    {
        return values != null ? values.length : 0;
    }
    
    public static int length(float[] values)
    {
        return values != null ? values.length : 0;
    }
    
    public static int length(double[] values)
    {
        return values != null ? values.length : 0;
    }
    
    /**
     * Shared fallback returned by safeString() and toString for missing values.
     */
    private static final String SAFE_STRING = "";
    
    /**
     * Inverse of safeString: both null and "" come back as null and anything else is returned
     * unchanged, so callers need only one null test.
     */
    public static String unsafeString(String value)
    {
        return 0 == length(value) ? null : value;
    }
    
    public static String safeString(String value)
    {
        return safeString(value, safeString());
    }
    
    /**
     * Falls back only for null or zero length; whitespace counts as content, e.g. safeString(" ",
     * "x") returns " " while safeString("", "x") returns "x".
     */
    public static String safeString(String value, String defaultString)
    {
        if (!isNotEmpty(value))
        {
            return defaultString;
        }
        else
        {
            return value;
        }
    }
    
    /**
     * Null maps to the shared empty string rather than the text "null".
     */
    public static String toString(Object value)
    {
        return value != null ? value.toString() : safeString();
    }
    
    /**
     * Null hashes to 0, the same value Objects.hashCode gives for null.
     */
    public static int hashCode(Object value)
    {
        return value != null ? value.hashCode() : 0;
    }
    
    public static String safeString()
    {
        return SAFE_STRING;
    }
    
    /**
     * Returns the varargs array itself, so toArray("a", "b") yields a String[] of length 2 built
     * inline.
     */
    public static <T> T[] toArray(T... values)
    {
        return values;
    }
}
