/*
 * Expansion takes its request parameters as a map and answers with a map.
 */
package kd.mmc.fmm.mservice.api;

import java.util.Map;

/**
 * @desc: 产品配方服务
 */
public interface ProductFormulaService {

    Map<String, Object> expand(Map<String, Object> requestParams);
}
