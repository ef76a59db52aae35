/* Stand-in for the supply-chain app's write-back of milestones onto invoice plan entries (msbd_invoiceplan in the entity store). */
package kd.mpscmm.msbd.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InvoicePlanProjectWriteBackService {

    /** Sets each entry's milepost (entry id -> milestone id, 0 clears); nothing is saved when an entry is unknown. */
    public Map<String, Object> batchUpdateMilestone(List<Map<Long, Long>> items) {
        Set<Long> entryIds = new HashSet<>();
        items.forEach(item -> entryIds.addAll(item.keySet()));
        DynamicObject[] plans = BusinessDataServiceHelper.load("msbd_invoiceplan", "invoiceplanentry.milepost",
                new QFilter[]{new QFilter("invoiceplanentry.id", "in", entryIds)});
        Map<String, DynamicObject> rows = new HashMap<>();
        for (DynamicObject plan : plans) {
            plan.getDynamicObjectCollection("invoiceplanentry").forEach(row -> rows.put(row.getString("id"), row));
        }
        Map<String, Object> result = new HashMap<>();
        for (Map<Long, Long> item : items) {
            for (Map.Entry<Long, Long> link : item.entrySet()) {
                DynamicObject row = rows.get(String.valueOf(link.getKey()));
                if (row == null) {
                    result.put("success", Boolean.FALSE);
                    result.put("errorMsg", "开票计划分录不存在：" + link.getKey());
                    return result;
                }
                row.set("milepost", link.getValue());
            }
        }
        SaveServiceHelper.save(plans);
        result.put("success", Boolean.TRUE);
        return result;
    }
}
