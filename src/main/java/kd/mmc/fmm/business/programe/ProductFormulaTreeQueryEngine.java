package kd.mmc.fmm.business.programe;

import kd.bd.mpdm.business.tree.TreeQueryContext;
import kd.bd.mpdm.business.tree.TreeQueryEngine;
import kd.bos.algo.DataSet;

public class ProductFormulaTreeQueryEngine implements TreeQueryEngine<DataSet> {
    @Override
    public DataSet executeQuery(TreeQueryContext context) {
        throw new UnsupportedOperationException("issue 5");
    }
}
