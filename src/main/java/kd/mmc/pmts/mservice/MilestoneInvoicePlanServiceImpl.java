/*
 * Writes invoice-plan entry references into the invoiceplan entry collection of pmts_task
 * milestone records, for both audit and unaudit. handleByRoute turns plan bill IDs into entry rows
 * through the remote InvoicePlanQueryService and groups them by milepostId. It builds one request
 * per milestone, may push entry-to-milestone links through the remote batchUpdateMilestone, and
 * then hands off to batchWriteInvoicePlanToMilestone. That method validates the requests, loads
 * all milestones in one query and resolves from msbd_invoiceplan which entries each milestone
 * should finally hold. It then removes stale rows, appends missing ones and saves every changed
 * milestone in one call. The hidden keys _allRelatedPlanIds, _scopeEntryIds and _isUnaudit carry
 * context from the first stage to the second.
 */
package kd.mmc.pmts.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pmts.mservice.api.IMilestoneInvoicePlanService;

/**
 * 里程碑开票计划写入接口实现
 * 将开票计划数据写入里程碑的invoiceplan分录
 *
 */
public class MilestoneInvoicePlanServiceImpl implements IMilestoneInvoicePlanService {

    /**
     * Static logger shared by every instance; all logging in both stages goes through it.
     */
    private static final Log logger = LogFactory.getLog(MilestoneInvoicePlanServiceImpl.class);

    /**
     * 按路由处理开票计划审核/反审核
     * 通过供应链接口查询里程碑关联的全部开票计划明细，组装请求后委托已有批量写入逻辑。
     *
     * @param params billIds(List<Long>), operationKey(String), entityName(String)
     * @return Map{success, totalProcessed, results}
     */
    @Override
    public Map<String, Object> handleByRoute(Map<String, Object> params) {
        // Both inputs fall back to null when params is null or the value has the wrong type. A
        // missing or malformed billIds value therefore ends in an empty successful result, not an
        // exception.
        List<Object> planIdList = params != null && params.get("billIds") instanceof List
                ? (List<Object>) params.get("billIds") : null;
        String operationKeyStr = params != null && params.get("operationKey") instanceof String
                ? (String) params.get("operationKey") : null;

        // An empty batch counts as success with zero rows processed, and the same empty result is
        // returned at each later early exit.
        if (planIdList == null || planIdList.isEmpty()) {
            return buildBatchResult(true, 0, new ArrayList<Map<String, Object>>());
        }

        logger.info("handleByRoute start: operationKey={}, planIdsCount={}", operationKeyStr, planIdList.size());

        // 解析 planIds，过滤无效值
        List<Long> planIds = parseBillIds(planIdList);
        // Every input may have been dropped by parseBillIds; for example ["abc", null] yields an
        // empty list and ends here.
        if (planIds.isEmpty()) {
            return buildBatchResult(true, 0, new ArrayList<Map<String, Object>>());
        }

        // Step 1: 通过供应链接口查询里程碑关联的开票计划
        List<Map<String, Object>> planEntries = queryMilestonePlansWithCounterpart(planIds);
        int planEntriesCount = planEntries != null ? planEntries.size() : 0;
        logger.info("handleByRoute: operationKey={}, planIdsCount={}, planEntriesCount={}",
                operationKeyStr, planIds.size(), planEntriesCount);

        // An empty remote query also ends here as a success with zero rows; a failed one has
        // already thrown out of queryMilestonePlansWithCounterpart.
        if (planEntries == null || planEntries.isEmpty()) {
            return buildBatchResult(true, 0, new ArrayList<Map<String, Object>>());
        }

        // Step 2: 按milestoneId分组
        Map<Long, List<Map<String, Object>>> milestoneEntriesMap = groupByMilestone(planEntries);
        // Rows whose milepostId is missing, unreadable or zero are skipped while grouping, so all
        // plan entries can drop out at this point.
        if (milestoneEntriesMap.isEmpty()) {
            return buildBatchResult(true, 0, new ArrayList<Map<String, Object>>());
        }

        // Step 3: 构建参数格式
        boolean isUnaudit = "unaudit".equals(operationKeyStr);
        // Unaudit requests carry empty entry lists. The write phase then only removes in-scope
        // rows and adds nothing.
        List<Map<String, Object>> requests = isUnaudit
                ? buildUnauditRequests(milestoneEntriesMap)
                : buildApproveRequests(milestoneEntriesMap);

        // Step 4: 非反审核且实体不是 msbd_invoiceplan 时，调用供应链 batchUpdateMilestone 写入分录的里程碑引用
        String entityName = params != null && params.get("entityName") instanceof String
                ? (String) params.get("entityName") : null;
        // A null entityName is not equal to msbd_invoiceplan, so it also triggers the remote link
        // write. That write runs before the local save, so if it throws, the exception leaves
        // handleByRoute and nothing is saved locally. This call only happens when not unaudit, so
        // from here invokeBatchUpdateMilestone always writes milestone IDs and never zeros.
        boolean isMilestoneAudit = !isUnaudit && !"msbd_invoiceplan".equals(entityName);
        if (isMilestoneAudit) {
            invokeBatchUpdateMilestone(milestoneEntriesMap, operationKeyStr);
        }

        // Step 5: 调用已有批量写入逻辑（完整态计算 + save）
        // 注入所有相关计划ID、范围分录及反审核标志
        Set<Long> planIdSet = new HashSet<Long>((int) (planIds.size() / 0.75f) + 1);
        planIdSet.addAll(planIds);
        // Every request receives the same set and map instances. The batch writer merges plan IDs
        // across all requests, takes the scope map from the first request that has one, and treats
        // the whole batch as unaudit if any request says so.
        for (Map<String, Object> req : requests) {
            req.put("_allRelatedPlanIds", planIdSet);
            // The grouped rows double as the scope. extractScopeEntryIds later reduces them to
            // entry ID strings per milestone, which limits which existing milestone rows may be
            // removed.
            req.put("_scopeEntryIds", milestoneEntriesMap);
            req.put("_isUnaudit", isUnaudit);
        }
        return batchWriteInvoicePlanToMilestone(requests);
    }

    /**
     * 将原始 billId 列表转为 Long，过滤无效值
     */
    private List<Long> parseBillIds(List<Object> billIdList) {
        // Numbers are narrowed with longValue, so 3.9 becomes 3. Other non-null values are parsed
        // from their string form, unparsable ones are logged and skipped, and nulls are dropped
        // silently. Order and duplicates are kept.
        List<Long> result = new ArrayList<Long>(billIdList.size());
        for (Object id : billIdList) {
            if (id instanceof Number) {
                result.add(((Number) id).longValue());
            } else if (id != null) {
                try {
                    result.add(Long.parseLong(id.toString()));
                } catch (NumberFormatException e) {
                    logger.warn("无效的 billId，已跳过: {}", id);
                }
            }
        }
        return result;
    }

    /**
     * 按 milestoneId 分组 planEntries 查询结果
     */
    private Map<Long, List<Map<String, Object>>> groupByMilestone(List<Map<String, Object>> planEntries) {
        // Because a HashMap is used, the order of milestones in the built requests need not follow
        // the input. Within one milestone, rows keep their input order.
        Map<Long, List<Map<String, Object>>> milestoneEntriesMap =
                new HashMap<Long, List<Map<String, Object>>>((int) (planEntries.size() / 0.75f) + 1);
        for (Map<String, Object> row : planEntries) {
            Long milepostId = toLong(row.get("milepostId"));
            // A zero or unreadable milepostId is treated as no milestone, so that row is left out
            // of every later step.
            if (milepostId == null || milepostId == 0L) {
                continue;
            }
            milestoneEntriesMap.computeIfAbsent(milepostId, k -> new ArrayList<Map<String, Object>>()).add(row);
        }
        return milestoneEntriesMap;
    }

    /**
     * 调用供应链接口 batchUpdateMilestone，写入/清除里程碑分录的开票计划分录信息。
     *
     * @param milestoneEntriesMap milestoneId → 命中分录行(Map: milepostId, entryId, planId...)
     * @param operationKey        unaudit=反审核链路（清除），其他=写入
     */
    private void invokeBatchUpdateMilestone(Map<Long, List<Map<String, Object>>> milestoneEntriesMap,
                                             String operationKey) {
        // 构造供应链 batchUpdateMilestone 的 items 参数
        // 格式: List<Map<invoiceplanentryId, milestoneId>>
        // Map 的 key 是分录ID，value 是目标里程碑ID(0=清除)
        List<Map<Long, Long>> items = new ArrayList<Map<Long, Long>>(milestoneEntriesMap.size());
        boolean isUnaudit = "unaudit".equals(operationKey);
        for (Map.Entry<Long, List<Map<String, Object>>> entry : milestoneEntriesMap.entrySet()) {
            Long milestoneId = entry.getKey();
            for (Map<String, Object> row : entry.getValue()) {
                Long entryId = toLong(row.get("entryId"));
                // Rows without a readable entryId cannot be linked and are skipped.
                if (entryId == null) {
                    continue;
                }
                Map<Long, Long> item = new HashMap<Long, Long>(4);
                // unaudit: 0=清除该分录在里程碑上的引用关系
                // 其他: milestoneId=分录所属里程碑ID，写入引用关系
                item.put(entryId, isUnaudit ? Long.valueOf(0L) : milestoneId);
                items.add(item);
            }
        }
        // When no item survives, the remote service is not called at all.
        if (items.isEmpty()) {
            logger.debug("handleByRoute: invokeBatchUpdateMilestone 无有效items，跳过");
            return;
        }
        try {
            logger.debug("handleByRoute: 调用供应链batchUpdateMilestone, operationKey={}, items={}",
                    operationKey, items);
            // The call is dispatched by app, module, service and method name, and its result is
            // cast to a Map read for success and errorMsg.
            Map<String, Object> result = (Map<String, Object>)
                    DispatchServiceHelper.invokeBizService("mpscmm", "msbd",
                            "InvoicePlanProjectWriteBackService", "batchUpdateMilestone",
                            items);
            logger.debug("handleByRoute: 供应链batchUpdateMilestone返回, success={}, errorMsg={}",
                    result != null ? result.get("success") : null,
                    result != null ? result.get("errorMsg") : null);
            // Only an explicit Boolean.FALSE counts as failure; a null result or a missing success
            // key is treated as success.
            if (result != null && Boolean.FALSE.equals(result.get("success"))) {
                String errorMsg = (String) result.get("errorMsg");
                // The thrown KDBizException is caught just below, logged and rethrown. The caller
                // of handleByRoute therefore sees it before any local write happens.
                throw new KDBizException(errorMsg != null ? errorMsg
                        : ResManager.loadKDString("调用供应链batchUpdateMilestone失败",
                        "MilestoneInvoicePlanServiceImpl_10", "mmc-fmm-mservice"));
            }
            logger.debug("handleByRoute: batchUpdateMilestone success, operationKey={}, items={}",
                    operationKey, items.size());
        } catch (Exception e) {
            logger.error("handleByRoute: batchUpdateMilestone failed, operationKey={}", operationKey, e);
            throw e;
        }
    }

    /**
     * 调用供应链接口查询里程碑关联的全部开票计划分录
     */
    private List<Map<String, Object>> queryMilestonePlansWithCounterpart(List<Long> planIds) {
        logger.debug("handleByRoute: 调用供应链接口queryMilestonePlansWithCounterpart, planIds={}", planIds);
        // A non-List result is logged and replaced by an empty list; an exception is logged and
        // rethrown, so a failing query fails handleByRoute.
        try {
            Object result = DispatchServiceHelper.invokeBizService("mpscmm", "msbd",
                    "InvoicePlanQueryService", "queryMilestonePlansWithCounterpart",
                    planIds);
            if (result instanceof List) {
                // Element types are not checked. Later steps read each element as a Map with keys
                // such as milepostId, entryId, planId, billNo, invoiceDate, invoiceRate,
                // invoiceAmount and currencyId.
                List<Map<String, Object>> list = (List<Map<String, Object>>) result;
                logger.debug("handleByRoute: 供应链接口queryMilestonePlansWithCounterpart返回, count={}", list.size());
                return list;
            }
            logger.debug("handleByRoute: 供应链接口queryMilestonePlansWithCounterpart返回非List类型, type={}",
                    result != null ? result.getClass() : null);
        } catch (Exception e) {
            logger.error("调用供应链 InvoicePlanQueryService.queryMilestonePlansWithCounterpart 失败: planIds={}", planIds, e);
            throw e;
        }
        return new ArrayList<Map<String, Object>>();
    }

    private List<Map<String, Object>> buildApproveRequests(
            Map<Long, List<Map<String, Object>>> milestoneEntriesMap) {
        // Renames query-row keys to the write format: planId becomes invoicePlanId, invoiceAmount
        // becomes invoiceAmt and currencyId becomes currency. IDs become strings, because
        // parseAndValidateRequests checks them as numeric text.
        List<Map<String, Object>> requests = new ArrayList<Map<String, Object>>(milestoneEntriesMap.size());
        for (Map.Entry<Long, List<Map<String, Object>>> entry : milestoneEntriesMap.entrySet()) {
            List<Map<String, Object>> entryDataList =
                    new ArrayList<Map<String, Object>>(entry.getValue().size());
            for (Map<String, Object> row : entry.getValue()) {
                Map<String, Object> map = new HashMap<String, Object>(8);
                Object entryIdObj = row.get("entryId");
                // A row without entryId leaves its map without that key. parseAndValidateRequests
                // then rejects the whole request for this milestone.
                if (entryIdObj != null) {
                    map.put("entryId", entryIdObj.toString());
                }
                Object planIdObj = row.get("planId");
                if (planIdObj != null) {
                    map.put("invoicePlanId", planIdObj.toString());
                }
                putIfNotNull(map, "billNo", row.get("billNo"));
                putIfNotNull(map, "invoiceDate", row.get("invoiceDate"));
                putIfNotNull(map, "invoiceRate", row.get("invoiceRate"));
                putIfNotNull(map, "invoiceAmt", row.get("invoiceAmount"));
                putIfNotNull(map, "currency", row.get("currencyId"));
                entryDataList.add(map);
            }
            Map<String, Object> req = new HashMap<String, Object>(4);
            // The milestone ID is passed as a String because the batch writer parses it back with
            // Long.parseLong.
            req.put("milestoneId", String.valueOf(entry.getKey()));
            req.put("invoicePlanEntryIds", entryDataList);
            requests.add(req);
        }
        return requests;
    }

    private List<Map<String, Object>> buildUnauditRequests(
            Map<Long, List<Map<String, Object>>> milestoneEntriesMap) {
        // With an empty entry list addNewEntries adds nothing. Unaudit also skips target
        // resolution, so removeStaleEntries removes every row of the milestone that lies inside
        // the scope set.
        List<Map<String, Object>> requests = new ArrayList<Map<String, Object>>(milestoneEntriesMap.size());
        for (Long milestoneId : milestoneEntriesMap.keySet()) {
            Map<String, Object> req = new HashMap<String, Object>(4);
            req.put("milestoneId", String.valueOf(milestoneId));
            req.put("invoicePlanEntryIds", new ArrayList<Map<String, Object>>());
            requests.add(req);
        }
        return requests;
    }

    /**
     * 批量将开票计划分录写入对应里程碑的invoiceplan分录中，一次查询、一次保存
     *
     * @param requests 请求参数列表，每个元素Map包含:
     *                 - milestoneId: 里程碑ID(String)，必填
     *                 - invoicePlanEntryIds: 开票计划分录信息列表，必填
     *                 - _allRelatedPlanIds: 所有相关计划ID(Set<Long>)，可选
     *                 - _scopeEntryIds: 真实范围分录ID(Map<Long,List<Map>>)，可选
     *                 - _isUnaudit: 是否反审核(Boolean)，可选
     * @return 返回结果Map包含: success/totalProcessed/results
     */
    public Map<String, Object> batchWriteInvoicePlanToMilestone(List<Map<String, Object>> requests) {
        logger.info("batchWriteInvoicePlanToMilestone start: requestCount={}", requests != null ? requests.size() : 0);

        // Per-milestone outcomes, successes and failures alike, go into results in the order they
        // are decided.
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
        // Sum over all milestones of rows added plus rows removed.
        int totalProcessed = 0;
        boolean allSuccess = true;

        if (requests == null || requests.isEmpty()) {
            return buildBatchResult(true, 0, results);
        }

        try {
            // Step 1: 逐请求校验+解析，收集有效的 milestoneId
            List<ParsedRequest> validRequests = parseAndValidateRequests(requests, results);
            // parseAndValidateRequests writes its failures straight into results. Any failure
            // marks the whole batch unsuccessful, while the valid requests still go on.
            if (results.stream().anyMatch(r -> Boolean.FALSE.equals(r.get("success")))) {
                allSuccess = false;
            }
            if (validRequests.isEmpty()) {
                return buildBatchResult(allSuccess, 0, results);
            }

            // Step 2: 提取所有相关计划ID（由 handleByRoute 注入）
            Set<Long> allRelatedPlanIds = extractAllRelatedPlanIds(requests);

            // Step 2b: 提取真实范围分录ID（用于过滤新增形态下不应清除的分录）
            Map<Long, Set<String>> scopeEntryIdsMap = extractScopeEntryIds(requests);

            // Step 2c: 提取 unaudit 标志
            boolean isUnaudit = extractIsUnaudit(requests);

            // Step 3: 一次批量加载
            // Step 3a: 载入目标里程碑
            Map<Long, DynamicObject> milestoneMap = loadMilestones(validRequests);

            // Step 3b: 解析完整态目标分录（遍历计划单据确定最终归属）
            Map<Long, Set<String>> completeTargetMap;
            Map<String, Integer> entrySeqMap;
            // Unaudit gives every milestone an empty target, so every existing row inside the
            // scope is removed.
            if (isUnaudit) {
                // unaudit 不需要加载明细形态完整态，直接跳过
                completeTargetMap = new HashMap<Long, Set<String>>();
                entrySeqMap = new HashMap<String, Integer>();
            } else {
                TargetResolution resolution = resolveCompleteTargetEntries(validRequests, allRelatedPlanIds);
                completeTargetMap = resolution.completeTargetMap;
                entrySeqMap = resolution.entrySeqMap;
            }

            // Step 4: 内存操作 — 逐计划单据填充里程碑分录
            List<DynamicObject> toSave = new ArrayList<DynamicObject>();
            for (ParsedRequest pr : validRequests) {
                // A milestone missing from loadMilestones is reported as a failure, but the other
                // milestones in the batch are still processed and saved.
                DynamicObject milestone = milestoneMap.get(pr.milestoneIdLong);
                if (milestone == null) {
                    results.add(failResult(pr.milestoneId, String.format(
                            ResManager.loadKDString("里程碑不存在：%s",
                                    "MilestoneInvoicePlanServiceImpl_7", "mmc-fmm-mservice"),
                            pr.milestoneId)));
                    allSuccess = false;
                    continue;
                }
                String status = milestone.getString("taskstatus");
                // FINISHED milestones are left untouched and reported as success with zero rows;
                // their entries are neither removed nor added.
                if ("FINISHED".equals(status)) {
                    results.add(successResult(pr.milestoneId, 0));
                    continue;
                }

                DynamicObjectCollection msEntries = milestone.getDynamicObjectCollection("invoiceplan");
                // Without a resolved target the default is an empty set, so every in-scope row
                // becomes removable. An entry that is both in scope and in the request is then
                // removed and added again, counting as two processed rows.
                Set<String> completeTarget = completeTargetMap.getOrDefault(pr.milestoneIdLong,
                        new HashSet<String>(pr.entryIds.size()));
                // removeStaleEntries fills this with every row it keeps, so addNewEntries never
                // duplicates a row already on the milestone.
                Set<String> existingIds = new HashSet<String>();

                // 本里程碑的范围分录，范围外的分录保留不动
                Set<String> scopeEntryIds = scopeEntryIdsMap != null
                        ? scopeEntryIdsMap.getOrDefault(pr.milestoneIdLong, null) : null;

                // 清除里程碑中不在完整态目标内的旧分录
                int removedCount = removeStaleEntries(msEntries, completeTarget, existingIds, scopeEntryIds);

                // 填充新计划分录（从请求中的 entryDataMap 直接取值，无需额外查询）
                int addedCount = addNewEntries(msEntries, pr.entryIds, existingIds, pr.entryDataMap, entrySeqMap);

                // Example: two stale rows removed and one new row added give processedRows 3. Only
                // milestones with a nonzero count are queued for saving.
                int processedRows = addedCount + removedCount;
                if (processedRows > 0) {
                    toSave.add(milestone);
                }
                totalProcessed += processedRows;

                results.add(successResult(pr.milestoneId, processedRows));
            }

            // Step 5: 一次批量保存所有变更
            if (!toSave.isEmpty()) {
                // One save covers all changed milestones. If it throws, the catch drops the
                // success entries already in results and reports every unfailed milestone failed.
                SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
            }

            logger.info("批量写入里程碑开票计划完成，请求{}个，结果{}个", requests.size(), results.size());

        } catch (Exception e) {
            logger.error("批量写入里程碑开票计划异常", e);
            allSuccess = false;
            // nothing was saved: success entries are withdrawn and no rows count as processed
            results.removeIf(r -> Boolean.TRUE.equals(r.get("success")));
            totalProcessed = 0;
            // 补充未处理的requests为失败
            Set<String> processedIds = new HashSet<String>((int) (results.size() / 0.75f) + 1);
            for (Map<String, Object> r : results) {
                Object ridObj = r.get("milestoneId");
                if (ridObj != null) {
                    processedIds.add(ridObj.toString());
                }
            }
            for (Map<String, Object> req : requests) {
                Object midObj = req.get("milestoneId");
                String mid = midObj != null ? midObj.toString() : null;
                if (!processedIds.contains(mid)) {
                    results.add(failResult(mid, e.getMessage()));
                }
            }
        }

        return buildBatchResult(allSuccess, totalProcessed, results);
    }

    /**
     * 解析并校验所有请求参数，收集有效请求
     */
    private List<ParsedRequest> parseAndValidateRequests(
            List<Map<String, Object>> requests, List<Map<String, Object>> results) {
        // Requests are checked in order. The first bad entry of a request stops its entry loop, so
        // one malformed entry fails the whole milestone request with a single message, while other
        // requests are unaffected.
        List<ParsedRequest> valid = new ArrayList<ParsedRequest>(requests.size());
        for (Map<String, Object> req : requests) {
            Object milestoneIdObj = req.get("milestoneId");
            String milestoneId = milestoneIdObj != null ? milestoneIdObj.toString() : null;

            // The cast is unchecked. A value that is not a List throws ClassCastException here,
            // which the caller's catch turns into failure results.
            List<Object> rawEntryList = (List<Object>) req.get("invoicePlanEntryIds");

            // The blank check comes before the null-list check, so a request missing both reports
            // only the milestoneId error.
            if (isBlank(milestoneId)) {
                results.add(failResult(milestoneId,
                        ResManager.loadKDString("milestoneId不能为空",
                                "MilestoneInvoicePlanServiceImpl_1", "mmc-fmm-mservice")));
                continue;
            }
            if (rawEntryList == null) {
                results.add(failResult(milestoneId,
                        ResManager.loadKDString("invoicePlanEntryIds不能为null",
                                "MilestoneInvoicePlanServiceImpl_3", "mmc-fmm-mservice")));
                continue;
            }

            long milestoneIdLong;
            try {
                // A value such as "12a" fails here, and the failure is reported under the original
                // string.
                milestoneIdLong = Long.parseLong(milestoneId);
            } catch (NumberFormatException e) {
                results.add(failResult(milestoneId,
                        ResManager.loadKDString("milestoneId格式非法，须为数字字符串",
                                "MilestoneInvoicePlanServiceImpl_4", "mmc-fmm-mservice")));
                continue;
            }

            // 校验 entryId 格式并构建 entryDataMap
            List<String> entryIds = new ArrayList<String>(rawEntryList.size());
            Map<String, Map<String, Object>> entryDataMap =
                    new HashMap<String, Map<String, Object>>((int) (rawEntryList.size() / 0.75f) + 1);
            boolean entryValid = true;
            for (Object rawEntry : rawEntryList) {
                if (!(rawEntry instanceof Map)) {
                    results.add(failResult(milestoneId,
                            ResManager.loadKDString("invoicePlanEntryIds元素必须为Map格式",
                                    "MilestoneInvoicePlanServiceImpl_9", "mmc-fmm-mservice")));
                    entryValid = false;
                    break;
                }
                Map<String, Object> entryMap = (Map<String, Object>) rawEntry;
                Object entryIdRaw = entryMap.get("entryId");
                String entryId = entryIdRaw != null ? entryIdRaw.toString() : null;
                if (isBlank(entryId)) {
                    results.add(failResult(milestoneId,
                            ResManager.loadKDString("invoicePlanEntryIds中entryId不能为空",
                                    "MilestoneInvoicePlanServiceImpl_8", "mmc-fmm-mservice")));
                    entryValid = false;
                    break;
                }
                try {
                    // The parse only validates. The entry ID is kept as its original string, and
                    // that exact string is later compared with target sets and existing rows.
                    Long.parseLong(entryId);
                } catch (NumberFormatException e) {
                    results.add(failResult(milestoneId,
                            String.format(ResManager.loadKDString("invoicePlanEntryId格式非法：%s",
                                    "MilestoneInvoicePlanServiceImpl_6", "mmc-fmm-mservice"), entryId)));
                    entryValid = false;
                    break;
                }
                entryIds.add(entryId);
                // A repeated entryId keeps only its last data map.
                entryDataMap.put(entryId, entryMap);
            }
            if (!entryValid) {
                continue;
            }

            valid.add(new ParsedRequest(milestoneId, milestoneIdLong, entryIds, entryDataMap));
        }
        return valid;
    }

    /**
     * 加载所有目标里程碑（批量）
     */
    private Map<Long, DynamicObject> loadMilestones(List<ParsedRequest> validRequests) {
        // Duplicate milestone IDs across requests are loaded once, so requests sharing an ID work
        // on the same DynamicObject.
        Set<Long> ids = new HashSet<Long>((int) (validRequests.size() / 0.75f) + 1);
        for (ParsedRequest pr : validRequests) {
            ids.add(pr.milestoneIdLong);
        }
        // Every field that addNewEntries and fillEntryFields later set on new rows is in this
        // list, along with taskstatus, which is checked for FINISHED.
        String selectFields = "taskstatus,invoiceplan.invoiceplanid,invoiceplan.invoiceplanentry,"
                + "invoiceplan.invoiceplanentrystr,invoiceplan.billno,invoiceplan.invoicedate,"
                + "invoiceplan.invoicerate,invoiceplan.invoiceamt,invoiceplan.currency,invoiceplan.seq";
        DynamicObject[] milestones = BusinessDataServiceHelper.load(
                "pmts_task", selectFields,
                new QFilter[]{new QFilter("id", "in", ids)});
        Map<Long, DynamicObject> milestoneMap = new HashMap<Long, DynamicObject>(
                (int) (milestones.length / 0.75f) + 1);
        for (DynamicObject ms : milestones) {
            // The map is keyed by the loaded id, so a requested ID with no record has no entry and
            // is later reported as missing.
            milestoneMap.put(ms.getLong("id"), ms);
        }
        return milestoneMap;
    }

    /**
     * 提取所有相关计划ID
     */
    private Set<Long> extractAllRelatedPlanIds(List<Map<String, Object>> requests) {
        // The ID collection is read as either a Set or a List and merged across all requests.
        // Nulls, unparsable values and non-positive IDs are dropped.
        Set<Long> result = new HashSet<Long>();
        for (Map<String, Object> req : requests) {
            Object ids = req.get("_allRelatedPlanIds");
            if (ids instanceof Set) {
                for (Object id : (Set<?>) ids) {
                    Long longId = toLong(id);
                    if (longId != null && longId > 0) {
                        result.add(longId);
                    }
                }
            } else if (ids instanceof List) {
                for (Object id : (List<?>) ids) {
                    Long longId = toLong(id);
                    if (longId != null && longId > 0) {
                        result.add(longId);
                    }
                }
            }
        }
        return result;
    }

    /**
     * A single request flagged true makes the whole batch unaudit.
     */
    private boolean extractIsUnaudit(List<Map<String, Object>> requests) {
        for (Map<String, Object> req : requests) {
            Object flag = req.get("_isUnaudit");
            if (Boolean.TRUE.equals(flag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 提取真实范围分录ID（用于过滤新增形态不应清除的分录）
     */
    @SuppressWarnings("unchecked")
    private Map<Long, Set<String>> extractScopeEntryIds(List<Map<String, Object>> requests) {
        // Only the first request holding a Map under _scopeEntryIds is used, since handleByRoute
        // gives every request the same map. Returns null when none has one, which means no scope
        // limit.
        for (Map<String, Object> req : requests) {
            Object scope = req.get("_scopeEntryIds");
            if (scope instanceof Map) {
                Map<Long, List<Map<String, Object>>> msEntryMap =
                        (Map<Long, List<Map<String, Object>>>) scope;
                Map<Long, Set<String>> result =
                        new HashMap<Long, Set<String>>((int) (msEntryMap.size() / 0.75f) + 1);
                // Entry IDs become strings so they can be compared with the invoiceplanentry
                // values read from milestone rows.
                for (Map.Entry<Long, List<Map<String, Object>>> e : msEntryMap.entrySet()) {
                    Set<String> entryIds = new HashSet<String>();
                    for (Map<String, Object> row : e.getValue()) {
                        Object entryId = row.get("entryId");
                        if (entryId != null) {
                            entryIds.add(entryId.toString());
                        }
                    }
                    result.put(e.getKey(), entryIds);
                }
                return result;
            }
        }
        return null;
    }

    /**
     * 解析完整态目标分录映射。
     * 从 msbd_invoiceplan 查询所有关联计划的明细分录，一次性构建映射。
     * <p>
     * 直接查数据库中计划单据的真实分录列表，不信任外部传入的完整态。
     */
    private TargetResolution resolveCompleteTargetEntries(
            List<ParsedRequest> validRequests, Set<Long> allRelatedPlanIds) {
        // Maps each milestone ID to the entry ID strings that should remain on it, and each entry
        // ID to its seq within its plan.
        Map<Long, Set<String>> result = new HashMap<Long, Set<String>>(
                (int) (validRequests.size() / 0.75f) + 1);
        Map<String, Integer> entrySeqMap = new HashMap<String, Integer>();

        Set<Long> milestoneIds = new HashSet<Long>(
                (int) (validRequests.size() / 0.75f) + 1);
        for (ParsedRequest pr : validRequests) {
            milestoneIds.add(pr.milestoneIdLong);
        }

        // Step 1: 从 msbd_invoiceplan 按里程碑查所有引用该里程碑的计划ID
        String entryPrefix = "invoiceplanentry.";
        // The first query finds every plan document with any entry pointing at one of these
        // milestones. This widens the plan set beyond the IDs the caller passed.
        DynamicObjectCollection existingRows = QueryServiceHelper.query(
                "msbd_invoiceplan",
                entryPrefix + "milepost" + "," + "id",
                new QFilter[]{
                        new QFilter(entryPrefix + "milepost", "in", milestoneIds)
                });
        Set<Long> allPlanIds = new HashSet<Long>((int) (allRelatedPlanIds.size() / 0.75f) + 1);
        allPlanIds.addAll(allRelatedPlanIds);
        if (existingRows != null) {
            for (DynamicObject row : existingRows) {
                Long planId = row.getLong("id");
                if (planId != null && planId > 0) {
                    allPlanIds.add(planId);
                }
            }
        }

        // Empty only when neither the caller nor the database supplied a plan. The milestones then
        // have no target, and all their in-scope rows are removable.
        if (allPlanIds.isEmpty()) {
            return new TargetResolution(result, entrySeqMap);
        }

        // Step 2: 一次查询所有相关计划的明细分录
        DynamicObjectCollection completeRows = QueryServiceHelper.query(
                "msbd_invoiceplan",
                entryPrefix + "milepost"
                        + "," + entryPrefix + "id"
                        + "," + entryPrefix + "seq",
                new QFilter[]{
                        new QFilter(entryPrefix + "milepost", "in", milestoneIds),
                        new QFilter("id", "in", allPlanIds)
                });
        // Both filters apply, so only entries of these plans that point at these milestones are
        // collected. Each entry joins the target of the milestone named in its own milepost field.
        if (completeRows != null) {
            for (DynamicObject row : completeRows) {
                Long msId = row.getLong(entryPrefix + "milepost");
                Long entryId = row.getLong(entryPrefix + "id");
                if (msId != null && entryId != null) {
                    result.computeIfAbsent(msId, k -> new HashSet<String>())
                            .add(entryId.toString());
                    // A seq of zero or less is not recorded, and fillEntryFields then shows the
                    // bill number without a suffix. Example: billNo "B1" with seq 2 displays
                    // "B1-2".
                    int seq = row.getInt(entryPrefix + "seq");
                    if (seq > 0) {
                        entrySeqMap.put(entryId.toString(), seq);
                    }
                }
            }
        }

        logger.debug("resolveCompleteTargetEntries: milestones={}, planIds={}, completeSets={}",
                result.size(), allPlanIds.size(), result);
        return new TargetResolution(result, entrySeqMap);
    }

    /**
     * 清理里程碑分录：移除不在完整态目标中、且位于本次范围内（无范围时视为全部在范围内）的旧引用
     * <p>
     * 保留下来的分录ID记入 existingIds，不再重复新增。
     */
    private int removeStaleEntries(DynamicObjectCollection msEntries,
                                   Set<String> targetEntryIds, Set<String> existingIds,
                                   Set<String> scopeEntryIds) {
        // Rows are checked in order. A row in the target is kept, a row outside the scope is kept
        // too, and every other row is removed through the iterator. Example: target {7}, scope
        // {7,8}, rows 7, 8, 9 keep 7 and 9, remove 8, and return 1.
        int removedCount = 0;
        Iterator<DynamicObject> it = msEntries.iterator();
        while (it.hasNext()) {
            DynamicObject row = it.next();
            // The stored entry reference is read as a string to match the string IDs in the target
            // and scope sets.
            String existId = row.getString("invoiceplanentry");
            if (targetEntryIds.contains(existId)) {
                existingIds.add(existId);
                continue;
            }
            // 新增形态：保留不在完整态但也不在本次过滤范围内的分录
            if (scopeEntryIds != null && !scopeEntryIds.contains(existId)) {
                existingIds.add(existId); // 保留，不参与后续 addNewEntries
                continue;
            }
            it.remove();
            removedCount++;
        }
        return removedCount;
    }

    /**
     * 填充新增的计划分录，带完整字段映射
     */
    private int addNewEntries(DynamicObjectCollection msEntries, List<String> entryIds,
                              Set<String> existingIds, Map<String, Map<String, Object>> entryDataMap,
                              Map<String, Integer> entrySeqMap) {
        // Entries are appended in request order and skipped when already kept, so a retried
        // request adds nothing new.
        int addedCount = 0;
        for (String eid : entryIds) {
            if (existingIds.contains(eid)) {
                continue;
            }
            DynamicObject newRow = msEntries.addNew();
            newRow.set("invoiceplanentry", eid);
            // The collection size after addNew is the new row's 1-based position; for example,
            // adding to 3 rows gives seq 4. Existing rows are not renumbered after removals.
            newRow.set("seq", msEntries.size());

            if (entryDataMap != null) {
                fillEntryFields(newRow, entryDataMap.get(eid), entrySeqMap, eid);
            }
            addedCount++;
        }
        return addedCount;
    }

    /**
     * 填充分录字段，带空值校验
     */
    private void fillEntryFields(DynamicObject newRow, Map<String, Object> entryData,
                                 Map<String, Integer> entrySeqMap, String entryId) {
        // Each field is set only when present and usable, so missing values leave the new row's
        // defaults in place.
        if (entryData == null) {
            return;
        }
        Object planIdObj = entryData.get("invoicePlanId");
        String planId = planIdObj != null ? planIdObj.toString() : null;
        if (!isBlank(planId)) {
            newRow.set("invoiceplanid", planId);
        }

        Object billNoObj = entryData.get("billNo");
        String billNo = billNoObj != null ? billNoObj.toString() : null;
        if (!isBlank(billNo)) {
            newRow.set("billno", billNo);
            // The display text joins bill number and plan seq. With no seq recorded it stays the
            // bare bill number.
            Integer seq = entrySeqMap != null ? entrySeqMap.get(entryId) : null;
            String displayText = (seq != null && seq > 0)
                    ? billNo + "-" + seq
                    : billNo;
            newRow.set("invoiceplanentrystr", displayText);
        }

        Object invoiceDateObj = entryData.get("invoiceDate");
        // Only real Date objects are copied; a date given as text is ignored.
        if (invoiceDateObj instanceof Date) {
            newRow.set("invoicedate", invoiceDateObj);
        }

        Object invoiceRateObj = entryData.get("invoiceRate");
        if (invoiceRateObj instanceof BigDecimal) {
            newRow.set("invoicerate", invoiceRateObj);
        } else if (invoiceRateObj != null) {
            // Other types go through their string form, so Double 0.1 becomes BigDecimal 0.1
            // rather than its binary expansion. Unparsable text throws NumberFormatException,
            // which the batch method's catch handles.
            newRow.set("invoicerate", new BigDecimal(invoiceRateObj.toString()));
        }

        Object invoiceAmtObj = entryData.get("invoiceAmt");
        if (invoiceAmtObj instanceof BigDecimal) {
            newRow.set("invoiceamt", invoiceAmtObj);
        } else if (invoiceAmtObj != null) {
            newRow.set("invoiceamt", new BigDecimal(invoiceAmtObj.toString()));
        }

        // Currency must resolve to a positive long; zero or unreadable values are skipped.
        Long currencyId = toLong(entryData.get("currency"));
        if (currencyId != null && currencyId > 0) {
            newRow.set("currency", currencyId);
        }
    }

    // ===== 内部数据结构 =====

    private static final class ParsedRequest {
        /**
         * The original string is kept for reporting results, while milestoneIdLong drives loading
         * and map lookups.
         */
        final String milestoneId;
        final long milestoneIdLong;
        /**
         * Request order decides the order in which new rows are appended.
         */
        final List<String> entryIds;
        /**
         * Keyed by entry ID string, holding the request's field map for that entry.
         */
        final Map<String, Map<String, Object>> entryDataMap;

        ParsedRequest(String milestoneId, long milestoneIdLong, List<String> entryIds,
                      Map<String, Map<String, Object>> entryDataMap) {
            this.milestoneId = milestoneId;
            this.milestoneIdLong = milestoneIdLong;
            this.entryIds = entryIds;
            this.entryDataMap = entryDataMap;
        }
    }

    /**
     * Pairs the per-milestone sets of entry ID strings that should finally remain with a map from
     * entry ID string to its plan seq, both filled in one pass over the query rows.
     */
    private static final class TargetResolution {
        final Map<Long, Set<String>> completeTargetMap;
        final Map<String, Integer> entrySeqMap;

        TargetResolution(Map<Long, Set<String>> completeTargetMap, Map<String, Integer> entrySeqMap) {
            this.completeTargetMap = completeTargetMap;
            this.entrySeqMap = entrySeqMap;
        }
    }

    // ===== 工具方法 =====

    private static Map<String, Object> successResult(String milestoneId, int processedRows) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("success", Boolean.TRUE);
        result.put("milestoneId", milestoneId);
        result.put("processedRows", processedRows);
        return result;
    }

    private static Map<String, Object> failResult(String milestoneId, String errorMsg) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("success", Boolean.FALSE);
        result.put("milestoneId", milestoneId);
        result.put("errorMsg", errorMsg);
        return result;
    }

    /**
     * success is the batch-wide flag; per-milestone outcomes and errors are found only in results.
     */
    private static Map<String, Object> buildBatchResult(boolean success, int totalProcessed,
                                                         List<Map<String, Object>> results) {
        Map<String, Object> batchResult = new HashMap<String, Object>();
        batchResult.put("success", success);
        batchResult.put("totalProcessed", totalProcessed);
        batchResult.put("results", results);
        return batchResult;
    }

    private static boolean isBlank(String str) {
        // Whitespace-only strings count as blank, so an ID of "  " is rejected like a missing one.
        return str == null || str.trim().isEmpty();
    }

    private static Long toLong(Object obj) {
        // Unlike parseBillIds, bad input returns null without logging, and numbers are truncated
        // with longValue.
        if (obj == null) {
            return null;
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        try {
            return Long.parseLong(obj.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void putIfNotNull(Map<String, Object> map, String key, Object value) {
        // Leaving keys out lets fillEntryFields skip those fields instead of reading a stored
        // null.
        if (value != null) {
            map.put(key, value);
        }
    }

}
