/*
 * Tests MilestoneInvoicePlanServiceImpl, which copies invoice plan entries onto the invoiceplan
 * rows of milestone tasks. It is driven through handleByRoute with billIds and operationKey, and
 * through batchWriteInvoicePlanToMilestone. Task 201 starts with one row, for entry 999. Task 202
 * is FINISHED and 203 is DOING with no rows. The helpers read the resulting rows and milepost
 * values straight from EntityStore.
 */
package kd.mmc.pmts.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.EntityStore;
import kd.mmc.TestSupport;

class MilestoneInvoicePlanServiceImplTest {
    /**
     * JUnit makes a new test instance per test method by default, so each test gets its own
     * service over freshly reset data.
     */
    private final MilestoneInvoicePlanServiceImpl service = new MilestoneInvoicePlanServiceImpl();

    @BeforeEach
    void setUp() throws Exception {
        // Plan 1 links its entries to milestone 201 through an object, while plan 3 gives the
        // milestone as a bare number. Entry 302.5 is deliberately not a whole number.
        TestSupport.reset("""
                {"pmts_task": [{"id": 201, "taskstatus": "DOING", "invoiceplan": [{"id": 1, "invoiceplanentry": "999"}]},
                  {"id": 202, "taskstatus": "FINISHED"}, {"id": 203, "taskstatus": "DOING"}],
                 "msbd_invoiceplan": [{"id": 1, "billno": "P1", "invoiceplanentry": [
                    {"id": 101, "seq": 1, "milepost": {"id": 201}, "invoiceamount": 10.5, "invoicedate": "2024-05-01"},
                    {"id": 102, "seq": 2, "milepost": {"id": 201}, "invoiceamount": 20}]},
                  {"id": 3, "billno": "P3", "invoiceplanentry": [{"id": 301, "milepost": 203}, {"id": 302.5, "milepost": 204}]}]}""");
    }

    private static DynamicObjectCollection rows(long milestoneId) {
        return EntityStore.table("pmts_task").get(milestoneId).getDynamicObjectCollection("invoiceplan");
    }

    /**
     * The entry argument is an index into plan 1's entries, so 0 is entry 101 and 1 is entry 102.
     */
    private static Object milepost(int entry) {
        return EntityStore.table("msbd_invoiceplan").get(1L).getDynamicObjectCollection("invoiceplanentry").get(entry).get("milepost");
    }

    @Test
    void auditRepeatAndUnaudit() {
        Map<String, Object> result = service.handleByRoute(Map.of("billIds", List.of(1L), "operationKey", "audit"));
        assertEquals(2, result.get("totalProcessed"));
        DynamicObjectCollection rows = rows(201);
        // Audit appends the plan's two entries after the existing 999 row. The label is
        // billno-seq, so P1 seq 1 becomes P1-1.
        assertEquals("999,101,102", String.join(",", rows.stream().map(r -> r.getString("invoiceplanentry")).toList()));
        assertEquals("P1-1", rows.get(1).get("invoiceplanentrystr"));
        assertEquals("P1-2", rows.get(2).get("invoiceplanentrystr"));
        // Amounts arrive as BigDecimal, and 20 must compare equal to new BigDecimal("20") with no
        // added scale.
        assertEquals(new BigDecimal("10.5"), rows.get(1).get("invoiceamt"));
        assertEquals(new BigDecimal("20"), rows.get(2).get("invoiceamt"));
        // After this audit, the milepost of entry 0 is expected to read back as the Long 201
        // rather than the seeded object.
        assertEquals(201L, milepost(0));

        // A repeated audit processes nothing and leaves the row count at 3.
        assertEquals(0, service.handleByRoute(Map.of("billIds", List.of(1L), "operationKey", "audit")).get("totalProcessed"));
        assertEquals(3, rows(201).size());

        result = service.handleByRoute(Map.of("billIds", List.of(1L), "operationKey", "unaudit"));
        assertEquals(2, result.get("totalProcessed"));
        // Unaudit removes only the two rows it added and keeps the earlier 999 row.
        assertEquals(1, rows(201).size());
        assertEquals("999", rows(201).get(0).getString("invoiceplanentry"));
    }

    @Test
    void writeBackSkippedOrFailing() {
        // With entityName given, the milestone still gets its two rows.
        service.handleByRoute(Map.of("billIds", List.of(1L), "operationKey", "audit", "entityName", "msbd_invoiceplan"));
        assertEquals(3, rows(201).size());
        // Here entry 1's milepost is expected to stay an object, unlike the Long seen after an
        // audit without entityName.
        assertTrue(milepost(1) instanceof DynamicObject);

        // entry 302.5 reaches the write-back as 302, which it does not know
        KDBizException e = assertThrows(KDBizException.class,
                () -> service.handleByRoute(Map.of("billIds", List.of(3L), "operationKey", "audit")));
        assertTrue(e.getMessage().contains("302"));
        // The failure leaves task 203 with no rows, so entry 301's row is not kept either.
        assertTrue(rows(203).isEmpty());
    }

    @Test
    void batchWriterReportsEachRequest() {
        // The five requests are: a blank id, a malformed entry id, an unknown milestone, a
        // finished milestone, and milestone 201 with entry 101 of bill P1.
        Map<String, Object> result = service.batchWriteInvoicePlanToMilestone(List.of(
                Map.of("milestoneId", " ", "invoicePlanEntryIds", List.of()),
                Map.of("milestoneId", "203", "invoicePlanEntryIds", List.of(Map.of("entryId", "x1"))),
                Map.of("milestoneId", "999", "invoicePlanEntryIds", List.of()),
                Map.of("milestoneId", "202", "invoicePlanEntryIds", List.of(Map.of("entryId", "101"))),
                Map.of("milestoneId", "201", "invoicePlanEntryIds", List.of(Map.of("entryId", "101", "billNo", "P1")))));
        List<String> got = new ArrayList<>();
        for (Map<String, Object> r : (List<Map<String, Object>>) result.get("results")) {
            // Each line is milestone id, success, then errorMsg when present, else processedRows.
            got.add(r.get("milestoneId") + " " + r.get("success") + " " + r.getOrDefault("errorMsg", r.get("processedRows")));
        }
        // The blank id " " gives two leading spaces. Finished 202 succeeds with 0 rows processed.
        // Milestone 201 reports 2 processed rows.
        assertEquals(List.of("  false milestoneId不能为空", "203 false invoicePlanEntryId格式非法：x1",
                "999 false 里程碑不存在：999", "202 true 0", "201 true 2"), got);
        // The overall success is false because at least one request failed, even though later
        // requests still ran.
        assertEquals(false, result.get("success"));
        // Milestone 201 ends with the single row P1-1, so its earlier 999 row is gone.
        assertEquals(1, rows(201).size());
        assertEquals("P1-1", rows(201).get(0).get("invoiceplanentrystr"));
        assertTrue(rows(202).isEmpty());
    }
}
