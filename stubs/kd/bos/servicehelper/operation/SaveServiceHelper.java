/*
 * Stand-in for the host platform's save service: stores copies in the in-memory entity store;
 * a new object or entry row gets an id.
 */
package kd.bos.servicehelper.operation;

import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.id.ID;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            giveIds(object);
            EntityStore.table(object.getDataEntityType().getName()).put(EntityStore.key(object.getPkValue()), EntityStore.copy(object));
        }
        return objects;
    }

    /** Saves each object unless another object of the entity already holds its number. */
    public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        // The option argument is ignored, and a duplicate number is the only check. The platform's
        // save operation also runs the entity's validators and operation plugins.
        OperationResult result = new OperationResult();
        for (DynamicObject object : objects) {
            String number = object.getString("number");
            boolean taken = number != null && EntityStore.table(entity).values().stream().anyMatch(other ->
                    number.equals(other.getString("number")) && !Objects.equals(EntityStore.key(other.getPkValue()), EntityStore.key(object.getPkValue())));
            if (taken) {
                result.getAllErrorOrValidateInfo().add(() -> "编码 " + number + " 已存在");
            } else {
                save(new DynamicObject[]{object});
                result.getSuccessPkIds().add(object.getPkValue());
            }
        }
        return result;
    }

    private static void giveIds(DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0)) {
            object.set("id", ID.genLongId());
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(SaveServiceHelper::giveIds);
            }
        }
    }
}
