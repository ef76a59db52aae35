/*
 * Drives the product formula expansion through request maps against a store of four programes,
 * checking the rows, their order, the level limits and the messages on bad parameters.
 */
package kd.mmc.fmm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.mmc.TestSupport;

class ProductFormulaServiceImplTest {
    // 10 -> 11 x2, 12 x1 (version 100); 11 -> 13 x3; 13 -> 12 x4; 10 -> 13 x5 (version 101)
    private static final String STORE = "{\"bos_org\":[{\"id\":1}],\"bd_material\":[{\"id\":10},{\"id\":11},{\"id\":12},{\"id\":13}],"
            + "\"bd_programeversion\":[{\"id\":100},{\"id\":101}],\"fmm_programe\":["
            + "{\"id\":1,\"org\":1,\"material\":{\"id\":10},\"version\":100,\"groupentry\":[{\"id\":1001,\"material\":11,\"qty\":2},{\"id\":1002,\"material\":12,\"qty\":1}]},"
            + "{\"id\":2,\"org\":1,\"material\":11,\"version\":100,\"groupentry\":[{\"id\":2001,\"material\":{\"id\":13},\"qty\":3}]},"
            + "{\"id\":3,\"org\":1,\"material\":13,\"groupentry\":[{\"id\":3001,\"material\":12,\"qty\":4}]},"
            + "{\"id\":4,\"org\":1,\"material\":10,\"version\":101,\"groupentry\":[{\"id\":4001,\"material\":13,\"qty\":5}]}]}";

    /**
     * Resets the store on every call, so each expansion sees the same data; the arguments
     * alternate key and value.
     */
    private static Map<String, Object> expand(Object... pairs) throws Exception {
        TestSupport.reset(STORE);
        Map<String, Object> request = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            request.put((String) pairs[i], pairs[i + 1]);
        }
        return new ProductFormulaServiceImpl().expand(request);
    }

    /** Each row as "level:parent>material xqty @programe/entry". */
    private static List<String> rows(Map<String, Object> result) {
        // The assertion message shows the whole result when expansion fails.
        assertEquals(true, result.get("success"), result.toString());
        List<String> rows = new ArrayList<>();
        for (Row r : (DataSet) result.get("data")) {
            rows.add(r.get("level") + ":" + r.get("parentMaterialId") + ">" + r.get("materialId") + " x" + r.get("qty")
                    + " @" + r.get("programeId") + "/" + r.get("entryId"));
        }
        return rows;
    }

    @Test
    void expandsThreeLevelsDepthFirstOnTheRootVersion() throws Exception {
        // Version 100 selects only programe 1 at level 1, yet the deeper levels still reach
        // programe 3, which has no version. Depth-first finishes the 11 branch (11>13>12) before
        // the sibling 10>12. The orgId given as text "1" is accepted too.
        assertEquals(List.of("1:10>11 x2 @1/1001", "2:11>13 x3 @2/2001", "3:13>12 x4 @3/3001", "1:10>12 x1 @1/1002"),
                rows(expand("orgId", "1", "materialId", 10, "versionId", 100)));
    }

    @Test
    void levelByLevelTargetLevelAndMaxLevel() throws Exception {
        // Without a version, programe 4 adds 10>13 at level 1. Level order lists all level 1 rows,
        // then level 2 (12 has no programe of its own), then 13>12 again under 11>13 at level 3.
        assertEquals(List.of("1:10>11", "1:10>12", "1:10>13", "2:11>13", "2:13>12", "3:13>12"),
                trim(rows(expand("orgId", 1, "materialId", 10, "expandMethod", "level"))));
        // Target level 2 keeps only the level 2 rows.
        assertEquals(List.of("2:11>13", "2:13>12"), trim(rows(expand("orgId", 1, "materialId", 10, "targetLevel", 2))));
        // Max level 1 stops at the two entries of programe 1.
        assertEquals(List.of("1:10>11", "1:10>12"), trim(rows(expand("orgId", 1, "materialId", 10, "versionId", 100, "maxLevel", 1))));
    }

    @Test
    void failures() throws Exception {
        // A missing orgId must be named in the message.
        fails(expand("materialId", 10), "orgId");
        // An orgId of 0 is refused like a missing one.
        fails(expand("orgId", 0, "materialId", 10), "orgId");
        // An unknown material is named by its id.
        fails(expand("orgId", 1, "materialId", 99), "99");
        // An unknown version names the version entity.
        fails(expand("orgId", 1, "materialId", 10, "versionId", 999), "bd_programeversion");
        fails(expand("orgId", 1, "materialId", 10, "expandMethod", "sideways"), "expandMethod");
    }

    private static List<String> trim(List<String> rows) {
        // Cuts each row at its first space, leaving level:parent>material.
        rows.replaceAll(row -> row.substring(0, row.indexOf(' ')));
        return rows;
    }

    private static void fails(Map<String, Object> result, String named) {
        assertEquals(false, result.get("success"));
        assertTrue(((String) result.get("message")).contains(named), (String) result.get("message"));
    }
}
