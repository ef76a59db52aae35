package kd.mmc.fmm.business.programe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import kd.bd.mpdm.business.tree.ExpandMethod;
import kd.bd.mpdm.business.tree.TreeQueryContext;
import kd.bd.mpdm.business.tree.TreeQueryEngine;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.fmm.common.util.ConvertUtils;

/**
 * Expands the product-formula tree of fmm_programe: level 1 is the group-entry rows of the
 * programes of (orgId, materialId), filtered by versionId and productLineId when given; each child
 * material is expanded in the same org one level deeper, up to maxLevel. One row per expanded
 * entry row, in depth-first or level-by-level order.
 */
public class ProductFormulaTreeQueryEngine implements TreeQueryEngine<DataSet> {
    private static final List<String> COLUMNS = Arrays.asList("level", "parentMaterialId", "materialId", "qty", "programeId", "entryId");

    @Override
    public DataSet executeQuery(TreeQueryContext context) {
        Long orgId = ConvertUtils.toLong(context.getCustomParam("orgId"), null);
        QFilter root = new QFilter("org", "=", orgId);
        Long versionId = ConvertUtils.toLong(context.getCustomParam("versionId"), 0L);
        if (versionId != 0L) {
            root.and("version", "=", versionId);
        }
        Long productLineId = ConvertUtils.toLong(context.getCustomParam("productLineId"), 0L);
        if (productLineId != 0L) {
            root.and("productline", "=", productLineId);
        }
        int targetLevel = context.getTargetLevel();
        int lastLevel = targetLevel == -1 ? context.getMaxLevel() : targetLevel;
        boolean depthFirst = context.getExpandMethod() == ExpandMethod.DEPTH_FIRST;
        LinkedList<Object[]> pending = new LinkedList<>(children(root, ConvertUtils.toLong(context.getCustomParam("materialId"), null), 1));
        List<Object[]> rows = new ArrayList<>();
        while (!pending.isEmpty()) {
            Object[] row = pending.poll();
            int level = (Integer) row[0];
            if (targetLevel == -1 || level == targetLevel) {
                rows.add(row);
            }
            if (level < lastLevel) {
                List<Object[]> children = children(new QFilter("org", "=", orgId), (Long) row[2], level + 1);
                pending.addAll(depthFirst ? 0 : pending.size(), children);
            }
        }
        return new DataSet(COLUMNS, rows);
    }

    /** The group-entry rows of the programes of the material that pass the filter, as rows of that level. */
    private List<Object[]> children(QFilter filter, Long materialId, int level) {
        filter.and("material", "=", materialId).and("groupentry.material", "is not null", null);
        List<Object[]> rows = new ArrayList<>();
        try (DataSet entries = QueryServiceHelper.queryDataSet(getClass().getName(), "fmm_programe",
                "id, groupentry.id entryId, groupentry.material material, groupentry.qty qty", new QFilter[]{filter}, null)) {
            for (Row entry : entries) {
                rows.add(new Object[]{level, materialId, entry.getLong("material"),
                        entry.get("qty"), entry.getLong("id"), entry.getLong("entryId")});
            }
        }
        return rows;
    }
}
