/* Stand-in for the host platform's ORM queries, over the in-memory entity store. */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /**
     * Unlike the platform's query, this stub ignores algoKey, orderBy and top, so rows keep store
     * order and are not limited.
     */
    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy,
                                int top, WithDistinctable distinctable) {
        List<String> columns = new ArrayList<>();
        return new DataSet(columns, EntityStore.select(entity, fields, filters, columns, distinctable != null));
    }
}
