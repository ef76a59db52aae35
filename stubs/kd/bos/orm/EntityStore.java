/*
 * Stand-in for the host platform's data storage: an in-memory store, entity name -> id -> object.
 * The host example loads it from a JSON file and writes it back.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class EntityStore {
    private static final Map<String, Map<Object, DynamicObject>> ENTITIES = new LinkedHashMap<>();

    private EntityStore() {
    }

    public static synchronized Map<String, Map<Object, DynamicObject>> all() {
        return ENTITIES;
    }

    /** The stored objects of an entity by id. */
    public static synchronized Map<Object, DynamicObject> table(String entity) {
        return ENTITIES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }

    /** The stored objects that pass every filter (not copies). */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject object : table(entity).values()) {
            if (QFilter.testAll(filters, object)) {
                found.add(object);
            }
        }
        return found;
    }

    /**
     * Query rows: one per object, or one per row of the entry that the fields name; each field
     * "path [alias]" gives a column named by its alias or path, objects as their ids.
     */
    public static List<Object[]> select(String entity, String fields, QFilter[] filters, List<String> columns, boolean distinct) {
        List<String> paths = new ArrayList<>();
        for (String field : fields.split(",")) {
            String[] words = field.trim().split("\\s+");
            paths.add(words[0]);
            columns.add(words[words.length - 1]);
        }
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject object : table(entity).values()) {
            for (DynamicObject view : views(object, paths)) {
                if (!QFilter.testAll(filters, view)) {
                    continue;
                }
                Object[] row = new Object[paths.size()];
                for (int i = 0; i < row.length; i++) {
                    List<Object> found = new ArrayList<>();
                    QFilter.collect(view, paths.get(i), found);
                    row[i] = found.isEmpty() ? null : found.get(0);
                }
                if (!distinct || seen.add(Arrays.asList(row))) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** The object itself, or one view per row of the entry named by the first segment of a path. */
    private static List<DynamicObject> views(DynamicObject object, List<String> paths) {
        for (String path : paths) {
            int dot = path.indexOf('.');
            Object entry = dot < 0 ? null : object.get(path.substring(0, dot));
            if (entry instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) entry;
                List<DynamicObject> views = new ArrayList<>();
                for (DynamicObject row : rows) {
                    DynamicObject view = new DynamicObject(object.getDataEntityType());
                    view.getValues().putAll(object.getValues());
                    DynamicObjectCollection single = new DynamicObjectCollection(rows.getDynamicObjectType());
                    single.add(row);
                    view.set(path.substring(0, dot), single);
                    views.add(view);
                }
                return views;
            }
        }
        return List.of(object);
    }

    /** A deep copy, so that only a save changes the store. */
    public static DynamicObject copy(DynamicObject object) {
        DynamicObject copy = new DynamicObject(object.getDataEntityType());
        object.getValues().forEach((key, value) -> copy.set(key, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType());
            rows.forEach(row -> copy.add(copy(row)));
            return copy;
        }
        return value instanceof DynamicObject ? copy((DynamicObject) value) : value;
    }
}
