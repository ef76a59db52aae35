/*
 * Before the upgrade SQL runs, copies unversioned pmts_wbs records into bd_wbs when bd_wbs has no
 * row with the same id, then marks the copied source rows as synced. The work is handed to
 * ThreadPools.executeOnce, so the method returns without waiting for it. Loading, building and
 * saving the bd_wbs objects happen inside a new transaction. The source rows are flagged only
 * afterwards, through direct SQL on the dbKey route, and only when that transaction did not roll
 * back. pmtsDynList carries the copied source objects from the first phase to the second.
 */
package kd.mmc.fmm.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 升级执行sql前，同步pmts_wbs到bd_wbs
 */
public class SyncSysWbsServiceImpl implements IUpgradeService
{
    private static final Log logger = LogFactory.getLog(SyncSysWbsServiceImpl.class);

    /**
     * Schedules the sync with the class's simple name as the task key and returns at once, with an
     * UpgradeResult on which no field is set.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        ThreadPools.executeOnce(SyncSysWbsServiceImpl.class.getSimpleName(), new Runnable() {
            @Override
            public void run() {
                // Declared outside the transaction block so the flag updates after it can see
                // which records were copied; it stays empty when nothing needed copying.
                List<DynamicObject> pmtsDynList = new ArrayList<>();
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        long startTime = System.currentTimeMillis();
                        // Only unversioned WBS records qualify, meaning a null version or a
                        // version id of 0.
                        QFilter filter = new QFilter("version.id", "is null", null);
                        filter.or("version.id", "=", 0L);
                        List<Object> pmtsIdList = QueryServiceHelper.queryPrimaryKeys("pmts_wbs", new QFilter[]{filter}, null, -1);
                        // All existing bd_wbs ids except 0 are removed from the candidates; for
                        // example, candidates [1, 2, 3] with bd_wbs holding [2] leave [1, 3].
                        List<Object> bdIdList = QueryServiceHelper.queryPrimaryKeys("bd_wbs", new QFilter[]{new QFilter("id", "!=", 0L)}, null, -1);
                        pmtsIdList.removeAll(bdIdList);
                        if (!CollectionUtils.isEmpty(pmtsIdList)) {
                            // Converting to a Long[] requires every queried primary key to be a
                            // Long; otherwise an ArrayStoreException is thrown inside the try and
                            // handled by the catch.
                            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(pmtsIdList.toArray(new Long[pmtsIdList.size()]), "pmts_wbs");
                            List<DynamicObject> saveDynList = new ArrayList<>(dynamicObjectMap.size());
                            for (DynamicObject dataEntity : dynamicObjectMap.values()) {
                                DynamicObject bdWbsDyn = BusinessDataServiceHelper.newDynamicObject("bd_wbs");
                                // The target reuses the source id, which lets the removeAll check
                                // recognise it on a later run and lets the flag update store the
                                // same id as fsyswbsid.
                                bdWbsDyn.set("id",dataEntity.getLong("id"));
                                bdWbsDyn.set("masterid",dataEntity.getLong("masterid"));
                                bdWbsDyn.set("createorg",dataEntity.get("createorg"));
                                bdWbsDyn.set("useorg",dataEntity.get("useorg"));
                                bdWbsDyn.set("org",dataEntity.get("org"));
                                // ctrlstrategy and datasource get fixed char values for every
                                // copied record instead of values taken from the source.
                                bdWbsDyn.set("ctrlstrategy",'5');
                                bdWbsDyn.set("datasource",'2');
                                bdWbsDyn.set("status",dataEntity.get("status"));
                                bdWbsDyn.set("enable",dataEntity.get("enable"));
                                bdWbsDyn.set("number",dataEntity.get("number"));
                                bdWbsDyn.set("name",dataEntity.get("name"));
                                // References are copied as plain ids; the source's projectnum goes
                                // to project, and further down costobj goes to ischeck.
                                bdWbsDyn.set("project",dataEntity.getLong("projectnum.id"));
                                bdWbsDyn.set("parent",dataEntity.getLong("parent.id"));
                                bdWbsDyn.set("businessstate",dataEntity.get("businessstate"));
                                bdWbsDyn.set("ischeck",dataEntity.get("costobj"));
                                bdWbsDyn.set("creator",dataEntity.get("creator"));
                                bdWbsDyn.set("modifier",dataEntity.get("modifier"));
                                bdWbsDyn.set("createtime",dataEntity.get("createtime"));
                                bdWbsDyn.set("modifytime",dataEntity.get("modifytime"));
                                bdWbsDyn.set("longnumber",dataEntity.get("longnumber"));
                                bdWbsDyn.set("fullname",dataEntity.get("fullname"));
                                bdWbsDyn.set("isleaf", dataEntity.get("isleaf"));
                                bdWbsDyn.set("level", dataEntity.get("level"));

                                saveDynList.add(bdWbsDyn);
                                // The source object is added only after its target is built, so
                                // pmtsDynList matches saveDynList one to one.
                                pmtsDynList.add(dataEntity);
                            }
                            if (!CollectionUtils.isEmpty(saveDynList)) {
                                // The saved objects then go to baseDataAddnewHandler inside the
                                // same transaction, so a failure there also rolls back the save.
                                SaveServiceHelper.save(saveDynList.toArray(new DynamicObject[saveDynList.size()]));
                                BaseDataServiceHelper.baseDataAddnewHandler(saveDynList.toArray(new DynamicObject[saveDynList.size()]));
                            }
                        }
                        long endTime = System.currentTimeMillis();
                        logger.info("同步系统云wbs总耗时：" + (endTime - startTime) + "毫秒");
                    } catch (Exception e) {
                        logger.error("同步系统云wbs失败：", e);
                        pmtsDynList.clear();
                        h.markRollback();
                    }
                }
                // These updates run after the transaction handle has closed, on the dbKey route,
                // with one statement per copied record.
                if(!CollectionUtils.isEmpty(pmtsDynList)){
                    for (DynamicObject dynamicObject : pmtsDynList) {
                        SqlBuilder sqlb = new SqlBuilder();
                        // Each copied source row gets its own id as fsyswbsid and fsyncsucess set
                        // to "1".
                        sqlb.append("update t_pmts_wbs set ")
                                .append("fsyswbsid = ?", dynamicObject.get("id"))
                                .append(" , fsyncsucess = ?", "1")
                                .append("where fid = ?", dynamicObject.get("id"));
                        DB.execute(DBRoute.of(dbKey), sqlb);
                    }
                }

            }
        });
        return new UpgradeResult();
    }
}
