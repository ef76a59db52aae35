/* Stand-in for the production-data app's tree query context. */
package kd.bd.mpdm.business.tree;

public class TreeQueryContext {

    public static class TreeQueryContextBuilder {
        public TreeQueryContextBuilder maxLevel(Integer maxLevel) {
            return this;
        }

        public TreeQueryContextBuilder targetLevel(Integer targetLevel) {
            return this;
        }

        public TreeQueryContextBuilder expandMethod(ExpandMethod expandMethod) {
            return this;
        }

        public TreeQueryContextBuilder addCustomParam(String key, Object value) {
            return this;
        }

        public TreeQueryContext build() {
            throw new UnsupportedOperationException("TreeQueryContext.build");
        }
    }
}
