/* Stand-in for the host platform's query service, over the in-memory entity store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        List<String> columns = new ArrayList<>();
        List<Object[]> rows = EntityStore.select(entity, fields, filters, columns, false);
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity));
        for (Object[] row : rows) {
            DynamicObject object = result.addNew();
            for (int i = 0; i < row.length; i++) {
                object.set(columns.get(i), row[i]);
            }
        }
        return result;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        List<String> columns = new ArrayList<>();
        return new DataSet(columns, EntityStore.select(entity, fields, filters, columns, false));
    }

    /**
     * The orderBy and top arguments are ignored, so every matching id comes back in store order.
     * The platform sorts by orderBy and returns at most top ids.
     */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject object : EntityStore.find(entity, filters)) {
            ids.add(object.getPkValue());
        }
        return ids;
    }
}
