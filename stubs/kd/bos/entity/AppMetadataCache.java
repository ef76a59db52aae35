/* Stand-in for the host platform's app metadata cache: apps are the store's bos_devportal_bizapp objects, found by number. */
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class AppMetadataCache {
    /** The app of that number, or null. */
    public static AppInfo getAppInfo(String number) {
        List<DynamicObject> apps = EntityStore.find("bos_devportal_bizapp", new QFilter[]{new QFilter("number", "=", number)});
        return apps.isEmpty() ? null : new AppInfo(String.valueOf(apps.get(0).getPkValue()));
    }
}
