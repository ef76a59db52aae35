/*
 * Checks that project managers with an assigned user are moved to the user column, while the
 * others keep their manager id.
 */
package kd.mmc.fmm.mservice;

import static kd.mmc.TestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.mmc.TestSupport;

class ProjectManagerUpgradeServiceImplTest {

    @Test
    void movesManagersWithAUserAndKeepsTheOthers() throws Exception {
        TestSupport.reset("{}");
        // Manager 7 maps to user 70, so rows 11 and 12 move; manager 8 has no mapping and row 14
        // with 0 stays all zero.
        TestSupport.sql("scm", "INSERT INTO t_pmpd_project_mcc(fid, fpjmanagerid) VALUES (11, 7), (12, 7), (13, 8), (14, 0)",
                "INSERT INTO t_pmpd_asspjmginfo VALUES (7, 70)");

        assertTrue(new ProjectManagerUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "scm", "").isSuccess());

        assertEquals("[[11, 0, 70], [12, 0, 70], [13, 8, 0], [14, 0, 0]]",
                rows("scm", "SELECT fid, fpjmanagerid, fpjmanagersys FROM t_pmpd_project_mcc ORDER BY fid").toString());
    }
}
