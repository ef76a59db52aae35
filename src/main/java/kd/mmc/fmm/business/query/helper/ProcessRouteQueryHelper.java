package kd.mmc.fmm.business.query.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Process route (pdm_route) queries: route id to route. A null filter puts no condition on its field.
 */
public class ProcessRouteQueryHelper {
    private static final String ENTITY = "pdm_route";
    /** The route fields, in the order of the filter parameters. */
    private static final String[] FIELDS = {"material", "createorg", "manuversion", "auxproperty", "requiretype", "wbs", "project", "tracknumber"};
    /** The names under which a JSON batch element gives the ids of the same fields. */
    private static final String[] PARAMS = {"mftmaterial", "org", "manuversion", "auxproperty", "requireType", "wbs", "project", "track"};

    public static Map<Object, DynamicObject> queryRouteMapFromCache(DynamicObject mftmaterial, DynamicObject org, String selectProperties) {
        return load(selectProperties, id(mftmaterial), id(org));
    }

    /** Keyed by material id; every given material gets its (possibly empty) map. */
    public static Map<Long, Map<Object, DynamicObject>> queryRouteMapBatchFromCache(Set<Long> materialids, DynamicObject org, String selectProperties) {
        Map<Long, Map<Object, DynamicObject>> result = new LinkedHashMap<>();
        for (Long materialId : materialids) {
            result.put(materialId, load(selectProperties, materialId, id(org)));
        }
        return result;
    }

    public static Map<Object, DynamicObject> queryProcessRouteMap(DynamicObject mftmaterial, DynamicObject org,
            DynamicObject manuversion, DynamicObject auxproperty, DynamicObject requireType,
            DynamicObject wbs, DynamicObject project, DynamicObject track, String selectProperties) {
        return load(selectProperties, id(mftmaterial), id(org), id(manuversion), id(auxproperty), id(requireType),
                id(wbs), id(project), id(track));
    }

    /** Keyed by the element's index in matsinfo ("0", "1", ...). */
    public static Map<String, Map<Object, DynamicObject>> queryProcessRouteMapBatch(JSONArray matsinfo, String selectProperties) {
        Map<String, Map<Object, DynamicObject>> result = new LinkedHashMap<>();
        for (int i = 0; i < matsinfo.size(); i++) {
            JSONObject info = matsinfo.getJSONObject(i);
            Object[] ids = new Object[PARAMS.length];
            for (int j = 0; j < ids.length; j++) {
                ids[j] = info.get(PARAMS[j]);
            }
            result.put(String.valueOf(i), load(selectProperties, ids));
        }
        return result;
    }

    /** The routes whose fields (in FIELDS order) hold the given ids, null ids skipped. */
    private static Map<Object, DynamicObject> load(String selectProperties, Object... ids) {
        List<QFilter> filters = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != null) {
                filters.add(new QFilter(FIELDS[i], "=", ids[i]));
            }
        }
        return BusinessDataServiceHelper.loadFromCache(ENTITY, selectProperties, filters.toArray(new QFilter[0]));
    }

    private static Object id(DynamicObject object) {
        return object == null ? null : object.getPkValue();
    }
}
