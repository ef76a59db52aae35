/* Stand-in for the production-data app's org-tree sync, over the entity store. */
package kd.bd.mpdm.business.calendar;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class SyncOrgDataToTreeBusiness {
    private static final String TREE = "mpdm_org_workcenter_tree";

    /** Adds a type A tree row for each production org (bos_org_structure view 4) that lacks one. */
    public void syncOrgData() {
        for (DynamicObject structure : EntityStore.find("bos_org_structure", new QFilter[]{new QFilter("view", "=", 4L)})) {
            long org = structure.getLong("org_id");
            if (EntityStore.find(TREE, new QFilter[]{new QFilter("org", "=", org), new QFilter("type", "=", "A")}).isEmpty()) {
                DynamicObject node = new DynamicObject(new MainEntityType(TREE));
                node.set("id", ID.genLongId());
                node.set("org", org);
                node.set("type", "A");
                EntityStore.table(TREE).put(node.getPkValue(), node);
            }
        }
    }
}
