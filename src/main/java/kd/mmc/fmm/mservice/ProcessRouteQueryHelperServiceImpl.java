/*
 * Exposes process route queries as a service by forwarding each IProcessRouteQueryHelperService
 * call, with its arguments unchanged, to the static method of the same name in
 * ProcessRouteQueryHelper. The class holds no state and does no caching or conversion of its own.
 * The single, per-material batch, filtered and JSON batch queries all depend entirely on the
 * helper.
 */
package kd.mmc.fmm.mservice;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.fmm.business.query.helper.ProcessRouteQueryHelper;
import kd.mmc.fmm.mservice.api.IProcessRouteQueryHelperService;

/**
 * @desc: 工艺路线查询服务
 */
public class ProcessRouteQueryHelperServiceImpl implements IProcessRouteQueryHelperService {

	/**
	 * 从缓存查询工艺路线
	 */
	@Override
	public Map<Object, DynamicObject> queryRouteMapFromCache(DynamicObject mftmaterial, DynamicObject org,
														String selectProperties) {
		// Results and any exceptions come straight from the helper.
		return ProcessRouteQueryHelper.queryRouteMapFromCache(mftmaterial, org, selectProperties);
	}

	/**
	 * 按物料id批量从缓存查询工艺路线
	 */
	@Override
	public Map<Long, Map<Object, DynamicObject>> queryRouteMapBatchFromCache(Set<Long> materialids, DynamicObject org,
														String selectProperties) {
		// The material id set and org are passed as given; the helper decides how the outer map is
		// keyed.
		return ProcessRouteQueryHelper.queryRouteMapBatchFromCache(materialids, org, selectProperties);
	}

	/**
	 * 工艺路线查询
	 */
	@Override
	public Map<Object, DynamicObject> queryProcessRouteMap(DynamicObject mftmaterial, DynamicObject org,
			                                        DynamicObject manuversion, DynamicObject auxproperty, DynamicObject requireType,
			                                        DynamicObject wbs, DynamicObject project, DynamicObject track, String selectProperties) {
		// The eight filter objects are passed positionally in the interface's order, so reordering
		// them here would silently change which filter the helper applies.
		return ProcessRouteQueryHelper.queryProcessRouteMap(mftmaterial, org,
														manuversion, auxproperty, requireType,
														wbs, project, track, selectProperties);
	}

	/**
	 * 工艺路线批量查询
	 */
	@Override
	public Map<String, Map<Object, DynamicObject>> queryProcessRouteMapBatch(JSONArray matsinfo,
	                                                                         String selectProperties) {
		// matsinfo is passed without parsing; the meaning of each entry and the outer map's string
		// keys are decided by the helper.
		return ProcessRouteQueryHelper.queryProcessRouteMapBatch(matsinfo, selectProperties);
	}
}
