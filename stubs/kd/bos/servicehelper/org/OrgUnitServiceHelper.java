/* Stand-in for the host platform's org service: adds orgs to the org structure in the entity store. */
package kd.bos.servicehelper.org;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {
    /**
     * One bos_org_structure row per param in the view its duty names ("04" is view 4), with the
     * control-unit flag of that duty's multi-view properties; an org already in that view is kept.
     */
    public static void add(List<OrgParam> params) {
        for (OrgParam param : params) {
            long view = Long.parseLong(param.getDuty());
            if (!EntityStore.find("bos_org_structure", new QFilter[]{new QFilter("org", "=", param.getId()),
                    new QFilter("view", "=", view)}).isEmpty()) {
                continue;
            }
            OrgDutyView dutyView = param.getMultiViewMap() == null ? null : param.getMultiViewMap().get(param.getDuty());
            DynamicObject row = new DynamicObject(new MainEntityType("bos_org_structure"));
            row.set("id", ID.genLongId());
            row.set("org", param.getId());
            row.set("parent", param.getParentId());
            row.set("view", view);
            row.set("isctrlunit", dutyView != null && Boolean.TRUE.equals(dutyView.getPropertyMap().get("isctrlunit")));
            EntityStore.table("bos_org_structure").put(row.getPkValue(), row);
        }
    }
}
