/* Stand-in for the host platform's string utilities. */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean equals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
