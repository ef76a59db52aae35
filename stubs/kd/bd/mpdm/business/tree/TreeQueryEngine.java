/* Stand-in for the production-data app's tree query engine type. */
package kd.bd.mpdm.business.tree;

public interface TreeQueryEngine<T> {
    T executeQuery(TreeQueryContext context);
}
