/*
 * Schedules the permission-scheme upgrade, keyed by application and entity numbers, through
 * ThreadPools.executeOnce. The upgrade runs in a new transaction that is rolled back when
 * PermissionByAppEntNumUpgrade does not report success.
 */
package kd.mmc.fmm.mservice;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;
import kd.mmc.fmm.mservice.service.PermissionByAppEntNumUpgrade;

/**
 * @desc: 根据应用、实体的编码升级权限方案
 */
public class PermissionByAppEntNumServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        ThreadPools.executeOnce("ExcuteSQLFmmGenerateLanguageImpl", new Runnable() {
            @Override
            public void run() {
                // TX.requiresNew gives the upgrade its own transaction, apart from any surrounding
                // one.
                try (TXHandle h = TX.requiresNew()) {
                    UpgradeResult upgradeResult = new UpgradeResult();
                    try {
                        upgradeResult = PermissionByAppEntNumUpgrade.appendPermByAppEntNumMapUpgrade();
                    } finally {
                        // Checked in finally, so rollback is marked before the handle closes, on
                        // normal and exceptional exit alike.
                        if (!upgradeResult.isSuccess()) {
                            h.markRollback();
                        }
                    }
                }
            }
        });
        // A fresh result is returned; nothing from the scheduled upgrade is carried into it.
        return new UpgradeResult();
    }
}
