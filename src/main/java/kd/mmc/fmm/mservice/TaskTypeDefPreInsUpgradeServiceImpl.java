/*
 * After the upgrade SQL runs, presets control-organization use-range data for five predefined
 * fmm_tasktypedef records stored in t_fmm_tasktypedefine. The work is left entirely to
 * BaseDataServiceHelper.presetCtrlOrgUseRangData, whose result is returned unchanged.
 */
package kd.mmc.fmm.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class TaskTypeDefPreInsUpgradeServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        String entity = "fmm_tasktypedef";
        String tableName = "t_fmm_tasktypedefine";
        // key：预置任务类型定义id，value：创建组织id
        Map<Long, Long> dataOrgMap = new HashMap<>(8);
        // All five preset records map to the same creating org id, 100000.
        dataOrgMap.put(2461802817153667072L, 100000L);
        dataOrgMap.put(2461802562693632000L, 100000L);
        dataOrgMap.put(2461802246250172416L, 100000L);
        dataOrgMap.put(2461800138209759232L, 100000L);
        dataOrgMap.put(2461801347293384704L, 100000L);
        // Passed as false, so the helper handles these records as non-tree data.
        boolean isTreeType = false;
        return BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entity, tableName, dataOrgMap, isTreeType);
    }

}
