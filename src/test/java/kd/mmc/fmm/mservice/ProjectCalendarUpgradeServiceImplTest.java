/*
 * Runs the project calendar upgrade on a small store and checks the log counts, the new calendar's
 * rest days, expiry fields and work dates, the calendar settings of orgs 2 and 3, and the org rows
 * added for org 2. It then checks that a rerun adds no second org row.
 */
package kd.mmc.fmm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Launcher;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.mmc.TestSupport;
import org.junit.jupiter.api.Test;

class ProjectCalendarUpgradeServiceImplTest {

    /** Org 2 is missing from the tree (parent 1 is a production org); org 3 already has a setting. */
    @Test
    void upgradesCalendarsOrgsAndSettings() throws Exception {
        TestSupport.reset("""
            {"bos_org_structure": [{"id": 11, "org": 1, "parent": 0, "view": 4},
              {"id": 12, "org": 2, "parent": 1, "view": 16, "isctrlunit": true}],
             "mpdm_org_workcenter_tree": [{"id": 21, "org": 1, "type": "A"}, {"id": 22, "org": 3, "type": "A"}],
             "mpdm_calendar": [{"id": 5, "number": "C2"}],
             "mpdm_calendarset": [{"id": 31, "org": 3, "objecttype": "A", "entryentity": [{"id": 32, "seq": 1, "calendar": 5}]}],
             "pmbd_calendar": [{"id": 41, "number": "C1", "isfault": true, "createorg": 2, "mondayradio": "3",
                "tuesdayradio": "1", "expirstartdate": "2024-03-01", "expirendate": "2025-12-31"},
              {"id": 42, "number": "C2", "createorg": 2}, {"id": 43, "number": "C3", "isfault": true, "createorg": 3}],
             "pmbd_calendarexpr": [{"id": 51, "pjcalendar": 41, "workdate": "2024-05-01", "datetype": "3", "settype": "hand"},
              {"id": 52, "pjcalendar": 41, "workdate": "2024-05-02", "datetype": "1", "settype": "auto"}]}""");
        // The result log is JSON carrying the counts and a message.
        String log = new ProjectCalendarUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "scm", "").getLog();
        JSONObject result = JSON.parseObject(log);
        // Three source calendars, two saved: C2 collides with the existing calendar number and the
        // message names it.
        assertEquals(3, result.getIntValue("totalCount"));
        assertEquals(2, result.getIntValue("successCount"));
        assertTrue(result.getString("message").contains("C2"), log);

        DynamicObject c1 = one("mpdm_calendar", new QFilter("number", "=", "C1"));
        // Monday radio "3" is expected to become full rest and Tuesday "1" half rest; the expiry
        // dates 2024-03-01 and 2025-12-31 become the year and month texts "2024", "3", "2025",
        // "12".
        assertEquals(List.of(true, false, false, true, "2024", "3", "2025", "12"), List.of(c1.get("ismonrest"),
            c1.get("ishalfmonrest"), c1.get("istuerest"), c1.get("ishalftuerest"), c1.get("expiringyearfrom"),
            c1.get("expiringmonthfrom"), c1.get("expiringyearto"), c1.get("expiringmonthto")));
        // Both work dates of C1 become calendar entries, numbered 1 and 2 in date order.
        assertEquals(List.of(List.of(c1.getPkValue(), 1), List.of(c1.getPkValue(), 2)),
            TestSupport.rows("scm", "SELECT fid, fseq FROM t_mpdm_calendarentry ORDER BY fworkdate"));

        // Org 2 had no setting, so a new one is created with one entry pointing at C1.
        DynamicObjectCollection entries = one("mpdm_calendarset", new QFilter("org", "=", 2L))
            .getDynamicObjectCollection("entryentity");
        assertEquals(1, entries.size());
        assertEquals(c1.getPkValue(), entries.get(0).getLong("calendar_id"));
        DynamicObjectCollection dates = entries.get(0).getDynamicObjectCollection("dateentry");
        // Only the hand-set date 2024-05-01 is carried over, not the auto one.
        assertEquals(List.of("3", "2024-05-01"), List.of(dates.get(0).get("datetype"), Launcher.plain(dates.get(0).get("workdate"))));
        assertEquals(1, dates.size());

        DynamicObjectCollection org3 = one("mpdm_calendarset", new QFilter("org", "=", 3L)).getDynamicObjectCollection("entryentity");
        // The existing entry keeps seq 1 and the new entry gets 2, pointing at the new C3.
        assertEquals(List.of(1L, 2), List.of(org3.get(0).get("seq"), org3.get(1).get("seq")));
        assertEquals(one("mpdm_calendar", new QFilter("number", "=", "C3")).getPkValue(), org3.get(1).getLong("calendar_id"));

        DynamicObject org2 = one("bos_org_structure", new QFilter("org", "=", 2L).and("view", "=", 4L));
        // Org 2 gains a row in view 4 under parent 1, with isctrlunit carried over.
        assertEquals(List.of(1L, true), List.of(org2.getLong("parent_id"), org2.get("isctrlunit")));
        // Org 2 also gains a work center tree row.
        one("mpdm_org_workcenter_tree", new QFilter("org", "=", 2L));

        // A rerun saves nothing (every number is taken) and adds no org row.
        new ProjectCalendarUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "scm", "");
        // one() fails unless exactly one row is found, which shows the rerun made no duplicate.
        one("bos_org_structure", new QFilter("org", "=", 2L).and("view", "=", 4L));
    }

    /**
     * Fails the test, naming the entity, unless the filter finds exactly one object.
     */
    private static DynamicObject one(String entity, QFilter filter) {
        List<DynamicObject> found = EntityStore.find(entity, new QFilter[]{filter});
        assertEquals(1, found.size(), entity);
        return found.get(0);
    }
}
