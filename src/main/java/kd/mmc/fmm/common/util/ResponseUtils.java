package kd.mmc.fmm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Service responses as maps: success (true/false), message on failure, data on success.
 */
public class ResponseUtils {
    public static Map<String, Object> fail(String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", Boolean.FALSE);
        result.put("message", message);
        return result;
    }

    public static Map<String, Object> success(Object data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    public static String getEmptyMessage(String field) {
        return String.format(ResManager.loadKDString("参数%s不能为空。", "ResponseUtils_0", "mmc-fmm-mservice"), field);
    }

    /** Null when the id exists in any of the entities, else a message naming the id and the entities. */
    public static String isDataExists(Long id, String... entities) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", id)};
        for (String entity : entities) {
            if (!QueryServiceHelper.queryPrimaryKeys(entity, filters, null, 1).isEmpty()) {
                return null;
            }
        }
        return String.format(ResManager.loadKDString("数据不存在：id为%1$s，实体为%2$s。", "ResponseUtils_1", "mmc-fmm-mservice"),
                id, String.join(",", entities));
    }
}
