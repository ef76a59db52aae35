/* Stand-in for the host platform's permission service: mappings kept in the store entity perm_appentnummap. */
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {
    /** Records each (app id, entity number, permission app id) once; a line per mapping in processInfo. */
    public static void appendPermByAppEntNumMapUpgrade(List<Object[]> appIdEntNumMap, StringBuilder processInfo) {
        for (Object[] map : appIdEntNumMap) {
            QFilter filter = new QFilter("appid", "=", map[0]).and("entitynum", "=", map[1]).and("permappid", "=", map[2]);
            boolean known = !EntityStore.find("perm_appentnummap", new QFilter[]{filter}).isEmpty();
            if (!known) {
                DynamicObject row = new DynamicObject(new MainEntityType("perm_appentnummap"));
                row.set("id", ID.genLongId());
                row.set("appid", map[0]);
                row.set("entitynum", map[1]);
                row.set("permappid", map[2]);
                EntityStore.table("perm_appentnummap").put(row.getPkValue(), row);
            }
            processInfo.append(known ? "kept " : "appended ").append(map[0]).append(' ').append(map[1])
                    .append(' ').append(map[2]).append('\n');
        }
    }
}
