/* Stand-in for the host platform's org service. */
package kd.bos.servicehelper.org;

import java.util.List;

import kd.bos.org.model.OrgParam;

public class OrgUnitServiceHelper {
    public static void add(List<OrgParam> params) {
        throw new UnsupportedOperationException("OrgUnitServiceHelper.add");
    }
}
