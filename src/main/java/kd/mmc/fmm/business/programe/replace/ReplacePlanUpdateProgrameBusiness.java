/*
 * Loads one programe, then sets or clears the replace group number and replace plan on each of its
 * group-entry rows whose id is in the given set. It saves the programe only if at least one row
 * matched. Every outcome comes back as a JSON object with success and a localized message, and a
 * missing programe or no matching row ends without saving.
 */
package kd.mmc.fmm.business.programe.replace;

import com.alibaba.fastjson.JSONObject;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes (or, for updateType "delete", clears) the replace group number and replace plan on the
 * chosen group-entry rows of a programe (fmm_programe) and saves it.
 */
public class ReplacePlanUpdateProgrameBusiness {
    private static final String MODULE = "mmc-fmm-mservice";

    public JSONObject updatePrograme(Long programeId, Set<Long> programeGroupEntryIdSet, String replaceGroupNo, Long replacePlanId, String updateType) {
        DynamicObject programe = BusinessDataServiceHelper.loadSingle(programeId, "fmm_programe");
        if (programe == null) {
            return answer(false, ResManager.loadKDString("配方不存在。", "ReplacePlanUpdateProgrameBusiness_0", MODULE));
        }
        // Only the exact text "delete" clears; any other updateType, null included, writes the
        // given values.
        boolean delete = "delete".equals(updateType);
        boolean matched = false;
        for (DynamicObject row : programe.getDynamicObjectCollection("groupentry")) {
            if (programeGroupEntryIdSet.contains(row.getLong("id"))) {
                // Clearing writes an empty group number but a null plan.
                row.set("replacegroupno", delete ? "" : replaceGroupNo);
                row.set("replaceplan", delete ? null : replacePlanId);
                matched = true;
            }
        }
        // Ids in the set that match no row are ignored; failure is returned only when none of them
        // match.
        if (!matched) {
            return answer(false, ResManager.loadKDString("配方中没有所选的分组分录行。", "ReplacePlanUpdateProgrameBusiness_1", MODULE));
        }
        // The whole programe goes in one save call, so every matched row is written by it.
        SaveServiceHelper.save(new DynamicObject[]{programe});
        return answer(true, ResManager.loadKDString("配方更新成功。", "ReplacePlanUpdateProgrameBusiness_2", MODULE));
    }

    private static JSONObject answer(boolean success, String message) {
        JSONObject answer = new JSONObject();
        answer.put("success", success);
        answer.put("message", message);
        return answer;
    }
}
