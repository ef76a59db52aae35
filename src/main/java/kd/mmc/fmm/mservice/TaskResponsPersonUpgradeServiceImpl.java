/*
 * Before the upgrade SQL runs, fills the system-user column of tasks from their responsible
 * person. It queries pmts_task for tasks with a nonzero responsible person, together with that
 * person's user id. It reduces the rows to one user id per person and updates t_pmts_task on the
 * "scm" route one person at a time. The work runs through ThreadPools.executeOnce, so the success
 * result is returned before the updates finish and says nothing about their outcome.
 */
package kd.mmc.fmm.mservice;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;

public class TaskResponsPersonUpgradeServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        ThreadPools.executeOnce(TaskResponsPersonUpgradeServiceImpl.class.getSimpleName(), new Runnable() {
            @Override
            public void run() {
                DBRoute scm = DBRoute.of("scm");
                // responsperson.user is read under the alias responspersonsys, which the stream
                // below uses as the map value.
                DynamicObjectCollection resColl = QueryServiceHelper.query("pmts_task", "responsperson, responsperson.user responspersonsys", new QFilter[]{new QFilter("responsperson", "is not null", null).and(new QFilter("responsperson", "!=", 0L))});
                if (!CollectionUtils.isEmpty(resColl)) {
                    // Many tasks share a person, so on duplicate keys the first value seen is
                    // kept; for example, rows (5, 90) and (5, 90) collapse to {5: 90}.
                    Map<Long, Long> personToUserMap = resColl.stream().collect(Collectors.toMap(
                            x -> x.getLong("responsperson"), x -> x.getLong("responspersonsys"), (o1, o2) -> o1));

                    for (Map.Entry<Long, Long> personToUserEntry : personToUserMap.entrySet()) {
                        SqlBuilder sqlBuilder = new SqlBuilder();
                        // One statement updates every task of that person, so each distinct person
                        // costs one round trip.
                        sqlBuilder.append("update t_pmts_task set fresponspersonsys = ? where fresponspersonid = ?", personToUserEntry.getValue(), personToUserEntry.getKey());
                        DB.execute(scm, sqlBuilder);
                    }
                }

            }
        });
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        return upgradeResult;
    }
}
