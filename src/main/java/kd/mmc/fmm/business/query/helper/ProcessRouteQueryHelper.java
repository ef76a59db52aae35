package kd.mmc.fmm.business.query.helper;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class ProcessRouteQueryHelper {
    public static Map<Object, DynamicObject> queryRouteMapFromCache(DynamicObject mftmaterial, DynamicObject org, String selectProperties) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static Map<Long, Map<Object, DynamicObject>> queryRouteMapBatchFromCache(Set<Long> materialids, DynamicObject org, String selectProperties) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static Map<Object, DynamicObject> queryProcessRouteMap(DynamicObject mftmaterial, DynamicObject org,
            DynamicObject manuversion, DynamicObject auxproperty, DynamicObject requireType,
            DynamicObject wbs, DynamicObject project, DynamicObject track, String selectProperties) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static Map<String, Map<Object, DynamicObject>> queryProcessRouteMapBatch(JSONArray matsinfo, String selectProperties) {
        throw new UnsupportedOperationException("issue 6");
    }
}
