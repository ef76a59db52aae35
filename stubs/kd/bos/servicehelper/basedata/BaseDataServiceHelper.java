/* Stand-in for the host platform's base-data service. */
package kd.bos.servicehelper.basedata;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.EntityStore;
import kd.bos.service.upgrade.UpgradeResult;

public class BaseDataServiceHelper {
    /** Records, for each new object, that its creating org (else use org, else org) may use it. */
    public static void baseDataAddnewHandler(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            long org = object.getLong("createorg_id");
            if (org == 0) {
                org = object.getLong("useorg_id");
            }
            if (org == 0) {
                org = object.getLong("org_id");
            }
            DynamicObject range = new DynamicObject(new MainEntityType("bd_basedata_userange"));
            range.set("id", ID.genLongId());
            range.set("entity", object.getDataEntityType().getName());
            range.set("dataid", object.getPkValue());
            range.set("org", org);
            EntityStore.table("bd_basedata_userange").put(range.getPkValue(), range);
        }
    }

    public static UpgradeResult presetCtrlOrgUseRangData(String dbKey, String entity, String tableName,
                                                         Map<Long, Long> dataOrgMap, boolean isTree) {
        throw new UnsupportedOperationException("presetCtrlOrgUseRangData");
    }
}
