/* Stand-in for the host platform's permission service. */
package kd.bos.servicehelper.permission;

import java.util.List;

public class PermissionServiceHelper {
    public static void appendPermByAppEntNumMapUpgrade(List<Object[]> appIdEntNumMap, StringBuilder processInfo) {
        throw new UnsupportedOperationException("appendPermByAppEntNumMapUpgrade");
    }
}
