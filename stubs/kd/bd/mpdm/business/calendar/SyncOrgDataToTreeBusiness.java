/* Stand-in for the production-data app's org-tree sync. */
package kd.bd.mpdm.business.calendar;

public class SyncOrgDataToTreeBusiness {
    public void syncOrgData() {
        throw new UnsupportedOperationException("syncOrgData");
    }
}
