package kd.mmc.fmm.common.util;

/**
 * Value conversions for request parameters: the converted value, or the default when the value is
 * null or does not convert.
 */
public class ConvertUtils {
    public static Integer toInteger(Object value, Integer defaultValue) {
        Long number = toLong(value, null);
        return number == null ? defaultValue : Integer.valueOf(number.intValue());
    }

    public static Long toLong(Object value, Long defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? defaultValue : Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String toString(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }
}
