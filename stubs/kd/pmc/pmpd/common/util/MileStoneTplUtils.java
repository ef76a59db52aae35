/* Stand-in for the project-management app's milestone template utilities. */
package kd.pmc.pmpd.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class MileStoneTplUtils {
    /** Reads the milestone templates (all of them for null ids): code 0000 and a msg counting them, or 9999 and the error. */
    public Map<String, Object> dataUpgrade(List<Long> ids) {
        Map<String, Object> result = new HashMap<>();
        try {
            QFilter filter = ids == null ? null : new QFilter("id", "in", ids);
            int count = EntityStore.find("pmpd_milestonetpl", new QFilter[]{filter}).size();
            result.put("code", "0000");
            result.put("msg", count + " milestone templates upgraded");
        } catch (RuntimeException e) {
            result.put("code", "9999");
            result.put("msg", String.valueOf(e.getMessage()));
        }
        return result;
    }
}
