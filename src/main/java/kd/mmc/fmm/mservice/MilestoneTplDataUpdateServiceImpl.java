/*
 * Runs the milestone template data upgrade through MileStoneTplUtils.dataUpgrade before the
 * upgrade SQL and turns the returned map into an UpgradeResult. A "code" of "0000" means success,
 * and any other code means failure with "msg" as the error info.
 */
package kd.mmc.fmm.mservice;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.pmc.pmpd.common.util.MileStoneTplUtils;

/**
 * 里程碑模板数据升级
 */
public class MilestoneTplDataUpdateServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        MileStoneTplUtils mileStoneTplUtils = new MileStoneTplUtils();

        // The map must contain "code", and "msg" when the code is not "0000", or toString throws a
        // NullPointerException.
        Map<String, Object> upgradeMap = mileStoneTplUtils.dataUpgrade(null);

        if (!StringUtils.equals("0000", upgradeMap.get("code").toString())) {
            result.setSuccess(false);
            result.setErrorInfo(upgradeMap.get("msg").toString());
            result.setLog("data update error.");
        } else {
            result.setSuccess(true);
            result.setLog("data update successfully.");
        }

        return result;
    }
}
