/*
 * Validates a product-formula expand request and turns its parameters into a tree query context.
 * It then runs the product-formula tree query engine and returns its DataSet wrapped in a success
 * response. Validation and context-building problems come back as failure maps rather than
 * exceptions. The request map is mutated: the level and method keys are removed before the rest
 * are forwarded.
 */
package kd.mmc.fmm.mservice;

import java.util.Map;

import kd.bd.mpdm.business.tree.ExpandMethod;
import kd.bd.mpdm.business.tree.TreeQueryContext;
import kd.bd.mpdm.business.tree.TreeQueryEngine;
import kd.bos.algo.DataSet;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.fmm.business.programe.ProductFormulaTreeQueryEngine;
import kd.mmc.fmm.common.util.ConvertUtils;
import kd.mmc.fmm.common.util.ResponseUtils;
import kd.mmc.fmm.mservice.api.ProductFormulaService;

public class ProductFormulaServiceImpl implements ProductFormulaService{
	private static final Log log = LogFactory.getLog(ProductFormulaServiceImpl.class);
	
	@Override
	public Map<String, Object> expand(Map<String, Object> requestParams) {
		// The request is logged here, before doExpand removes maxLevel, targetLevel and
		// expandMethod, so the log still shows them.
		log.info("[ProductFormulaService]requestParams: {}", requestParams);
		Map<String, Object> result = doExpand(requestParams);
		log.info("[ProductFormulaService]result: {}", result);
		return result;
	}
	
	private Map<String, Object> doExpand(Map<String, Object> requestParams) {
		// checkDataForExpand returns null when the request is valid, or a ready-made failure
		// response to send back as is.
		Map<String, Object> checkResult = checkDataForExpand(requestParams);
		if(checkResult != null) {
			return checkResult;
		}
		// remove() both reads each control key and keeps it out of the custom-param loop below;
		// absent values default to 30 and -1.
		Integer maxLevel = ConvertUtils.toInteger(requestParams.remove("maxLevel"), 30);
		Integer targetLevel = ConvertUtils.toInteger(requestParams.remove("targetLevel"), -1);
		ExpandMethod expandMethod = ExpandMethod.get(ConvertUtils.toString(requestParams.remove("expandMethod"), null));
		TreeQueryContext treeQueryContext;
		try {
			TreeQueryContext.TreeQueryContextBuilder treeQueryContextBuilder = new TreeQueryContext.TreeQueryContextBuilder();
			treeQueryContextBuilder = treeQueryContextBuilder.maxLevel(maxLevel)
						.targetLevel(targetLevel)
						.expandMethod(expandMethod);
			// Every key still in the map, including orgId and materialId, becomes a custom param
			// for the engine.
			for(Map.Entry<String, Object> entry : requestParams.entrySet()) {
				treeQueryContextBuilder = treeQueryContextBuilder.addCustomParam(entry.getKey(), entry.getValue());
			}
			treeQueryContext = treeQueryContextBuilder.build();
		} catch (KDBizException kdBizException) {
			return ResponseUtils.fail(kdBizException.getMessage());
		}
		TreeQueryEngine<DataSet> treeQueryEngine = new ProductFormulaTreeQueryEngine();
		DataSet dataSet = treeQueryEngine.executeQuery(treeQueryContext);
		return ResponseUtils.success(dataSet);
	}
	
	/**
	 * Runs the checks in a fixed order and returns the first failure. orgId and materialId are
	 * required, and a value of 0 counts as missing.
	 */
	private Map<String, Object> checkDataForExpand(Map<String, Object> requestParams){
		String checkResult;
		Long orgId = ConvertUtils.toLong(requestParams.get("orgId"), null);
		if(orgId == null || orgId == 0L) {
			return ResponseUtils.fail(ResponseUtils.getEmptyMessage("orgId"));
		}
		checkResult = ResponseUtils.isDataExists(orgId, "bos_org");
		if(checkResult != null) {
			return ResponseUtils.fail(checkResult);
		}
		Long materialId = ConvertUtils.toLong(requestParams.get("materialId"), null);
		if(materialId == null || materialId == 0L) {
			return ResponseUtils.fail(ResponseUtils.getEmptyMessage("materialId"));
		}
		checkResult = ResponseUtils.isDataExists(materialId, "bd_material");
		if(checkResult != null) {
			return ResponseUtils.fail(checkResult);
		}
		Long versionId = ConvertUtils.toLong(requestParams.get("versionId"), null);
		// versionId is optional and is only checked for existence when present and non-zero;
		// productLineId is handled the same way.
		if(versionId != null && versionId != 0) {
			checkResult = ResponseUtils.isDataExists(versionId, "bd_programeversion");
			if(checkResult != null) {
				return ResponseUtils.fail(checkResult);
			}
		}
		Long productLineId = ConvertUtils.toLong(requestParams.get("productLineId"), null);
		if(productLineId != null && productLineId != 0) {
			checkResult = ResponseUtils.isDataExists(productLineId, "mpdm_workcentre", "mpdm_product_line_layout");
			if(checkResult != null) {
				return ResponseUtils.fail(checkResult);
			}
		}
		return null;
	}
}
