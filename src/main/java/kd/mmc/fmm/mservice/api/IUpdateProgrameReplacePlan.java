/*
 * Declares the replace plan update for chosen group-entry rows of one programe, answering in JSON.
 */
package kd.mmc.fmm.mservice.api;

import com.alibaba.fastjson.JSONObject;

import java.util.Set;

/**
 * @desc: 替代方案更新配方
 */
public interface IUpdateProgrameReplacePlan {

    JSONObject updatePrograme(Long programeId, Set<Long> programeGroupEntryIdSet, String replaceGroupNo, Long replacePlanId, String updateType);
}
