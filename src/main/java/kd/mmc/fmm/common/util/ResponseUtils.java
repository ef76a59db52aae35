package kd.mmc.fmm.common.util;

import java.util.Map;

public class ResponseUtils {
    public static Map<String, Object> fail(String message) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static Map<String, Object> success(Object data) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static String getEmptyMessage(String field) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static String isDataExists(Long id, String... entities) {
        throw new UnsupportedOperationException("issue 5");
    }
}
