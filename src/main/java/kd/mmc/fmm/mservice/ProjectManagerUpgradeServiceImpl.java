/*
 * Before the upgrade SQL runs, moves each project's project manager record into the system-user
 * column. It reads every row of t_pmpd_project_mcc with a nonzero fpjmanagerid and groups the
 * project ids by that manager record id. It then looks up the user id for those records in
 * t_pmpd_asspjmginfo and issues one update per manager. Everything runs synchronously on the "scm"
 * route, so the method reports success whenever no exception escapes.
 */
package kd.mmc.fmm.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 升级任务：项目表项目经理更新到系统项目经理
 */
public class ProjectManagerUpgradeServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The migration runs inline before the result is built, so a database exception leaves
        // this method instead of producing a result.
        this.updateProjectManager();
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        return upgradeResult;
    }

    private void updateProjectManager() {
        // 查询数据库，取出项目表中已设置的项目经理
        DBRoute dbRoute = DBRoute.of("scm");
        // key：项目经理档案id，value：待更新项目list
        Map<Long, List<Object>> updateMap = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Rows whose fpjmanagerid is 0 are skipped, so only projects that already point at a
        // manager record are collected.
        sqlBuilder.append("select fid, fpjmanagerid from t_pmpd_project_mcc where fpjmanagerid != ?", 0L);

        try (DataSet ds = DB.queryDataSet(ProjectManagerUpgradeServiceImpl.class.getName(), dbRoute, sqlBuilder)){
            for (Row row : ds) {
                // Column 1 is the manager record id and column 0 is the project id; projects 11
                // and 12 that both have manager 7 give {7: [11, 12]}.
                List<Object> projectIdList = updateMap.computeIfAbsent(row.getLong(1), k -> new ArrayList<>(16));
                projectIdList.add(row.getLong(0));
            }
        }

        // With no managed projects the IN list below would be empty, so the method stops before
        // building it.
        if (updateMap.size() == 0){
            return;
        }

        // 使用sql查询项目经理档案对应的系统人员id
        SqlBuilder managerSqlBuilder = new SqlBuilder();
        managerSqlBuilder.append("select fid, fpjmguserid from t_pmpd_asspjmginfo where ");
        managerSqlBuilder.appendIn("fid",updateMap.keySet().toArray(new Long[0]));

        // key：项目经理档案id，value：系统人员id
        Map<Long, Long> managerToUserMap = new HashMap<>(16);
        DBRoute scmDbRoute = DBRoute.of("scm");
        try (DataSet ds = DB.queryDataSet(ProjectManagerUpgradeServiceImpl.class.getName()+"querymanager", scmDbRoute, managerSqlBuilder)){
            for (Row row : ds) {
                managerToUserMap.put(row.getLong("fid"),row.getLong("fpjmguserid"));
            }
        }

        // Only managers found in t_pmpd_asspjmginfo are visited, so projects whose manager has no
        // row there keep their fpjmanagerid unchanged.
        for (Map.Entry<Long, Long> managerToUserEntry : managerToUserMap.entrySet()) {
            Long managerId = managerToUserEntry.getKey();
            SqlBuilder updateBuilder = new SqlBuilder();
            // Each update writes the user id and also resets fpjmanagerid to 0, so a later run's
            // first query no longer selects these projects.
            updateBuilder.append("update t_pmpd_project_mcc set fpjmanagersys = ?, fpjmanagerid = ? where",managerToUserEntry.getValue(),0L);
            updateBuilder.appendIn("fid",updateMap.get(managerId));
            DB.execute(dbRoute,updateBuilder);
        }

    }
}
