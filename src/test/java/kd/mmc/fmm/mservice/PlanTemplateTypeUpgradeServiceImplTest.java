/*
 * Checks that plan template types from scm are copied into the sys assistant data table and its
 * locale table, and that a failure in the second insert leaves neither table written.
 */
package kd.mmc.fmm.mservice;

import static kd.mmc.TestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.mmc.TestSupport;

class PlanTemplateTypeUpgradeServiceImplTest {

    @Test
    void copiesNewTypesWithTheirChineseNameUnlessBlank() throws Exception {
        TestSupport.reset("{}");
        // Type 1 has a Chinese name, type 2 a blank one, and type 3 none.
        TestSupport.sql("scm", "INSERT INTO t_pmts_wbsmtype VALUES (1, 10, 'T1', 'base1', 'c1'), (2, 10, 'T2', 'base2', 'c2'),"
                        + " (3, 10, 'T3', 'base3', 'c3')",
                "INSERT INTO t_pmts_wbsmtype_L VALUES (1, 'zh_CN', '中文1'), (2, 'zh_CN', ' ')");
        // Entry 3 already exists, so type 3 is not copied and that row keeps its own values.
        TestSupport.sql("sys", "INSERT INTO t_bas_assistantdataentry(fentryid, fname) VALUES (3, 'kept')");

        new PlanTemplateTypeUpgradeServiceImpl().afterExecuteSqlWithResult("1", "1", "sys", "");

        // A blank Chinese name falls back to the base name, so type 2 gets base2, and the master
        // id equals the entry id.
        assertEquals("[[1, 1, 10, T1, 中文1, 2086426347629971456], [2, 2, 10, T2, base2, 2086426347629971456], [3, 0, 0, null, kept, 0]]",
                rows("sys", "SELECT fentryid, fmasterid, fcreateorgid, fnumber, fname, fgroupid FROM t_bas_assistantdataentry ORDER BY fentryid").toString());
        // Only the two new entries get a zh_CN locale row, carrying the type's description.
        assertEquals("[[1, 中文1, c1, zh_CN], [2, base2, c2, zh_CN]]",
                rows("sys", "SELECT fentryid, fname, fdescription, flocaleid FROM t_bas_assistantdataentry_L ORDER BY fentryid").toString());
    }

    @Test
    void bothInsertsRollBackTogether() throws Exception {
        TestSupport.reset("{}");
        TestSupport.sql("scm", "INSERT INTO t_pmts_wbsmtype VALUES (4, 10, 'T4', 'base4', 'c4')");
        // a stray locale row makes the second insert fail
        TestSupport.sql("sys", "INSERT INTO t_bas_assistantdataentry_L(fpkid, fentryid, flocaleid) VALUES ('x', 4, 'zh_CN')");

        // The failure surfaces as an exception from the service.
        assertThrows(RuntimeException.class, () -> new PlanTemplateTypeUpgradeServiceImpl().afterExecuteSqlWithResult("1", "1", "sys", ""));
        // The first insert is undone as well, so no main row remains.
        assertEquals("[]", rows("sys", "SELECT fentryid FROM t_bas_assistantdataentry").toString());
    }
}
