/*
 * Migrates project calendars into production calendars during an upgrade step.
 * beforeExecuteSqlWithResult reads every pmbd_calendar row and turns each one into an unsaved
 * mpdm_calendar object. While reading, it collects creating orgs that are missing from the
 * work-center tree. Those orgs are first registered as production orgs, together with any missing
 * ancestors, and the tree is resynced. The calendars then get pre-generated ids and are saved; for
 * the saved ones, all date exceptions are copied by batch SQL, and the default ones are attached
 * to per-org calendar settings, which are created where none exist. A private Result object
 * carries the user id, counts and messages through every step and is returned as JSON.
 */
package kd.mmc.fmm.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.calendar.SyncOrgDataToTreeBusiness;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.id.ID;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class ProjectCalendarUpgradeServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // One Result is shared by every step below; its user id is fixed here so that created
        // calendars, settings and date rows all get the same creator and modifier.
        Result result = new Result();
        result.setUserId(getCurrUserId());
        String selectFields = "id, number, name, isfault, createorg, "
            + "expirstartdate, expirendate, status, enable, "
            + "mondayradio, tuesdayradio, wednesdayradio, thursdayradio, "
            + "fridayradio, saturdayradio, sundayradio";
        int totalCount = 0;
        // A single Calendar instance is reused for every row's year and month; each use resets its
        // time first, so no value carries over between rows.
        Calendar calendar = Calendar.getInstance();
        // Loaded once before the scan, so each row's org check is a set lookup rather than a
        // query.
        Set<Long> existedOrgIds = getExistedOrgIds();
        Set<Long> newOrgIds = new HashSet<>(16);
        List<DynamicObject> dataEntities = new ArrayList<>(10);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getSimpleName(),
            "pmbd_calendar", selectFields, null, null)) {
            for (Row row : dataSet) {
                // Counts every row read, including ones whose save later fails; the success count
                // is set separately after saving.
                totalCount++;
                // 如果组织不存在，则加入新组织集合
                Long createOrgId = row.getLong("createorg");
                if(!existedOrgIds.contains(createOrgId)) {
                    // A set, so an org that created many calendars is handled once.
                    newOrgIds.add(createOrgId);
                }
                // 创建生产日历
                DynamicObject dynamicObject = createProductionCalendar(calendar, row, result);
                dataEntities.add(dynamicObject);
            }
        }
        result.setTotalCount(totalCount);
        // Org registration runs before the calendars are saved, so any org added here already
        // exists when calendars naming it as creating org are saved.
        refreshProductCalendarSetting(newOrgIds);
        saveProductionCalendar(dataEntities, result);
        return buildUpgradeResult(result);
    }

    /**
     * 刷新生产日历基础界面设置
     * @param newOrgIds 新增的项目组织
     */
    private void refreshProductCalendarSetting(Set<Long> newOrgIds) {
        // No missing orgs means nothing to register and no tree resync.
        if (newOrgIds.isEmpty()) {
            return;
        }
        boolean isSuccess = addProductOrgFromProjectOrg(newOrgIds);
        // Resync only when orgs were actually submitted; false means every missing org was already
        // a production org.
        if (isSuccess) {
            // 刷新组织树
            new SyncOrgDataToTreeBusiness().syncOrgData();
        }
    }

    /**
     * 获取当前用户ID
     */
    private long getCurrUserId() {
        long currUserId = RequestContext.get().getCurrUserId();
        // A zero id from the request context is replaced by 1, so the creator and modifier fields
        // are never set to 0.
        if (currUserId == 0) {
            currUserId = 1L;
        }
        return currUserId;
    }

    /**
     * 构建升级结果
     */
    private UpgradeResult buildUpgradeResult(Result result) {
        UpgradeResult upgradeResult = new UpgradeResult();
        // Only the log is set, holding the whole Result (counts and joined messages) serialized as
        // JSON.
        upgradeResult.setLog(SerializationUtils.toJsonString(result));
        return upgradeResult;
    }

    /**
     * 从项目组织新增生产组织
     * @param newOrgIds 新增的项目组织
     * @return 是否有新加入的生产组织
     */
    private boolean addProductOrgFromProjectOrg(Set<Long> newOrgIds) {
        Map<Long, DynamicObject> productOrgCache = getAllProductionOrg();
        Set<Long> newProductionOrgIds = new HashSet<>(16);

        // An org absent from the work-center tree may still be a production org; only those absent
        // from the production view count as new.
        for (Long newOrgId : newOrgIds) {
            DynamicObject orgStructure = productOrgCache.get(newOrgId);
            if (orgStructure == null) {
                newProductionOrgIds.add(newOrgId);
            }
        }
        if(newProductionOrgIds.isEmpty()) {
            return false;
        }

        Map<Long, DynamicObject> projectOrgMap = getAllProjectCalendarOrg();
        List<OrgParam> orgParamList = Lists.newArrayListWithExpectedSize(newProductionOrgIds.size());
        // Each new org contributes its own param and, recursively, those of ancestors that are not
        // yet production orgs; an org without a project structure row is skipped.
        for (Long newProductionOrgId : newProductionOrgIds) {
            recursiveAddOrgParam(productOrgCache, projectOrgMap, orgParamList, newProductionOrgId);
        }
        // All params go in one call, with each child listed before its parents.
        OrgUnitServiceHelper.add(orgParamList);
        return true;
    }

    /**
     * 递归添加生产组织的参数以及其上级组织
     */
    private void recursiveAddOrgParam(Map<Long, DynamicObject> orgStructureCache, Map<Long, DynamicObject> projectOrgMap, List<OrgParam> orgParamList, Long newProductionOrgId) {
        // Org structure row in the project view; without one the org has no known parent, and
        // neither it nor its ancestors are added.
        DynamicObject parentProjectOrg = projectOrgMap.get(newProductionOrgId);
        if (parentProjectOrg == null) {
            return;
        }
        long parentId = parentProjectOrg.getLong("parent_id");
        OrgParam orgParam = new OrgParam();
        orgParamList.add(orgParam);
        orgParam.setParentId(parentId);
        orgParam.setAutoMoveSubOrg(false);
        orgParam.setId(newProductionOrgId);
        orgParam.setDuty("04");
        boolean isCtrlUnit = parentProjectOrg.getBoolean("isctrlunit");
        // A control unit in the project view gets a multi-view entry under duty 04 that carries
        // the control-unit flag and uses the same parent id.
        if (isCtrlUnit) {
            Map<String, Object> propertyMap = new HashMap<>(2);
            propertyMap.put("isctrlunit", true);
            OrgDutyView orgDutyView = new OrgDutyView(parentId);
            orgDutyView.setPropertyMap(propertyMap);
            TreeMap<String, OrgDutyView> multiViewMap = new TreeMap<>();
            multiViewMap.put("04", orgDutyView);
            orgParam.setMultiViewMap(multiViewMap);
        }

        // Recursion stops at a parent that is already a production org or was already visited.
        // Example: new org 10 has parent 5, and 5 has parent 1, which is a production org. Params
        // are added for 10 and then 5, and the check on 1 ends the chain.
        if (!orgStructureCache.containsKey(parentId)) {
            // 先占位，避免重复递归；先添加子组织，在添加父组织，因此先占位
            orgStructureCache.put(parentId, null);
            recursiveAddOrgParam(orgStructureCache, projectOrgMap, orgParamList, parentId);
        }
    }

    /**
     * 获取所有生产组织
     */
    private Map<Long, DynamicObject> getAllProductionOrg() {
        String selectFields = "org, parent_id, level, longnumber, fullname, isleaf";
        // Only structure rows with view 4 are read, and they come from the cache rather than a
        // fresh query.
        QFilter[] filters = new QFilter[]{new QFilter("view", "=", 4L)};
        Map<Object, DynamicObject> cache = BusinessDataServiceHelper.loadFromCache("bos_org_structure",
            selectFields, filters);
        // Keyed by org id; when two rows share an org id, the first one kept wins. The returned
        // map is later written to as a visited set during recursion.
        return cache.values().stream().collect(Collectors.toMap(dynamicObject ->
            dynamicObject.getLong("org_id"), Function.identity(), (v1, v2) -> v1));
    }

    /**
     * 获取所有项目组织及父级
     */
    private Map<Long, DynamicObject> getAllProjectCalendarOrg() {
        String selectFields = "org_id, parent_id, isctrlunit";
        // Same cached load, but for view 16; it returns the parent id and control-unit flag used
        // when building org params.
        QFilter[] filters = new QFilter[]{new QFilter("view", "=", 16L)};
        Map<Object, DynamicObject> cache = BusinessDataServiceHelper.loadFromCache("bos_org_structure",
            selectFields, filters);
        return cache.values().stream().collect(Collectors.toMap(dynamicObject ->
            dynamicObject.getLong("org_id"), Function.identity(), (v1, v2) -> v1));
    }

    /**
     * 保存生产日历
     * @param dataEntities 生产日历数据的动态对象数组
     * @param result 升级结果
     */
    private void saveProductionCalendar(List<DynamicObject> dataEntities, Result result) {
        // With no project calendars there is nothing to save, so no settings are touched either.
        if (dataEntities.isEmpty()) {
            return;
        }
        // 生成id，并缓存
        Map<Object, DynamicObject> dataEntityMap = setProductionCalendarId(dataEntities);
        // 保存生产日历
        DynamicObject[] dataEntityArray = dataEntities.toArray(new DynamicObject[0]);
        // Resolves referenced data on the new objects before the save operation; the type comes
        // from the first element, which the empty check guarantees exists.
        BusinessDataServiceHelper.loadRefence(dataEntityArray, dataEntities.get(0).getDataEntityType());
        OperationResult operationResult = SaveServiceHelper.saveOperate("mpdm_calendar",
            dataEntityArray, getOperateOption());
        // A partial failure is recorded but does not stop processing of the calendars that did
        // save.
        if(!operationResult.isSuccess()) {
            result.addMessage(getOperationErrorMessage(operationResult));
        }
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // Success is the number of saved pk ids, so totalCount minus this gives the number of rows
        // that failed.
        result.setSuccessCount(successPkIds.size());
        if (successPkIds.isEmpty()) {
            return;
        }
        // Re-keyed by source project calendar id, which is what the exception and settings queries
        // filter on; duplicate source ids keep the first calendar.
        Map<Long, DynamicObject> projectCalendarMap = successPkIds.stream().map(dataEntityMap::get)
            .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("srccalendarid"),
                Function.identity(), (v1, v2) -> v1));

        // 保存生产日历明细
        saveProductionCalendarEntry(projectCalendarMap);

        // 基础资料新增处理
        BaseDataServiceHelper.baseDataAddnewHandler(projectCalendarMap.values().toArray(new DynamicObject[0]));

        // 保存生产日历基础设置
        saveProductionCalendarSet(projectCalendarMap, result);
    }

    /**
     * 设置新生产日历的id
     * @param dataEntities 新需要保存的生产日历
     * @return 新id与生产日历的映射
     */
    private Map<Object, DynamicObject> setProductionCalendarId(List<DynamicObject> dataEntities) {
        Map<Object, DynamicObject> dataEntityMap = Maps.newHashMapWithExpectedSize(dataEntities.size());
        // Ids come in one batch of exactly the list size, so list element i gets newIds[i].
        long[] newIds = ID.genLongIds(dataEntities.size());
        for (int i = 0; i < dataEntities.size(); i++) {
            long newId = newIds[i];
            DynamicObject dataEntity = dataEntities.get(i);
            dataEntity.set("id", newId);
            dataEntityMap.put(newId, dataEntity);
        }
        return dataEntityMap;
    }

    /**
     * 保存生产日历基础设置
     * @param projectCalendarMap 项目日历Map
     * @param result 升级结果
     */
    private void saveProductionCalendarSet(Map<Long, DynamicObject> projectCalendarMap, Result result) {
        // 将默认项目日历按照组织归类
        Map<Long, List<DynamicObject>> productionCalendarGroup = getProductionCalendarGroup(projectCalendarMap);
        String selectFields = "org_id, entryentity.seq, entryentity.calendar, entryentity.iseffectproject, "
            + "entryentity.dateentry.seq, workdate, datetype, entrycalendar, entrymodifyer, entrymodifydate";
        // Only settings with objecttype A that belong to orgs having a default calendar are
        // loaded.
        QFilter[] filters = {new QFilter("org", "in", productionCalendarGroup.keySet()),
            new QFilter("objecttype", "=", "A")};
        DynamicObject[] calendarSets = BusinessDataServiceHelper.load("mpdm_calendarset", selectFields,
            filters);
        Date now = TimeServiceHelper.now();
        // Hand-set dates are loaded once and shared by updates to existing settings and the
        // creation of new ones.
        Map<Long, List<Tuple<Date, String>>> customDateMap = addAndGetCustomDateMap(projectCalendarMap);
        for (DynamicObject calendarSet : calendarSets) {
            // remove both fetches this org's calendars and marks the org as having a setting; orgs
            // still left in the map after the loop have none.
            List<DynamicObject> productionCalendars = productionCalendarGroup.remove(calendarSet.getLong("org_id"));
            addCalendarSetEntry(calendarSet, productionCalendars, customDateMap, result.getUserId(), now);
        }
        // Existing settings are saved directly, without the operation used for new ones, and the
        // outcome is not added to the result.
        SaveServiceHelper.save(calendarSets);

        // Only orgs that have default calendars but no existing setting reach creation.
        if (!productionCalendarGroup.isEmpty()) {
            // 新增生产日历设置
            createCalendarSet(productionCalendarGroup, customDateMap, result, now);
        }
    }

    /**
     * 获取新增的默认生产日历按照创建组织分组
     */
    private Map<Long, List<DynamicObject>> getProductionCalendarGroup(Map<Long,
        DynamicObject> projectCalendarMap) {
        Map<Long, List<DynamicObject>> productionCalendarGroup = new HashMap<>(16);
        for (DynamicObject dataEntity : projectCalendarMap.values()) {
            boolean isDefault = dataEntity.getBoolean("isfault");
            // Calendars not flagged as default are left out of settings; they are still saved and
            // still get their date entries.
            if (!isDefault) {
                continue;
            }
            List<DynamicObject> productionCalendars = productionCalendarGroup
                .computeIfAbsent(dataEntity.getLong("createorg_id"), k -> new ArrayList<>(10));
            productionCalendars.add(dataEntity);
        }
        return productionCalendarGroup;
    }

    /**
     * 查询项目日历手工设置的日期，并按项目日历分组返回
     */
    private Map<Long, List<Tuple<Date, String>>> addAndGetCustomDateMap(Map<Long,
        DynamicObject> projectCalendarMap) {
        String selectFields = "pjcalendar, workdate, datetype";
        // Only rows with settype hand are read, restricted to the saved calendars' source ids.
        QFilter[] filters = {new QFilter("settype", "=", "hand"),
            new QFilter("pjcalendar", "in", projectCalendarMap.keySet())};
        Map<Long, List<Tuple<Date, String>>> customDateMap = new HashMap<>(16);
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getSimpleName(),
            "pmbd_calendarexpr", selectFields, filters, null)) {
            for (Row row : dataSet) {
                // Column indexes follow selectFields: 0 is the project calendar id, 1 the work
                // date and 2 the date type.
                customDateMap.computeIfAbsent(row.getLong(0), k -> new ArrayList<>(10))
                    .add(new Tuple<>(row.getDate(1), row.getString(2)));
            }
        }
        return customDateMap;
    }

    /**
     * 保存生成日历的日期类型（明细）
     * @param projectCalendarMap 需要保存的项目日历
     */
    private void saveProductionCalendarEntry(Map<Long, DynamicObject> projectCalendarMap) {
        String selectFields = "pjcalendar, workdate, datetype";
        // Unlike the hand-set query, every exception row of each saved calendar is copied,
        // whatever its settype.
        QFilter[] filters = {new QFilter("pjcalendar", "in", projectCalendarMap.keySet())};
        Map<Long, List<Object[]>> dateEntryDatas = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getSimpleName(),
            "pmbd_calendarexpr", selectFields, filters, null)) {
            for (Row row : dataSet) {
                dateEntryDatas.computeIfAbsent(row.getLong(0), k -> new ArrayList<>(100))
                    .add(new Object[]{0L, 0, 0L, row.getDate(1), row.getString(2)});
            }
        }
        doSaveProductionCalendarEntry(projectCalendarMap, dateEntryDatas);
    }

    /**
     * 保存生成日历的日期类型（明细）
     * @param projectCalendarMap 需要保存的项目日历
     * @param dateEntryDatas 项目日历的日期类型参数
     */
    private void doSaveProductionCalendarEntry(Map<Long, DynamicObject> projectCalendarMap, Map<Long,
        List<Object[]>> dateEntryDatas) {
        // If no saved calendar has exceptions, nothing is inserted.
        if (dateEntryDatas.isEmpty()) {
            return;
        }
        DBRoute dbRoute = DBRoute.of("scm");
        // Rows are inserted with plain SQL on the scm route, so no save operation or validation
        // runs for them.
        String sql = "INSERT INTO t_mpdm_calendarentry(FId,FEntryId,FSeq,fworkdate,FDateType) VALUES (?,?,?,?,?)";
        for (Map.Entry<Long, List<Object[]>> entry : dateEntryDatas.entrySet()) {
            // 设置生产日历id
            DynamicObject productionCalendar = projectCalendarMap.get(entry.getKey());
            Object id = productionCalendar.getPkValue();
            List<Object[]> paramsList = entry.getValue();
            // 生成明细行id
            long[] entryIds = ID.genLongIds(paramsList.size());
            // i is advanced inside the body, so the entry id uses the old index and seq the new
            // one; for three rows, entryIds[0], [1] and [2] get seq 1, 2 and 3.
            for (int i = 0; i < paramsList.size(); ) {
                Object[] params = paramsList.get(i);
                params[0] = id;
                params[1] = entryIds[i++];
                params[2] = i;
            }
            // One batch per calendar, covering all of its date rows.
            DB.executeBatch(dbRoute, sql, paramsList);
        }
    }

    /**
     * 创建新的生产日历基础设置
     */
    private void createCalendarSet(Map<Long, List<DynamicObject>> productionCalendarGroup, Map<Long,
        List<Tuple<Date, String>>> customDateMap, Result result, Date now) {
        // One new setting per org left in the group map; the caller only calls this when the map
        // is non-empty, so index 0 below exists.
        List<DynamicObject> newDataEntities = Lists.newArrayListWithExpectedSize(productionCalendarGroup.size());
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("mpdm_calendarset");
        for (Map.Entry<Long, List<DynamicObject>> entry : productionCalendarGroup.entrySet()) {
            DynamicObject calendarSet = new DynamicObject(dataEntityType);
            calendarSet.set("enable", "1");
            calendarSet.set("status", "A");
            calendarSet.set("objecttype", "A");
            calendarSet.set("org_id", entry.getKey());
            calendarSet.set("creator_id", result.getUserId());
            calendarSet.set("remark", ResManager.loadKDString("项目日历同步生成", "ProjectCalendarUpgradeServiceImpl_4", "mmc-fmm-mservice"));
            // Filled in with the same entry logic as existing settings before saving.
            addCalendarSetEntry(calendarSet, entry.getValue(), customDateMap, result.getUserId(), now);
            newDataEntities.add(calendarSet);
        }
        DynamicObject[] dataEntityArray = newDataEntities.toArray(new DynamicObject[0]);
        BusinessDataServiceHelper.loadRefence(dataEntityArray, dataEntityArray[0].getDataEntityType());
        OperationResult operationResult = SaveServiceHelper.saveOperate("mpdm_calendarset",
            dataEntityArray, getOperateOption());
        // Failures here add a prefixed message but leave successCount, which counts calendars
        // only, unchanged.
        if(!operationResult.isSuccess()) {
            String message = ResManager.loadKDString("生产日历设置新增存在失败：", "ProjectCalendarUpgradeServiceImpl_3", "mmc-fmm-mservice");
            result.addMessage(message + '\n' + getOperationErrorMessage(operationResult));
        }
    }

    /**
     * 添加生产日历基础明细，并为有需要的明细添加生成日历（明细）
     */
    private void addCalendarSetEntry(DynamicObject calendarSet, List<DynamicObject> productionCalendars,
        Map<Long, List<Tuple<Date, String>>> customDateMap, long currUserId, Date now) {
        DynamicObjectCollection entryEntities = calendarSet.getDynamicObjectCollection("entryentity");
        for (DynamicObject productionCalendar : productionCalendars) {
            DynamicObject entryEntity = entryEntities.addNew();
            // seq is the size after addNew, so numbering is 1-based and continues after existing
            // rows: a setting that already has two entries gives the next one seq 3.
            entryEntity.set("seq", entryEntities.size());
            entryEntity.set("calendar", productionCalendar);
            entryEntity.set("iseffectproject", Boolean.TRUE);
            long projectCalendarId = productionCalendar.getLong("srccalendarid");
            // Looked up by source project calendar id, the key of the hand-set date map.
            List<Tuple<Date, String>> customDates = customDateMap.get(projectCalendarId);
            if (CollectionUtils.isNotEmpty(customDates)) {
                DynamicObjectCollection subEntryEntities = entryEntity.getDynamicObjectCollection("dateentry");
                for (Tuple<Date, String> customDate : customDates) {
                    DynamicObject subEntryEntity = subEntryEntities.addNew();
                    subEntryEntity.set("entrymodifydate", now);
                    subEntryEntity.set("workdate", customDate.item1);
                    subEntryEntity.set("datetype", customDate.item2);
                    // Same 1-based numbering, applied within this entry's date rows.
                    subEntryEntity.set("seq", subEntryEntities.size());
                    subEntryEntity.set("entrymodifyer_id", currUserId);
                    subEntryEntity.set("entrycalendar", productionCalendar);
                }
            }

        }
    }

    /**
     * 获取操作错误信息
     */
    private String getOperationErrorMessage(OperationResult operationResult) {
        // Joins the messages of every error or validation info with newlines; an empty list gives
        // an empty string.
        return operationResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
            .collect(Collectors.joining("\n"));
    }

    /**
     * 获取操作参数，跳过权限检查
     */
    private OperateOption getOperateOption() {
        OperateOption operateOption = OperateOption.create();
        // The three variables are passed as the string true to both save operations in this class.
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        return operateOption;
    }

    /**
     * 获取所有生产日历组织
     */
    private Set<Long> getExistedOrgIds() {
        Set<Long> existedOrgIds = new HashSet<>(16);
        QFilter[] filters = {new QFilter("type", "=", "A")};
        // Distinct org values from tree rows of type A, so an org with many tree rows appears
        // once.
        try(DataSet dataSet = ORM.create().queryDataSet(getClass().getSimpleName(), "mpdm_org_workcenter_tree", "org", filters,
            null, -1, WithDistinctable.get())) {
            for (Row row : dataSet) {
                existedOrgIds.add(row.getLong(0));
            }
        }
        return existedOrgIds;
    }

    /**
     * 根据项目日历创建生产日历
     */
    private DynamicObject createProductionCalendar(Calendar calendar, Row row, Result result) {
        DynamicObject dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("mpdm_calendar"));
        // 控制策略固定为5
        dynamicObject.set("ctrlstrategy", "5");
        dynamicObject.set("name", row.getString("name"));
        dynamicObject.set("creator_id", result.getUserId());
        dynamicObject.set("number", row.getString("number"));
        dynamicObject.set("status", row.getString("status"));
        dynamicObject.set("enable", row.getString("enable"));
        // The project calendar id is kept so that saved calendars can be matched to their source's
        // exceptions and hand-set dates.
        dynamicObject.set("srccalendarid", row.getLong("id"));
        dynamicObject.set("isfault", row.getBoolean("isfault"));
        Long createOrgId = row.getLong("createorg");
        dynamicObject.set("createorg_id", createOrgId);

        Date startTime = row.getDate("expirstartdate");
        dynamicObject.set("startdate", startTime);
        // A null start or end date yields -1 for both its year and its month.
        dynamicObject.set("expiringyearfrom", getYear(calendar, startTime));
        dynamicObject.set("expiringmonthfrom", getMonth(calendar, startTime));

        Date endTime = row.getDate("expirendate");
        dynamicObject.set("enddate", endTime);
        dynamicObject.set("expiringyearto", getYear(calendar, endTime));
        dynamicObject.set("expiringmonthto", getMonth(calendar, endTime));

        // Each weekday radio value sets two flags on the new calendar.
        setDayType(row, dynamicObject, "mondayradio", "ismonrest", "ishalfmonrest");
        setDayType(row, dynamicObject, "tuesdayradio", "istuerest", "ishalftuerest");
        setDayType(row, dynamicObject, "wednesdayradio", "iswedrest", "ishalfwedrest");
        setDayType(row, dynamicObject, "thursdayradio", "isthurest", "ishalfthurest");
        setDayType(row, dynamicObject, "fridayradio", "isfrirest", "ishalffrirest");
        setDayType(row, dynamicObject, "saturdayradio", "issatrest", "ishalfsatrest");
        setDayType(row, dynamicObject, "sundayradio", "issunrest", "ishalfsunrest");
        return dynamicObject;
    }

    /**
     * 设置日期类型相关字段
     */
    private void setDayType(Row row, DynamicObject dynamicObject, String dayTypeKey,
        String holidayKey, String halfDayWorkdayKey) {
        String dayType = row.getString(dayTypeKey);
        // Value 3 sets the rest flag and value 1 the half-day flag; any other value, including
        // null, leaves both false.
        dynamicObject.set(holidayKey, isHoliday(dayType));
        dynamicObject.set(halfDayWorkdayKey, isHalfDayWorkday(dayType));
    }

    /**
     * 是否节假日
     */
    private boolean isHoliday(String dayType) {
        return "3".equals(dayType);
    }

    /**
     * 是否半天工日
     */
    private boolean isHalfDayWorkday(String dayType) {
        return "1".equals(dayType);
    }

    /**
     * 获取年份字符串
     */
    private String getYear(Calendar calendar, Date date) {
        if(date == null) {
            return "-1";
        }
        calendar.setTime(date);
        return Integer.toString(calendar.get(Calendar.YEAR));
    }

    /**
     * 获取月份字符串
     */
    private String getMonth(Calendar calendar, Date date) {
        if(date == null) {
            return "-1";
        }
        calendar.setTime(date);
        // Calendar months are zero-based, so March reads as 2 and is returned as 3.
        return Integer.toString(calendar.get(Calendar.MONTH) + 1);
    }

    /**
     * 升级结果
     */
    private static class Result {
        /** 当前用户ID */
        private long userId;
        /** 总记录数 */
        private int totalCount;
        /** 成功记录数 */
        private int successCount;
        /** 升级返回信息 */
        private String message = "";

        public int getTotalCount() {
            return totalCount;
        }

        public int getSuccessCount() {
            return successCount;
        }

        public String getMessage() {
            return message;
        }

        public long getUserId() {
            return userId;
        }

        public void setUserId(long userId) {
            this.userId = userId;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        public void setSuccessCount(int successCount) {
            this.successCount = successCount;
        }

        public void addMessage(String message) {
            // The first message is appended as is and later ones after a newline: adding a and
            // then b gives a, a newline, then b.
            if(StringUtils.isEmpty(this.message)) {
                this.message += message;
            } else {
                this.message += '\n' + message;
            }
        }
    }
}
