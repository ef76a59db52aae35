/* Stand-in for the production-data app's tree expand method. */
package kd.bd.mpdm.business.tree;

public enum ExpandMethod {
    ;

    public static ExpandMethod get(String code) {
        throw new UnsupportedOperationException("ExpandMethod.get");
    }
}
