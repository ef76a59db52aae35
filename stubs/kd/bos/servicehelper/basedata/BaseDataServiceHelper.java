/*
 * Stand-in for the host platform's base-data service: use ranges (which org may use which data) are
 * kept in the store entity bd_basedata_userange, fields entity, dataid, org.
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;

public class BaseDataServiceHelper {
    private static final String USE_RANGE = "bd_basedata_userange";

    /** One use range per new object, for its creating org, else its using org, else its org. */
    public static void baseDataAddnewHandler(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Object org = object.get("createorg_id");
            org = org != null ? org : object.get("useorg_id");
            record(object.getDataEntityType().getName(), object.getPkValue(), org != null ? org : object.get("org_id"));
        }
    }

    /** One use range per id of dataOrgMap found in tableName on route dbKey; missing ids fail the result. */
    public static UpgradeResult presetCtrlOrgUseRangData(String dbKey, String entity, String tableName,
                                                         Map<Long, Long> dataOrgMap, boolean isTree) {
        List<Long> missing = new ArrayList<>(dataOrgMap.keySet());
        int recorded = 0;
        for (Row row : DB.queryDataSet("presetCtrlOrgUseRangData", DBRoute.of(dbKey),
                new SqlBuilder().append("select fid from " + tableName).appendIn("where fid", new ArrayList<>(dataOrgMap.keySet())))) {
            Long id = row.getLong(0);
            missing.remove(id);
            QFilter filter = new QFilter("entity", "=", entity).and("dataid", "=", id).and("org", "=", dataOrgMap.get(id));
            if (EntityStore.find(USE_RANGE, new QFilter[]{filter}).isEmpty()) {
                record(entity, id, dataOrgMap.get(id));
                recorded++;
            }
        }
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(missing.isEmpty());
        result.setLog(entity + ": " + (dataOrgMap.size() - missing.size()) + " data found, " + recorded + " use ranges recorded");
        if (!missing.isEmpty()) {
            result.setErrorInfo(entity + ": data missing from " + tableName + ": " + missing);
        }
        return result;
    }

    private static void record(String entity, Object dataId, Object org) {
        DynamicObject range = new DynamicObject(new MainEntityType(USE_RANGE));
        range.set("id", ID.genLongId());
        range.set("entity", entity);
        range.set("dataid", dataId);
        range.set("org", org);
        EntityStore.table(USE_RANGE).put(range.getPkValue(), range);
    }
}
