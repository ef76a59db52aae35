/* Stand-in for the supply-chain app's invoice plan query service, over entity msbd_invoiceplan of the entity store. */
package kd.mpscmm.msbd.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvoicePlanQueryService {
    private static final String ENTRY = "invoiceplanentry.";

    /** Every plan entry that points at a milestone an entry of the given plans points at. */
    public List<Map<String, Object>> queryMilestonePlansWithCounterpart(List<Long> planIds) {
        Set<Long> milestoneIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("msbd_invoiceplan", ENTRY + "milepost",
                new QFilter[]{new QFilter("id", "in", planIds)})) {
            milestoneIds.add(row.getLong(ENTRY + "milepost"));
        }
        milestoneIds.remove(0L);
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("msbd_invoiceplan", "id,billno," + ENTRY + "milepost," + ENTRY + "id,"
                        + ENTRY + "invoicedate," + ENTRY + "invoicerate," + ENTRY + "invoiceamount," + ENTRY + "currency",
                new QFilter[]{new QFilter(ENTRY + "milepost", "in", milestoneIds)})) {
            Map<String, Object> map = new HashMap<>();
            map.put("milepostId", row.getLong(ENTRY + "milepost"));
            map.put("entryId", row.get(ENTRY + "id"));
            map.put("planId", row.get("id"));
            map.put("billNo", row.get("billno"));
            map.put("invoiceDate", row.get(ENTRY + "invoicedate"));
            map.put("invoiceRate", row.get(ENTRY + "invoicerate"));
            map.put("invoiceAmount", row.get(ENTRY + "invoiceamount"));
            map.put("currencyId", row.get(ENTRY + "currency"));
            result.add(map);
        }
        return result;
    }
}
