/* Stand-in for the host platform's org parameter: one org to add under a parent, with its duty. */
package kd.bos.org.model;

import java.util.Map;

public class OrgParam {
    private long id;
    private long parentId;
    private String duty;
    private boolean autoMoveSubOrg;
    private Map<String, OrgDutyView> multiViewMap;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getDuty() {
        return duty;
    }

    public void setDuty(String duty) {
        this.duty = duty;
    }

    public void setAutoMoveSubOrg(boolean autoMoveSubOrg) {
        this.autoMoveSubOrg = autoMoveSubOrg;
    }

    public Map<String, OrgDutyView> getMultiViewMap() {
        return multiViewMap;
    }

    public void setMultiViewMap(Map<String, OrgDutyView> multiViewMap) {
        this.multiViewMap = multiViewMap;
    }
}
