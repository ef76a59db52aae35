package kd.mmc.fmm.common.util;

public class ConvertUtils {
    public static Integer toInteger(Object value, Integer defaultValue) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static Long toLong(Object value, Long defaultValue) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static String toString(Object value, String defaultValue) {
        throw new UnsupportedOperationException("issue 5");
    }
}
