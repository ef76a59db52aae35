/*
 * Checks the replace plan update on one programe with three group entries: writing chosen rows,
 * clearing one, and refusing an unknown programe.
 */
package kd.mmc.fmm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.mmc.TestSupport;

class UpdateProgrameReplacePlanServiceImplTest {
    private final UpdateProgrameReplacePlanServiceImpl service = new UpdateProgrameReplacePlanServiceImpl();

    @BeforeEach
    void setUp() throws Exception {
        TestSupport.reset("{'fmm_programe':[{id:500,groupentry:[{id:501},{id:502},{id:503}]}]}");
    }

    private static DynamicObjectCollection rows() {
        // Group entries of programe 500 read straight from the store, in the order 501, 502, 503.
        return EntityStore.table("fmm_programe").get(500L).getDynamicObjectCollection("groupentry");
    }

    @Test
    void writesChosenRows() {
        assertTrue(service.updatePrograme(500L, Set.of(501L, 502L), "G1", 900L, "update").getBooleanValue("success"));
        // Index 1 is entry 502.
        assertEquals("G1", rows().get(1).getString("replacegroupno"));
        assertEquals(900L, rows().get(1).getLong("replaceplan"));
        // Entry 503 was not chosen, so it stays unset.
        assertEquals(null, rows().get(2).get("replaceplan"));
    }

    @Test
    void clearsAndRefuses() {
        service.updatePrograme(500L, Set.of(501L, 502L), "G1", 900L, "update");
        // The delete ignores the null values passed and clears only entry 502.
        assertTrue(service.updatePrograme(500L, Set.of(502L), null, null, "delete").getBooleanValue("success"));
        assertEquals("", rows().get(1).getString("replacegroupno"));
        assertEquals(null, rows().get(1).get("replaceplan"));
        // Entry 501 keeps the plan from the first update.
        assertEquals(900L, rows().get(0).getLong("replaceplan"));
        // Programe 999 does not exist, so the update fails.
        assertFalse(service.updatePrograme(999L, Set.of(501L), "G1", 900L, "update").getBooleanValue("success"));
    }
}
