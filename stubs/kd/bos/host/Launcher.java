/*
 * Stand-in for the host platform that loads this plug-in: the host example. It loads the entity
 * store from a JSON file (setting "store", default store.json), calls <class>.<method> with its
 * arguments given as a JSON array, prints the result as JSON and writes the store back.
 * Usage: Launcher <class> <method> '<json array>'
 */
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityStore;

public class Launcher {

    public static void main(String[] args) throws Exception {
        Path store = Paths.get(System.getProperty("store", "store.json"));
        if (Files.exists(store)) {
            loadStore(Files.readString(store, StandardCharsets.UTF_8));
        }
        Object result = call(args[0], args[1], args.length > 2 ? args[2] : "[]");
        System.out.println(JSON.toJSONString(plain(result), SerializerFeature.PrettyFormat));
        Map<String, Object> entities = new LinkedHashMap<>();
        EntityStore.all().forEach((entity, objects) -> entities.put(entity, plain(objects.values())));
        Files.writeString(store, JSON.toJSONString(entities, SerializerFeature.PrettyFormat), StandardCharsets.UTF_8);
    }

    /** Calls the public method of that name and argument count on a new instance of the class. */
    public static Object call(String className, String methodName, String jsonArgs) throws Exception {
        JSONArray args = JSON.parseArray(jsonArgs);
        Class<?> type = Class.forName(className);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.size()) {
                Type[] types = method.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(args.get(i), types[i]);
                }
                return method.invoke(type.getDeclaredConstructor().newInstance(), values);
            }
        }
        throw new NoSuchMethodException(className + "." + methodName + " with " + args.size() + " arguments");
    }

    /** Adds the objects of a JSON store ({"entity": [objects]}) to the entity store. */
    public static void loadStore(String json) {
        JSONObject entities = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : entities.keySet()) {
            for (Object item : entities.getJSONArray(entity)) {
                DynamicObject object = toObject(entity, (JSONObject) item);
                EntityStore.table(entity).put(EntityStore.key(object.getPkValue()), object);
            }
        }
    }

    private static Object convert(Object json, Type type) {
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (json == null || raw == json.getClass()) {
            return json;
        }
        if (raw == DynamicObject.class) {
            return toObject("object", (JSONObject) json);
        }
        if (raw == Long.class || raw == long.class) {
            return Long.valueOf(json.toString());
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Type element = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            Collection<Object> values = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
            ((JSONArray) json).forEach(item -> values.add(convert(item, element)));
            return values;
        }
        return value(json, null);
    }

    private static DynamicObject toObject(String name, JSONObject json) {
        DynamicObject object = new DynamicObject(new MainEntityType(name));
        json.forEach((key, value) -> object.set(key, value(value, key)));
        return object;
    }

    /** Integral numbers as Long, date strings as dates; under a key nested objects and arrays are objects and entries, else maps and lists. */
    private static Object value(Object json, String key) {
        if (json instanceof Integer || json instanceof Long || json instanceof BigDecimal && ((BigDecimal) json).scale() <= 0) {
            return ((Number) json).longValue();
        }
        if (json instanceof String && ((String) json).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                return new SimpleDateFormat(((String) json).length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse((String) json);
            } catch (ParseException e) {
                return json;
            }
        }
        if (json instanceof JSONObject) {
            if (key != null) {
                return toObject(key, (JSONObject) json);
            }
            Map<String, Object> map = new LinkedHashMap<>();
            ((JSONObject) json).forEach((name, value) -> map.put(name, value(value, null)));
            return map;
        }
        if (json instanceof JSONArray) {
            if (key != null) {
                DynamicObjectCollection rows = new DynamicObjectCollection(new MainEntityType(key));
                ((JSONArray) json).forEach(item -> rows.add(toObject(key, (JSONObject) item)));
                return rows;
            }
            List<Object> list = new ArrayList<>();
            ((JSONArray) json).forEach(item -> list.add(value(item, null)));
            return list;
        }
        return json;
    }

    /** Objects as maps, entries and data sets as lists of maps, dates as text. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return plain(((DynamicObject) value).getValues());
        }
        if (value instanceof DataSet) {
            List<Object> rows = new ArrayList<>();
            for (Row row : (DataSet) value) {
                Map<String, Object> map = new LinkedHashMap<>();
                List<String> columns = ((DataSet) value).getColumns();
                for (int i = 0; i < columns.size(); i++) {
                    map.put(columns.get(i), plain(row.get(i)));
                }
                rows.add(map);
            }
            return rows;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(String.valueOf(key), plain(item)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        if (value instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        return value;
    }
}
