/*
 * Checks an upgrade that moves scm references to employee resources into user-id columns when the
 * resource's code matches a sys user, leaving unmatched references in place, and that running it
 * twice gives the same tables.
 */
package kd.mmc.fmm.mservice;

import static kd.mmc.TestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.mmc.TestSupport;

class EnterpriseUserUpgradeServiceImplTest {

    /**
     * Snapshot of the three rewritten tables as one string, so two runs can be compared with a
     * single assertEquals.
     */
    private static String tables() throws Exception {
        return rows("scm", "SELECT fid, femployeeid, femployeesys FROM t_fmm_license ORDER BY fid") + " "
                + rows("scm", "SELECT * FROM t_fmm_prochanges ORDER BY fid") + " "
                + rows("scm", "SELECT * FROM t_pmts_task_hs");
    }

    @Test
    void movesMatchedResourcesToUsersOnceAndKeepsUnmatchedOnes() throws Exception {
        TestSupport.reset("{}");
        // Resources 101 and 102 have codes that match users 900 and 901 below; no user has 103's
        // code, so its references keep 103 and get 0 as user.
        TestSupport.sql("scm", "INSERT INTO t_pmbd_ep_hm_res_po VALUES (101, 'E001'), (102, 'E002'), (103, 'E003')",
                "INSERT INTO t_fmm_license(fid, femployeeid) VALUES (1, 101), (2, 103)",
                "INSERT INTO t_fmm_prochanges(fid, fapplicantid, fratifierid) VALUES (1, 101, 103), (2, 103, 102)",
                "INSERT INTO t_pmts_task_hs(fentryid, fhsuser) VALUES (5, 102)");
        TestSupport.sql("sys", "INSERT INTO t_SEC_User VALUES (900, 'E001'), (901, 'E002')");

        new EnterpriseUserUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "scm", "");
        String moved = tables();
        // fid, fapplicantid, fratifierid, fapplicantsys, fratifiersys: only the matched column moves
        assertEquals("[[1, 0, 900], [2, 103, 0]] [[1, 0, 103, 900, 0], [2, 103, 0, 0, 901]] [[5, 0, 901]]", moved);

        // A rerun on the moved data must leave every table exactly as the first run left it.
        new EnterpriseUserUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "scm", "");
        assertEquals(moved, tables());
    }
}
