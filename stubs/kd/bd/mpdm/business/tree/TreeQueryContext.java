/* Stand-in for the production-data app's tree query context: levels, expand method and custom params. */
package kd.bd.mpdm.business.tree;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class TreeQueryContext {
    private final int maxLevel;
    private final int targetLevel;
    private final ExpandMethod expandMethod;
    private final Map<String, Object> customParams;

    private TreeQueryContext(TreeQueryContextBuilder builder) {
        maxLevel = builder.maxLevel;
        targetLevel = builder.targetLevel;
        expandMethod = builder.expandMethod;
        customParams = builder.customParams;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /** -1 for every level, else the one level wanted. */
    public int getTargetLevel() {
        return targetLevel;
    }

    public ExpandMethod getExpandMethod() {
        return expandMethod;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public static class TreeQueryContextBuilder {
        private int maxLevel;
        private int targetLevel = -1;
        private ExpandMethod expandMethod;
        private final Map<String, Object> customParams = new LinkedHashMap<>();

        public TreeQueryContextBuilder maxLevel(Integer maxLevel) {
            this.maxLevel = maxLevel;
            return this;
        }

        public TreeQueryContextBuilder targetLevel(Integer targetLevel) {
            this.targetLevel = targetLevel;
            return this;
        }

        public TreeQueryContextBuilder expandMethod(ExpandMethod expandMethod) {
            this.expandMethod = expandMethod;
            return this;
        }

        public TreeQueryContextBuilder addCustomParam(String key, Object value) {
            customParams.put(key, value);
            return this;
        }

        public TreeQueryContext build() {
            if (maxLevel < 1) {
                throw new KDBizException("maxLevel must be at least 1: " + maxLevel);
            }
            if (targetLevel > maxLevel) {
                throw new KDBizException("targetLevel " + targetLevel + " is above maxLevel " + maxLevel);
            }
            if (expandMethod == null) {
                throw new KDBizException("expandMethod is missing or unknown");
            }
            return new TreeQueryContext(this);
        }
    }
}
