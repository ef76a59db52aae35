/*
 * Declares four process route lookups: by material and org, the same batched over a set of
 * material ids, by material, org and six further fields, and batched over the elements of a JSON
 * array. Each result is a map of routes, or a map of such maps for the batches.
 */
package kd.mmc.fmm.mservice.api;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @desc: 工艺路线查询服务
 */
public interface IProcessRouteQueryHelperService {

    Map<Object, DynamicObject> queryRouteMapFromCache(DynamicObject mftmaterial, DynamicObject org, String selectProperties);

    Map<Long, Map<Object, DynamicObject>> queryRouteMapBatchFromCache(Set<Long> materialids, DynamicObject org, String selectProperties);

    Map<Object, DynamicObject> queryProcessRouteMap(DynamicObject mftmaterial, DynamicObject org,
            DynamicObject manuversion, DynamicObject auxproperty, DynamicObject requireType,
            DynamicObject wbs, DynamicObject project, DynamicObject track, String selectProperties);

    Map<String, Map<Object, DynamicObject>> queryProcessRouteMapBatch(JSONArray matsinfo, String selectProperties);
}
