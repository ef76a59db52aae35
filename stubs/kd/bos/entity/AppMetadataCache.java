/* Stand-in for the host platform's app metadata cache. */
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String number) {
        throw new UnsupportedOperationException("getAppInfo");
    }
}
