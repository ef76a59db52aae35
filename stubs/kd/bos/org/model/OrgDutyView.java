/* Stand-in for the host platform's org duty view: the parent in one view and its properties. */
package kd.bos.org.model;

import java.util.Map;

public class OrgDutyView {
    private final long parentId;
    private Map<String, Object> propertyMap;

    public OrgDutyView(long parentId) {
        this.parentId = parentId;
    }

    public Map<String, Object> getPropertyMap() {
        return propertyMap;
    }

    public void setPropertyMap(Map<String, Object> propertyMap) {
        this.propertyMap = propertyMap;
    }
}
