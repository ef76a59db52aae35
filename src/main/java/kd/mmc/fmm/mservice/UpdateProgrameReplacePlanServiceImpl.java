/*
 * Service entry point that creates a new ReplacePlanUpdateProgrameBusiness on every call, passes
 * all five arguments straight through, and returns that business class's JSONObject result
 * unchanged.
 */
package kd.mmc.fmm.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.Set;

import kd.mmc.fmm.business.programe.replace.ReplacePlanUpdateProgrameBusiness;
import kd.mmc.fmm.mservice.api.IUpdateProgrameReplacePlan;

public class UpdateProgrameReplacePlanServiceImpl implements IUpdateProgrameReplacePlan {

    @Override
    public JSONObject updatePrograme(Long programeId, Set<Long> programeGroupEntryIdSet, String replaceGroupNo, Long replacePlanId, String updateType) {
        //引用替代方案调用
        ReplacePlanUpdateProgrameBusiness impl=new ReplacePlanUpdateProgrameBusiness();
        return impl.updatePrograme(programeId,programeGroupEntryIdSet,replaceGroupNo,replacePlanId,updateType);
    }
}
