/* Stand-in for the production-data app's tree expand method: depth first, or level by level. */
package kd.bd.mpdm.business.tree;

public enum ExpandMethod {
    DEPTH_FIRST("depth"),
    LEVEL_BY_LEVEL("level");

    private final String code;

    ExpandMethod(String code) {
        this.code = code;
    }

    /** The method of that code; a null code gives depth first, an unknown code null. */
    public static ExpandMethod get(String code) {
        if (code == null) {
            return DEPTH_FIRST;
        }
        for (ExpandMethod method : values()) {
            if (method.code.equals(code)) {
                return method;
            }
        }
        return null;
    }
}
