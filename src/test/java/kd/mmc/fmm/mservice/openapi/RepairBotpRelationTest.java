/*
 * Tests RepairBotpRelation.createBotp, which links target bill tgt 2 to a source bill at head or
 * entry level. Setup gives source 1 entries 11 and 12 (seq 1 and 2), source 3 no entries, and
 * target 2 entries 21 to 23 (seq 1 to 3). Each link is checked through its <key>_stableid,
 * _sbillid and _sid fields and a non-null key. The source's table id comes from
 * EntityMetadataCache, per entity or entry.
 */
package kd.mmc.fmm.mservice.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.TestSupport;

class RepairBotpRelationTest {

    @BeforeEach
    void setUp() throws Exception {
        TestSupport.reset("{\"src\":[{\"id\":1,\"srcentry\":[{\"id\":11,\"seq\":1},{\"id\":12,\"seq\":2}]},"
                + "{\"id\":3}],"
                + "\"tgt\":[{\"id\":2,\"tgtentry\":[{\"id\":21,\"seq\":1},{\"id\":22,\"seq\":2},{\"id\":23,\"seq\":3}]}]}");
    }

    /**
     * The arguments go in this order: target entity, source entity, target id (fixed at 2), source
     * id, target entry, source entry, then the two head flags.
     */
    private static CustomApiResult<Map<String, Object>> repair(long sourceId, boolean targetIsHead, boolean sourceIsHead)
            throws Exception {
        return new RepairBotpRelation().createBotp("tgt", "src", 2L, sourceId, "tgtentry", "srcentry",
                targetIsHead, sourceIsHead);
    }

    private static DynamicObjectCollection links(DynamicObject owner, String key) {
        // getDynamicObjectCollection creates an empty collection on first use. A row that was
        // never linked therefore reads as empty, not null.
        return owner.getDynamicObjectCollection(key);
    }

    /**
     * The key is the link collection's name, such as tgtentry_lk or billhead_lk, and each field
     * name is built from it as a prefix.
     */
    private static void assertLink(DynamicObject link, String key, Object tableId, long billId, long rowId) {
        assertEquals(tableId, link.get(key + "_stableid"));
        assertEquals(billId, link.getLong(key + "_sbillid"));
        assertEquals(rowId, link.getLong(key + "_sid"));
        assertNotNull(link.getPkValue());
    }

    @Test
    void entryToEntryMatchesRowsBySeq() throws Exception {
        CustomApiResult<Map<String, Object>> result = repair(1L, false, false);
        assertTrue(result.getStatus());
        assertEquals(true, result.getData().get("success"));
        Long tableId = EntityMetadataCache.loadTableDefine("src", "srcentry").getTableId();
        List<DynamicObject> rows = BusinessDataServiceHelper.loadSingle(2L, "tgt").getDynamicObjectCollection("tgtentry");
        // Rows are matched by seq. Target seq 1 links to source row 11 and seq 2 to row 12, both
        // in source bill 1.
        assertLink(links(rows.get(0), "tgtentry_lk").get(0), "tgtentry_lk", tableId, 1, 11);
        assertLink(links(rows.get(1), "tgtentry_lk").get(0), "tgtentry_lk", tableId, 1, 12);
        // Exactly one link on the second row, so a match adds no duplicate.
        assertEquals(1, links(rows.get(1), "tgtentry_lk").size());
        // Target seq 3 has no source row with seq 3, so it gets no link.
        assertTrue(links(rows.get(2), "tgtentry_lk").isEmpty());
    }

    @Test
    void headToHeadAddsOneHeadLink() throws Exception {
        assertTrue(repair(1L, true, true).getStatus());
        DynamicObject target = BusinessDataServiceHelper.loadSingle(2L, "tgt");
        DynamicObjectCollection links = links(target, "billhead_lk");
        assertEquals(1, links.size());
        // A head-to-head link uses the table id of the src head itself. Its bill id and row id are
        // both the source bill id, 1.
        assertLink(links.get(0), "billhead_lk", EntityMetadataCache.loadTableDefine("src", "src").getTableId(), 1, 1);
    }

    @Test
    void missingSourceFailsAndSourceWithoutRowsLinksEveryRow() throws Exception {
        // Source 9 was never seeded. The call must fail without throwing and carry success false
        // in its data.
        CustomApiResult<Map<String, Object>> result = repair(9L, false, false);
        assertFalse(result.getStatus());
        assertEquals("targetId or sourceId is empty", result.getMessage());
        assertEquals(false, result.getData().get("success"));

        // Source 3 has no entries, so every target row links to bill 3 with row id 0.
        assertTrue(repair(3L, false, false).getStatus());
        Long tableId = EntityMetadataCache.loadTableDefine("src", "srcentry").getTableId();
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(2L, "tgt").getDynamicObjectCollection("tgtentry")) {
            assertLink(links(row, "tgtentry_lk").get(0), "tgtentry_lk", tableId, 3, 0);
        }
    }

    @Test
    void refusedTargetSaveFails() throws Exception {
        // Target 4 shares the number T with target 2. This is the setup under which saving target
        // 2 is expected to be refused.
        TestSupport.reset("{\"src\":[{\"id\":1,\"srcentry\":[{\"id\":11,\"seq\":1}]}],"
                + "\"tgt\":[{\"id\":2,\"number\":\"T\",\"tgtentry\":[{\"id\":21,\"seq\":1}]},{\"id\":4,\"number\":\"T\"}]}");
        CustomApiResult<Map<String, Object>> result = repair(1L, false, false);
        assertFalse(result.getStatus());
        assertEquals(false, result.getData().get("success"));
        assertTrue(result.getMessage().contains("save failed"));
        DynamicObject row = BusinessDataServiceHelper.loadSingle(2L, "tgt").getDynamicObjectCollection("tgtentry").get(0);
        // After the refused save, the target row has no link stored.
        assertTrue(links(row, "tgtentry_lk").isEmpty());
    }
}
