/* Stand-in for the project-management app's milestone template utilities. */
package kd.pmc.pmpd.common.util;

import java.util.List;
import java.util.Map;

public class MileStoneTplUtils {
    public Map<String, Object> dataUpgrade(List<Long> ids) {
        throw new UnsupportedOperationException("dataUpgrade");
    }
}
