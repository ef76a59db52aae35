/*
 * Runs after the upgrade SQL and copies each plan template type from t_pmts_wbsmtype (scm) into
 * the sys assistant-data tables t_bas_assistantdataentry and t_bas_assistantdataentry_L. Each
 * type's id is reused as the entry id and the master id. The code reads every type first, then
 * removes the ids that already have an entry, and inserts the rest in one new transaction. Types
 * inserted by an earlier run are therefore not inserted again.
 */
package kd.mmc.fmm.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @desc: 计划模板类型升级处理
 *        为尚不存在对应辅助资料的计划模板类型创建辅助资料数据
 */
public class PlanTemplateTypeUpgradeServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        List<Map<String, Object>> dataList = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        // The zh_CN localized name is used unless it is null, empty or a single space, in which
        // case the base-table name is used.
        try (DataSet dataSet = DB.queryDataSet(PlanTemplateTypeUpgradeServiceImpl.class.getName(),
                DBRoute.of("scm"),
                "SELECT A.FId id, A.fcreateorgid createorg, A.fnumber number, CASE WHEN B.fname IS NULL THEN A.fname"
                        + " WHEN B.fname = '' THEN A.fname WHEN B.fname = ' ' THEN A.fname ELSE B.fname END name, A.fcontent content"
                        + " FROM t_pmts_wbsmtype A LEFT JOIN t_pmts_wbsmtype_L B ON B.FId=A.FId AND B.FLocaleId='zh_CN'")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> modeType = new HashMap<>();
                // ids runs parallel to dataList and is whittled down to the types that still need
                // an entry.
                ids.add(row.getLong("id"));
                modeType.put("id", row.getLong("id"));
                modeType.put("name", row.getString("name"));
                modeType.put("number", row.getString("number"));
                modeType.put("content", row.getString("content"));
                modeType.put("createorg", row.getLong("createorg"));
                dataList.add(modeType);
            }
        }
        // With no types there is nothing to look up or insert, and the default result is returned.
        if (dataList.isEmpty()) {
            return upgradeResult;
        }
        SqlBuilder querySql = new SqlBuilder();
        // A single IN query checks every type id against the existing entry ids.
        querySql.appendIn("select fentryid from t_bas_assistantdataentry where fentryid ", ids);
        try (DataSet dataSet = DB.queryDataSet("t_bas_assistantdataentry", DBRoute.of("sys"), querySql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // The argument is a Long, not an int, so this is remove(Object) and drops the
                // matching id rather than the element at an index.
                ids.remove(row.getLong("fentryid"));
            }
        }
        // Both batch inserts share this transaction; any exception marks rollback and is rethrown,
        // so an entry row is never kept without its locale row.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                List<Object[]> objParams = new ArrayList<>(8);
                List<Object[]> objLParams = new ArrayList<>(8);
                for (Map<String, Object> modelType : dataList) {
                    if (ids.contains(modelType.get("id"))) {
                        // Values follow the column order of the insert below: creating org, fixed
                        // group id, modifier and creator as the current user, ctrl strategy, leaf
                        // flag, full name, long number, level 1, description, seq 0, modify and
                        // create dates, enable, status, name, number, then the type id as both
                        // entry id and master id.
                        Object[] objParam = new Object[19];
                        objParam[0] = modelType.get("createorg");
                        objParam[1] = 2086426347629971456L;
                        objParam[2] = RequestContext.get().getCurrUserId();
                        objParam[3] = RequestContext.get().getCurrUserId();
                        objParam[4] = "6";
                        objParam[5] = "1";
                        objParam[6] = modelType.get("name");
                        objParam[7] = modelType.get("number");
                        objParam[8] = 1;
                        objParam[9] = modelType.get("content");
                        objParam[10] = 0;
                        objParam[11] = new Date();
                        objParam[12] = new Date();
                        objParam[13] = "1";
                        objParam[14] = "C";
                        objParam[15] = modelType.get("name");
                        objParam[16] = modelType.get("number");
                        objParam[17] = modelType.get("id");
                        objParam[18] = modelType.get("id");
                        objParams.add(objParam);

                        // Locale row: entry id, full name, description, name, locale zh_CN and a
                        // generated string primary key.
                        Object[] objLParam = new Object[6];
                        objLParam[0] = modelType.get("id");
                        objLParam[1] = modelType.get("name");
                        objLParam[2] = modelType.get("content");
                        objLParam[3] = modelType.get("name");
                        objLParam[4] = "zh_CN";
                        objLParam[5] = ID.genStringId();
                        objLParams.add(objLParam);
                    }
                }
                // Both lists grow together, so checking one is enough to skip both inserts when
                // every type already exists.
                if (!objParams.isEmpty()) {
                    DB.executeBatch(DBRoute.of("sys"),
                            "INSERT INTO t_bas_assistantdataentry(fcreateorgid,fgroupid,fmodifierid,fcreatorid,fctrlstrategy,fisleaf,ffullname,flongnumber,flevel,fdescription,fseq,fmodifydate,fcreatedate,fenable,fstatus,fname,fnumber,fentryid,fmasterid) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", objParams);
                    DB.executeBatch(DBRoute.of("sys"),
                            "INSERT INTO t_bas_assistantdataentry_L(fentryid,ffullname,fdescription,fname,FLocaleId,Fpkid) VALUES (?,?,?,?,?,?)", objLParams);
                }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        return upgradeResult;
    }
}
