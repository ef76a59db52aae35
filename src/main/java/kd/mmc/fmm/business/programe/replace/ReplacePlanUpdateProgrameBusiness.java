package kd.mmc.fmm.business.programe.replace;

import com.alibaba.fastjson.JSONObject;

import java.util.Set;

public class ReplacePlanUpdateProgrameBusiness {
    public JSONObject updatePrograme(Long programeId, Set<Long> programeGroupEntryIdSet, String replaceGroupNo, Long replacePlanId, String updateType) {
        throw new UnsupportedOperationException("issue 6");
    }
}
