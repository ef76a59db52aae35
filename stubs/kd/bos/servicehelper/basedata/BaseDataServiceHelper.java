/* Stand-in for the host platform's base-data service. */
package kd.bos.servicehelper.basedata;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.UpgradeResult;

public class BaseDataServiceHelper {
    public static void baseDataAddnewHandler(DynamicObject[] objects) {
        throw new UnsupportedOperationException("baseDataAddnewHandler");
    }

    public static UpgradeResult presetCtrlOrgUseRangData(String dbKey, String entity, String tableName,
                                                         Map<Long, Long> dataOrgMap, boolean isTree) {
        throw new UnsupportedOperationException("presetCtrlOrgUseRangData");
    }
}
