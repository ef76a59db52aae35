/* Stand-in for the host platform's data loading: copies of stored objects, so only a save changes the store. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /**
     * The fields argument is ignored, so each result is a copy of the whole stored object. The
     * platform loads only the listed fields.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return EntityStore.find(entity, filters).stream().map(EntityStore::copy).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject object = EntityStore.table(entity).get(EntityStore.key(pk));
        return object == null ? null : EntityStore.copy(object);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return byId(EntityStore.find(entity, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject object = loadSingle(pk, entity);
            if (object != null) {
                result.put(object.getPkValue(), object);
            }
        }
        return result;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(new MainEntityType(entity));
    }

    /** References are held whole in the store, so there is nothing to resolve. */
    public static void loadRefence(DynamicObject[] objects, DynamicObjectType type) {
    }

    private static Map<Object, DynamicObject> byId(List<DynamicObject> objects) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        objects.forEach(object -> result.put(object.getPkValue(), EntityStore.copy(object)));
        return result;
    }
}
