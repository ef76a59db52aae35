/*
 * One entry point that takes its parameters as a map and answers with a map.
 */
package kd.mmc.pmts.mservice.api;

import java.util.Map;

/**
 * 里程碑开票计划写入接口
 */
public interface IMilestoneInvoicePlanService {

    Map<String, Object> handleByRoute(Map<String, Object> params);
}
