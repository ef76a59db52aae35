/* Stand-in for the host platform's service dispatch to other apps. */
package kd.bos.servicehelper;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        throw new UnsupportedOperationException("invokeBizService");
    }
}
