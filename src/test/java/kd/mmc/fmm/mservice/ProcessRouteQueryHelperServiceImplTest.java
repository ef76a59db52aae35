/*
 * Checks the route queries against four routes: 100 and 102 for material 1 in org 10 (102 with wbs
 * 7), 101 for material 1 in org 20, and 103 for material 2 in org 10.
 */
package kd.mmc.fmm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.mmc.TestSupport;

class ProcessRouteQueryHelperServiceImplTest {
    private final ProcessRouteQueryHelperServiceImpl service = new ProcessRouteQueryHelperServiceImpl();

    @BeforeEach
    void setUp() throws Exception {
        TestSupport.reset("{'pdm_route':["
                + "{id:100,material:{id:1},createorg:{id:10}},"
                + "{id:101,material:{id:1},createorg:{id:20}},"
                + "{id:102,material:{id:1},createorg:{id:10},wbs:{id:7}},"
                + "{id:103,material:{id:2},createorg:{id:10}}]}");
    }

    /**
     * Wraps an id in an object of an otherwise empty type, since the filter arguments are objects.
     */
    private static DynamicObject of(long id) {
        DynamicObject object = new DynamicObject(new MainEntityType("x"));
        object.set("id", id);
        return object;
    }

    /**
     * Route ids in the map's key order, so the assertions also fix the order.
     */
    private static List<Object> ids(Map<Object, DynamicObject> routes) {
        return List.copyOf(routes.keySet());
    }

    @Test
    void queriesByMaterialAndOrg() {
        // Org 10 leaves out 101, while 102 still matches because its wbs is not filtered here.
        assertEquals(List.of(100L, 102L), ids(service.queryRouteMapFromCache(of(1), of(10), "id")));
        Map<Long, Map<Object, DynamicObject>> batch = service.queryRouteMapBatchFromCache(Set.of(1L, 2L), of(10), "id");
        assertEquals(List.of(100L, 102L), ids(batch.get(1L)));
        // Each material of the batch gets its own map; material 2 finds only 103.
        assertEquals(List.of(103L), ids(batch.get(2L)));
    }

    @Test
    void filtersAndJsonBatch() {
        // a null filter object puts no condition on its field
        assertEquals(List.of(100L, 101L, 102L), ids(service.queryProcessRouteMap(of(1), null, null, null, null, null, null, null, "id")));
        // the wbs leaves out the routes without it
        assertEquals(List.of(102L), ids(service.queryProcessRouteMap(of(1), of(10), null, null, null, of(7), null, null, "id")));
        // one material, two orgs: the elements are told apart by their index
        Map<String, Map<Object, DynamicObject>> batch = service.queryProcessRouteMapBatch(
                JSON.parseArray("[{mftmaterial:1,org:10},{mftmaterial:1,org:20}]"), "id");
        // Element 0 asks for org 10 and gets 100 and 102.
        assertEquals(List.of(100L, 102L), ids(batch.get("0")));
        // Element 1 asks for org 20 and gets only 101.
        assertEquals(List.of(101L), ids(batch.get("1")));
    }
}
