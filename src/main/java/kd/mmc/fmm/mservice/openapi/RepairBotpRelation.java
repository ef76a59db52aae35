/*
 * Exposes a POST endpoint that repairs the link between two existing bills by adding link rows to
 * the target bill and saving it. Both bills are loaded by id and entity number. Each side's table
 * is resolved from its entry key, or from the bill key when that side is the header. Link rows
 * carrying the source table id, source bill id and source row id are then added at header or entry
 * level, and entry-to-entry links pair rows by seq. Every failure, including exceptions, ends up
 * in one message that decides the returned status.
 */
package kd.mmc.fmm.mservice.openapi;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 用于修复两张单据之间（表头关联表头、表头关联分录、分录关联表头、分录关联分录）的关联关系
 */
@ApiController(value = "scm", desc = "产品数据管理 修复单据的关联关系")
@ApiMapping("/fmmbotp")
public class RepairBotpRelation implements IBillWebApiPlugin {
    private static final Log logger = LogFactory.getLog(RepairBotpRelation.class);

    /**
     * The entry-number parameters matter only when the matching head flag is false, because they
     * are overwritten otherwise. The Boolean flags are unboxed inside the try block, so a null
     * flag becomes a caught exception and a failure result.
     */
    @ApiPostMapping("/createBotp")
    public CustomApiResult<Map<String, Object>> createBotp(
            @ApiParam(value = "目标单标识", required = true) String targetNumber,
            @ApiParam(value = "源单标识", required = true) String sourceNumber,
            @ApiParam(value = "目标单id", required = true) Long targetId,
            @ApiParam(value = "原单id", required = true) Long sourceId,
            @ApiParam(value = "目标单分录标识", required = true) String targetEntryNumber,
            @ApiParam(value = "原单分录标识", required = true) String sourceEntryNumber,
            @ApiParam(value = "目标单是否表头", required = true) Boolean targetIsHead,
            @ApiParam(value = "原单是否表头", required = true) Boolean sourceIsHead) throws IOException {
        CustomApiResult<Map<String, Object>> result = new CustomApiResult<>();
        LinkedHashMap<String, Object> resultMap = new LinkedHashMap<>();
        // This is the only failure signal. Text appended for a missing bill, a failed save or an
        // exception turns the final result into a failure.
        StringBuilder errorMessage = new StringBuilder();
        try {

            DynamicObject targetObj = BusinessDataServiceHelper.loadSingle(targetId, targetNumber);
            DynamicObject sourceObj = BusinessDataServiceHelper.loadSingle(sourceId, sourceNumber);
            if (targetObj == null || sourceObj == null) {
                errorMessage.append("targetId or sourceId is empty");
            } else {
                // The header is addressed by passing the bill's own entity number as the entry
                // key, so the table lookup below resolves the header instead of an entry.
                if (sourceIsHead) {
                    sourceEntryNumber = sourceNumber;
                }
                if (targetIsHead) {
                    targetEntryNumber = targetNumber;
                }
                // 定义单据关联信息
                TableDefine targetTableDefine = EntityMetadataCache.loadTableDefine(targetNumber, targetEntryNumber);
                TableDefine sourceTableDefine = EntityMetadataCache.loadTableDefine(sourceNumber, sourceEntryNumber);
                // 目标单中关联表示
                String lkEntryKey = targetTableDefine.getEntityKey() + "_lk";
                if (targetIsHead) {
                    lkEntryKey = "billhead_lk";
                }
                // The source table id is written into every link row as _stableid, whichever
                // branch runs.
                Long srcTableId = sourceTableDefine.getTableId();
                if (targetIsHead) {
                    // 目标单表头关联
                    DynamicObjectCollection linkRows = targetObj.getDynamicObjectCollection(lkEntryKey);
                    if (sourceIsHead) {
                        // 源单头关联头
                        DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                        // Rows are only appended and never removed, so calling again adds a second
                        // link row.
                        linkRows.add(linkRow);
                        linkRow.set(lkEntryKey + "_stableid", srcTableId);
                        linkRow.set(lkEntryKey + "_sbillid", sourceId);
                        linkRow.set(lkEntryKey + "_sid", sourceId);
                    } else {
                        // 源单行关联头
                        DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                        linkRows.add(linkRow);
                        linkRow.set(lkEntryKey + "_stableid", srcTableId);
                        linkRow.set(lkEntryKey + "_sbillid", sourceId);
                        // With an entry-level source, the header link keeps the source bill id but
                        // sets the source row id to 0.
                        linkRow.set(lkEntryKey + "_sid", 0);
                    }

                } else {
                    // 目标单行关联
                    DynamicObjectCollection targetEntrys = targetObj.getDynamicObjectCollection(targetEntryNumber);
                    if (sourceIsHead) {
                        // 源单表头关联
                        for (DynamicObject targetEntry : targetEntrys) {
                            DynamicObjectCollection linkRows = targetEntry.getDynamicObjectCollection(lkEntryKey);
                            DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                            linkRows.add(linkRow);
                            linkRow.set(lkEntryKey + "_stableid", srcTableId);
                            linkRow.set(lkEntryKey + "_sbillid", sourceId);
                            linkRow.set(lkEntryKey + "_sid", sourceId);
                        }
                    } else {

                        // 源单行关联：按行号匹配源单分录
                        Map<Integer, Object[]> srcRowIds = new HashMap<>();
                        DynamicObjectCollection srcRows = sourceObj.getDynamicObjectCollection(sourceEntryNumber);
                        for (DynamicObject srcRow : srcRows) {
                            Integer srcRowSeq = srcRow.getInt("seq");
                            Object[] srcRowId = {sourceObj.getPkValue(), srcRow.getPkValue()};
                            srcRowIds.put(srcRowSeq, srcRowId);
                        }
                        for (DynamicObject targetEntry : targetEntrys) {
                            int seq = targetEntry.getInt("seq");
                            // A target row is linked only when a source row with the same seq
                            // exists, so target seqs 1,2,3 against source seqs 1,2 link rows 1 and
                            // 2 and leave row 3 unlinked. If the source entry is empty, every
                            // target row links to the source bill with row id 0.
                            if (srcRows.isEmpty() || srcRowIds.containsKey(seq)) {
                                Object[] objects = srcRowIds.get(seq);
                                DynamicObjectCollection linkRows = targetEntry.getDynamicObjectCollection(lkEntryKey);
                                DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                                linkRows.add(linkRow);
                                linkRow.set(lkEntryKey + "_stableid", srcTableId);
                                if (srcRows.isEmpty()) {
                                    linkRow.set(lkEntryKey + "_sbillid", sourceObj.getPkValue());
                                    linkRow.set(lkEntryKey + "_sid", 0);
                                } else {
                                    linkRow.set(lkEntryKey + "_sbillid", objects[0]);
                                    linkRow.set(lkEntryKey + "_sid", objects[1]);
                                }
                            }
                        }
                    }
                }
                //目标单保存
                OperationResult saveResult = SaveServiceHelper.saveOperate(targetNumber, new DynamicObject[]{targetObj}, OperateOption.create());
                if (!saveResult.isSuccess()) {
                    errorMessage.append(" createbotp save failed ,message :");
                    saveResult.getAllErrorOrValidateInfo().forEach(info -> errorMessage.append(' ').append(info.getMessage()));
                }
            }
        } catch (Exception e) {
            // The caller gets only the exception message, while the full stack trace goes to the
            // log.
            errorMessage.append(" createbotp failed ,message : ").append(e.getMessage());
            logger.warn("createbotp failed ,stack is : " + ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        // The outcome is written twice, to the data map and to the result status. On success the
        // result message stays unset.
        if (errorMessage.toString().length() > 0) {
            resultMap.put("success", false);
            resultMap.put("message", errorMessage.toString());
            result.setStatus(false);
            result.setMessage(errorMessage.toString());
        } else {
            resultMap.put("success", true);
            resultMap.put("message", "create  success");
            result.setStatus(true);
        }
        result.setData(resultMap);
        return result;
    }
}
