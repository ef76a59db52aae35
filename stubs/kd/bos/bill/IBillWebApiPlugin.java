/* Stand-in for the host platform's open-API plug-in marker. */
package kd.bos.bill;

public interface IBillWebApiPlugin {
}
