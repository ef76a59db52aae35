/*
 * Runs five upgrade services and checks what each writes or reports. Each test first passes reset
 * a JSON map of entity names to rows. Some tests also pass SQL to sql for the "scm" route and read
 * results back with rows. Every service is called with the same four arguments ("1", "1", "scm",
 * ""). The test then checks the UpgradeResult and the resulting EntityStore tables or SQL rows.
 */
package kd.mmc.fmm.mservice;

import static kd.mmc.TestSupport.reset;
import static kd.mmc.TestSupport.rows;
import static kd.mmc.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.EntityStore;
import kd.bos.service.upgrade.UpgradeResult;

/** The milestone template, permission, WBS sync, task responsible person and task type upgrades. */
class UpgradeJobsTest {

    @Test
    void milestoneTemplatesUpgrade() throws Exception {
        // Two template rows are seeded, but the test checks only the success flag and the exact
        // log text, not any template data.
        reset("{\"pmpd_milestonetpl\":[{\"id\":1},{\"id\":2}]}");
        UpgradeResult result = new MilestoneTplDataUpdateServiceImpl().beforeExecuteSqlWithResult("1", "1", "scm", "");
        assertTrue(result.isSuccess());
        assertEquals("data update successfully.", result.getLog());
    }

    @Test
    void permissionMappingsRecordedOnceAcrossReruns() throws Exception {
        reset("{\"bos_devportal_bizapp\":[{\"id\":1,\"number\":\"fmm\"},{\"id\":2,\"number\":\"pdm\"},"
                + "{\"id\":3,\"number\":\"mpdm\"},{\"id\":4,\"number\":\"prop\"},{\"id\":5,\"number\":\"sbd\"}]}");
        // The second run over the same five apps must add nothing, because the count of 8 below is
        // the count after both runs.
        new PermissionByAppEntNumServiceImpl().beforeExecuteSqlWithResult("1", "1", "scm", "");
        new PermissionByAppEntNumServiceImpl().beforeExecuteSqlWithResult("1", "1", "scm", "");
        assertEquals(8, EntityStore.table("perm_appentnummap").size());
        // One known mapping: app id 1 (number fmm) with entity fmm_programe must point to
        // permappid 4, the app whose number is prop.
        assertTrue(EntityStore.table("perm_appentnummap").values().stream().anyMatch(m -> "1".equals(m.get("appid"))
                && "fmm_programe".equals(m.get("entitynum")) && "4".equals(m.get("permappid"))));
    }

    /** 1 and 2 are unversioned, 3 is versioned, 4 is in bd_wbs already. */
    @Test
    void wbsCopiedOnlyWhenUnversionedAndNew() throws Exception {
        // The org comes two ways: as a createorg object (100) on WBS 1 and as a flat org_id (200)
        // on WBS 2. WBS 2 carries version id 0 and still counts as unversioned.
        reset("{\"pmts_wbs\":[{\"id\":1,\"number\":\"W1\",\"createorg\":{\"id\":100},\"projectnum\":{\"id\":7}},"
                + "{\"id\":2,\"number\":\"W2\",\"org_id\":200,\"version\":{\"id\":0}},{\"id\":3,\"version\":{\"id\":9}},"
                + "{\"id\":4}],\"bd_wbs\":[{\"id\":4,\"number\":\"OLD\"}]}");
        // These SQL rows are where the service records, per WBS, the synced id and the success
        // flag read back below.
        sql("scm", "insert into t_pmts_wbs (fid) values (1),(2),(3),(4)");
        new SyncSysWbsServiceImpl().beforeExecuteSqlWithResult("1", "1", "scm", "");
        // WBS 3 is left out because it is versioned. WBS 4 stays because it was already present.
        assertEquals(List.of(1L, 2L, 4L), EntityStore.table("bd_wbs").keySet().stream().sorted().toList());
        assertEquals("W1", EntityStore.table("bd_wbs").get(1L).get("number"));
        // The project on the copy is the id of the source's projectnum object, so 7 becomes the
        // Long 7.
        assertEquals(7L, EntityStore.table("bd_wbs").get(1L).get("project"));
        // The existing bd_wbs row 4 must keep its number OLD rather than being overwritten with
        // source data.
        assertEquals("OLD", EntityStore.table("bd_wbs").get(4L).get("number"));
        // Only the two copied rows get fsyswbsid set to their own id and flag "1". The versioned 3
        // and the already present 4 both keep 0 and "0".
        assertEquals(List.of(List.of(1L, 1L, "1"), List.of(2L, 2L, "1"), List.of(3L, 0L, "0"), List.of(4L, 0L, "0")),
                rows("scm", "select fid, fsyswbsid, fsyncsucess from t_pmts_wbs order by fid"));
        // Rows of any other entity map to "" and would break this equality. So exactly two use
        // ranges must exist, one per copied WBS, with orgs 100 and 200.
        assertEquals(List.of("1 100", "2 200"), EntityStore.table("bd_basedata_userange").values().stream()
                .map(r -> r.get("entity").equals("bd_wbs") ? r.get("dataid") + " " + r.get("org") : "").sorted().toList());
    }

    @Test
    void taskUsersFromResponsiblePerson() throws Exception {
        // Tasks 1 and 2 share responsible person 5, whose user is 90. Task 3 has no responsible
        // person.
        reset("{\"pmts_task\":[{\"id\":1,\"responsperson\":{\"id\":5,\"user\":{\"id\":90}}},"
                + "{\"id\":2,\"responsperson\":{\"id\":5,\"user\":{\"id\":90}}},{\"id\":3}]}");
        sql("scm", "insert into t_pmts_task values (1, 5, 0), (2, 5, 0), (3, 0, 33)");
        UpgradeResult result = new TaskResponsPersonUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "scm", "");
        assertTrue(result.isSuccess());
        // Tasks 1 and 2 must end with user 90. Task 3 must keep 33, the value its SQL row was
        // inserted with.
        assertEquals(List.of(List.of(90L), List.of(90L), List.of(33L)), rows("scm", "select fresponspersonsys from t_pmts_task order by fid"));
    }

    @Test
    void taskTypeUseRangesPresetAndMissingIdsReported() throws Exception {
        reset("{}");
        sql("scm", "insert into t_fmm_tasktypedefine values (2461802562693632000), (2461802246250172416),"
                + " (2461800138209759232), (2461801347293384704)");
        TaskTypeDefPreInsUpgradeServiceImpl service = new TaskTypeDefPreInsUpgradeServiceImpl();
        // This service works in afterExecuteSqlWithResult, unlike the others, which are called
        // through beforeExecuteSqlWithResult.
        UpgradeResult result = service.afterExecuteSqlWithResult("1", "1", "scm", "");
        // Four ids are present, but the service expects one more, so the run fails. Its error info
        // must name the absent id.
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("2461802817153667072"));
        // The failed run still writes use ranges for the four ids that are present.
        assertEquals(4, EntityStore.table("bd_basedata_userange").size());
        sql("scm", "insert into t_fmm_tasktypedefine values (2461802817153667072)");
        result = service.afterExecuteSqlWithResult("1", "1", "scm", "");
        assertTrue(result.isSuccess(), result.getErrorInfo());
        // After the missing id is inserted, the rerun succeeds and the total is 5, not 9. The
        // first four ranges are therefore not written again.
        assertEquals(5, EntityStore.table("bd_basedata_userange").size());
        // Every range is for fmm_tasktypedef and org 100000. The org is compared as a Long, so an
        // Integer value would fail.
        assertTrue(EntityStore.table("bd_basedata_userange").values().stream()
                .allMatch(r -> "fmm_tasktypedef".equals(r.get("entity")) && Long.valueOf(100000L).equals(r.get("org"))));
    }
}
