/*
 * Moves personnel-resource references in scm business tables over to system user references,
 * matching each resource to a user by their shared number. getResIdToUserIdMap builds the resource
 * id to user id map from t_pmbd_ep_hm_res_po (scm) and t_SEC_User (sys). The hook then passes that
 * map to updateBusinessData or updateTwoField, once per table. Each update writes the user id into
 * the companion column and sets the resource column to 0. Both select only non-zero resource
 * columns, so a second run skips rows already moved.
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
import kd.bos.threads.ThreadPools;

/**
 * 按编码将人员资源匹配到系统用户，并把业务表中的人员资源字段迁移到对应的用户字段
 */
public class EnterpriseUserUpgradeServiceImpl implements IUpgradeService {
    /**
     * Runs before the upgrade SQL; the returned result is marked successful whatever the migration
     * below does.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        // The migration is handed to ThreadPools.executeOnce, keyed by this class's simple name.
        ThreadPools.executeOnce(EnterpriseUserUpgradeServiceImpl.class.getSimpleName(), new Runnable() {
            @Override
            public void run() {
                Map<Long, Long> resIdToUserIdMap = getResIdToUserIdMap();
                // An empty map means no resource number matched a user number, so no table is
                // touched.
                if (resIdToUserIdMap.size() > 0) {
                    DBRoute scmRoute = DBRoute.of("scm");
                    // Argument order is row key column, resource column, new user column, table;
                    // tables keyed by fentryid pass that instead of fid.
                    updateBusinessData(scmRoute, resIdToUserIdMap, "fid", "femployeeid", "femployeesys", "t_fmm_license");
                    // Tables with two resource columns go through updateTwoField so that each row
                    // gets one statement covering both columns.
                    updateTwoField(scmRoute, resIdToUserIdMap, "fid", "fapplicantid", "fratifierid", "fapplicantsys", "fratifiersys", "t_fmm_prochanges");
                    updateBusinessData(scmRoute, resIdToUserIdMap, "fentryid", "fpnumber", "fpnumbersys", "t_pmbd_orgprosentry");
                    updateBusinessData(scmRoute, resIdToUserIdMap, "fentryid", "fhsuser", "fhsusersys", "t_pmts_task_hs");
                    updateBusinessData(scmRoute, resIdToUserIdMap, "fid", "fresponspersonid", "fresponspersonsys", "t_pmts_wbs");
                    updateBusinessData(scmRoute, resIdToUserIdMap, "fentryid", "fjobnumberid", "fjobnumbersys", "t_pmts_orgprosentry");
                    updateTwoField(scmRoute, resIdToUserIdMap, "fid", "fpreparedby", "fresponspersonid", "fpreparedbysys", "fresponspersonsys", "t_pmts_plan_model");
                    updateBusinessData(scmRoute, resIdToUserIdMap, "fentryid", "ftresponsperson", "ftresponspersonsys", "t_pmts_tasktpentryentitys");
                }
            }
        });
        upgradeResult.setSuccess(true);
        return upgradeResult;
    }

    /**
     * 逐行更新人员资源相关字段(两个字段)
     *
     * @param scmRoute      scm库db连接
     * @param resIdToUserId 人员资源id与用户id对应关系
     * @param fid           数据id
     * @param fieldOne        关联字段1
     * @param fieldTwo        关联字段2
     * @param fnewOne        新建字段1
     * @param fnewTwo        新建字段2
     * @param table         更新表
     */
    private void updateTwoField(DBRoute scmRoute, Map<Long, Long> resIdToUserId, String fid, String fieldOne, String fieldTwo, String fnewOne, String fnewTwo, String table) {
        // Selects rows where either column is non-zero, so a row with one column already cleared
        // still comes back for the other.
        SqlBuilder selectbuilder = new SqlBuilder();
        selectbuilder.append("select " + fid + ", " + fieldOne + ", " + fieldTwo + " from " + table + " where " + fieldOne + " != ? or " + fieldTwo + " != ?", 0L, 0L);
        try (DataSet ds = DB.queryDataSet(EnterpriseUserUpgradeServiceImpl.class.getName(), scmRoute, selectbuilder)) {
            for (Row row : ds) {
                // Rows where neither value has a mapped user are left unchanged.
                if (!resIdToUserId.containsKey(row.get(1)) && !resIdToUserId.containsKey(row.get(2)))
                    continue;
                SqlBuilder updateBuilder = new SqlBuilder();
                updateBuilder.append("update " + table + " set ");
                // needSplit records that the first pair was written, so a comma is needed before
                // the second pair; for example, if only fieldTwo matches, the statement is "update
                // table set fnewTwo = ? , fieldTwo = ? where fid = ?".
                boolean needSplit = false;
                if (resIdToUserId.containsKey(row.get(1))) {
                    updateBuilder.append(fnewOne + " = ?", resIdToUserId.get(row.get(1)));
                    updateBuilder.append(" , ");
                    updateBuilder.append(fieldOne + " = ?", 0L);
                    needSplit = true;
                }
                if (resIdToUserId.containsKey(row.get(2))) {
                    if (needSplit)
                        updateBuilder.append(" , ");
                    updateBuilder.append(fnewTwo + " = ?", resIdToUserId.get(row.get(2)));
                    updateBuilder.append(" , ");
                    updateBuilder.append(fieldTwo + " = ?", 0L);
                }
                // Each qualifying row is updated by its own statement keyed on the id in column 0.
                updateBuilder.append(" where " + fid + " = ?", row.get(0));
                DB.execute(scmRoute, updateBuilder);
            }
        }
    }

    /**
     * 批量更新人员资源相关字段(一个字段)
     *
     * @param scmRoute      scm库db连接
     * @param resIdToUserId 人员资源id与用户id对应关系
     * @param fid           数据id
     * @param fres          关联字段
     * @param fnewfield     新建字段
     * @param table         更新表
     */
    private void updateBusinessData(DBRoute scmRoute, Map<Long, Long> resIdToUserId, String fid, String fres, String fnewfield, String table) {
        // Groups row keys by resource id so that each resource needs one update; rows 11 and 12
        // both holding resource 5 give {5=[11, 12]} and one statement with "in (11, 12)".
        Map<Long, List<Object>> updateMap = new HashMap<>(16);
        SqlBuilder selectbuilder = new SqlBuilder();
        // Rows whose resource column is already 0 were migrated earlier or never set, and are
        // skipped.
        selectbuilder.append("select  " + fid + ", " + fres + " from " + table + " where " + fres + " != ?", 0L);
        try (DataSet ds = DB.queryDataSet(EnterpriseUserUpgradeServiceImpl.class.getName(), scmRoute, selectbuilder)) {
            for (Row row : ds) {
                List<Object> rowKeyList = updateMap.computeIfAbsent(row.getLong(1), k -> new ArrayList<>(16));
                rowKeyList.add(row.getLong(0));
            }
        }
        if (updateMap.size() == 0)
            return;
        // Resource ids with no matching user keep their value and get no statement.
        for (Map.Entry<Long, List<Object>> updateEntry : updateMap.entrySet()) {
            Long resId = updateEntry.getKey();
            if (resIdToUserId.containsKey(resId)) {
                SqlBuilder updateBuilder = new SqlBuilder();
                // The user id goes into the new column and the resource column is set to 0 in the
                // same statement, so a rerun no longer selects these rows.
                updateBuilder.append("update " + table + " set " + fnewfield + " = ? , " + fres + " = ? where ",
                        resIdToUserId.get(resId), 0L);
                updateBuilder.appendIn(fid, updateEntry.getValue());
                DB.execute(scmRoute, updateBuilder);
            }
        }
    }

    /**
     * 按编码获取人员资源id与用户id对应关系
     *
     * @return 人员资源id与用户id对应关系
     */
    private static Map<Long, Long> getResIdToUserIdMap() {
        // The result maps a resource id to a user id, and only for numbers found in both tables.
        Map<Long, Long> resToUserMap = new HashMap<>(1);
        DBRoute scmDbRoute = DBRoute.of("scm");
        SqlBuilder enterSqlBuilder = new SqlBuilder();
        // Resources with id 0 are excluded.
        enterSqlBuilder.append("select fid, fnumber from t_pmbd_ep_hm_res_po where fid != ?", 0L);
        Map<String, Long> numberToResMap = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet(EnterpriseUserUpgradeServiceImpl.class.getName() + "queryenter", scmDbRoute, enterSqlBuilder)) {
            for (Row row : ds) {
                // When several resources share a number, the first one the query returns is kept;
                // the query has no ORDER BY, so which one is kept is not fixed.
                if (!numberToResMap.containsKey(row.getString("fnumber"))) {
                    numberToResMap.put(row.getString("fnumber"), row.getLong("fid"));
                }
            }
        }
        // The user query runs only when there are resource numbers, so the IN list is never empty.
        if (numberToResMap.size() > 0) {
            DBRoute sysDbRoute = DBRoute.of("sys");
            SqlBuilder userSqlBuilder = new SqlBuilder();
            userSqlBuilder.append("select fid, fnumber from t_SEC_User where ");
            userSqlBuilder.appendIn("fnumber ", numberToResMap.keySet().toArray(new String[0]));
            Map<String, Long> userNumberToIdMap = new HashMap<>(16);
            try (DataSet ds = DB.queryDataSet(EnterpriseUserUpgradeServiceImpl.class.getName() + "queryuser", sysDbRoute, userSqlBuilder)) {
                for (Row row : ds) {
                    // A duplicated user number likewise keeps its first user id.
                    if (!userNumberToIdMap.containsKey(row.getString("fnumber"))) {
                        userNumberToIdMap.put(row.getString("fnumber"), row.getLong("fid"));
                    }
                }
            }
            // Joins on number: resource 101 with number E001 and user 900 with number E001 give
            // the entry 101 -> 900; resources whose number has no user are dropped.
            for (Map.Entry<String, Long> numberToResEntry : numberToResMap.entrySet()) {
                if (userNumberToIdMap.containsKey(numberToResEntry.getKey())) {
                    resToUserMap.put(numberToResEntry.getValue(), userNumberToIdMap.get(numberToResEntry.getKey()));
                }
            }
        }
        return resToUserMap;
    }
}
