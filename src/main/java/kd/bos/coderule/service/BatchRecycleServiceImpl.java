/*
 * Moves the codes of documents back into the gap-number table, but only when the document's code
 * rule forbids gaps in numbering. recycleBatchNumber drops null documents and blank codes, then a
 * GroupHandler splits the rest into groups, each with one code rule and sort item. For each group,
 * recycleNumber checks the rule, takes the serial part of each code and, inside a transaction and
 * a lock keyed by rule and sort item, calls saveIntermitNumber. That method drops serials already
 * stored for the same rule and sort item, writes one app log per new serial, and saves one
 * bos_coderule_intermitno row for each.
 */
package kd.bos.coderule.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.domain.GroupHandlerDataEntity;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.handler.GroupHandler;
import kd.bos.coderule.handler.SyncHandler;
import kd.bos.coderule.handler.TransactionHandler;
import kd.bos.coderule.util.AppLogUtil;
import kd.bos.coderule.util.CodeRuleNumberDTO;
import kd.bos.coderule.util.CodeRuleSerialNumUtil;
import kd.bos.coderule.util.CommonUtil;
import kd.bos.coderule.util.GroupHandlerUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

class BatchRecycleServiceImpl {
    private static final Log logger = LogFactory.getLog(BatchRecycleServiceImpl.class);

    /**
     * Handed to every GroupHandler built here; the rule and sort item that each group receives
     * come from that handler, not from this class.
     */
    private CodeRuleServiceImp codeRuleServiceImp;

    public BatchRecycleServiceImpl(CodeRuleServiceImp codeRuleServiceImp) {
        this.codeRuleServiceImp = codeRuleServiceImp;
    }

    /**
     * 回收编码
     *
     * @param entityId       单据实体标识
     * @param dataInfoArr    单据
     * @param orgID          组织
     * @param numberArr      待回收的编码
     * @return               数据为空时返回空数组，否则返回 null
     */
    public boolean[] recycleBatchNumber(String entityId, DynamicObject[] dataInfoArr, String orgID, String[] numberArr) {
        // 数据为空，不处理
        if (dataInfoArr == null || dataInfoArr.length == 0) {
            return new boolean[0];
        }

        List<DynamicObject> dataInfos = new ArrayList<>(dataInfoArr.length);
        List<String> numbers = new ArrayList<>(dataInfoArr.length);
        // numberArr is read at the same positions as dataInfoArr, so it must be at least as long.
        // Pairs are kept together: documents [A, null, C] with codes ["x", "y", ""] leave only A
        // paired with "x".
        for(int i = 0; i < dataInfoArr.length; i++){
            // 单据为空或编码为空的不处理
            if (dataInfoArr[i] != null && !StringUtils.isBlank(numberArr[i])) {
                dataInfos.add(dataInfoArr[i]);
                numbers.add(numberArr[i]);
            }
        }

        // The comma-joined primary keys are built only for the log line below.
        StringBuilder sbDataInfoIds = new StringBuilder();
        for (int i = 0; i < dataInfos.size(); i++) {
            sbDataInfoIds.append(dataInfos.get(i).getPkValue());
            if (i != dataInfos.size() - 1) {
                sbDataInfoIds.append(',');
            }
        }
        logger.info(String.format("CodeRuleServiceImp.recycleBatchNumber(): entityId: %s, dataInfo: [%s], orgID: %s, number: %s ",
                entityId, sbDataInfoIds, orgID, Arrays.toString(numbers.toArray(new String[0]))));

        List<GroupHandlerDataEntity> dataEntitys = GroupHandlerUtil.convertToGroupHandlerDataEntitys(dataInfos);
        if (CollectionUtils.isNotEmpty(dataEntitys)) {
            new GroupHandler(codeRuleServiceImp, entityId, dataEntitys){
                @Override
                protected void groupProcess(CodeRuleInfo codeRuleInfo, String sortItem, List<GroupHandlerDataEntity> dataEntities) {
                    List<DynamicObject> dynamicObjects = GroupHandlerUtil.convertToDynamicObjects(dataEntities);

                    // 匹配单据标识对应的编码
                    List<String> recNumbers = new ArrayList<>(dynamicObjects.size());
                    for (GroupHandlerDataEntity dataEntity : dataEntities) {
                        // The row index is used directly against the filtered numbers list, so it
                        // has to count positions in dataInfos, not in the original dataInfoArr.
                        recNumbers.add(numbers.get(dataEntity.getRowIndex()));
                    }
                    recycleNumber(codeRuleInfo, sortItem, dynamicObjects, recNumbers);
                }
            }.process();
        }
        // For non-empty input the outcome of each group's recycleNumber is discarded and no
        // per-row result is returned.
        return null;
    }

    /**
     * Every path returns true, including the early skips, so the result does not show whether any
     * gap was saved.
     */
    private boolean recycleNumber(CodeRuleInfo codeRuleInfo, String sortItem, List<DynamicObject> dataInfos, List<String> numbers) {
        // 如果返回的编码规则为空，表明编码规则不存在，这时直接返回，不进行回收
        if(codeRuleInfo==null){
            logger.info("CodeRuleServiceImp.recycleNumber(): 无合适编码规则，不回收编码");
            return true;
        }
        // 规则不是“不允许断号”，不回收
        if (!codeRuleInfo.getIsNonBreak()) {
            logger.info("CodeRuleServiceImp.recycleNumber(): 当前规则不是“不允许断号”的情况，不回收编码");
            return true;
        }
        // A gap can only be tracked through a serial (TYPE_SEQ) segment. Rules without one are
        // skipped; when a rule has several, the first is used.
        CodeRuleEntryInfo codeRuleEntryInfo = getCodeRuleEntityWithSerialNum(codeRuleInfo);
        if(codeRuleEntryInfo==null){
            logger.info("CodeRuleServiceImp.recycleNumber():规则缺少流水号段,不继续回收");
            return true;
        }
        // 解析流水号，跳过与规则不匹配的编码
        List<DynamicObject> newDataInfos = new ArrayList<>(dataInfos.size());
        List<String> newNumbers = new ArrayList<>(dataInfos.size());
        for (int i = 0; i < dataInfos.size(); i++) {
            // A serial number of "-1" marks a code that does not fit the rule's layout, and that
            // pair is dropped. newNumbers keeps only the parsed serial, not the whole code, while
            // newDataInfos stays index-aligned with it.
            CodeRuleNumberDTO codeRuleNumberDTO = getSerialNumber(codeRuleInfo, dataInfos.get(i), numbers.get(i));
            if ("-1".equals(codeRuleNumberDTO.getSerialNumber())){
                logger.info("[CodeRuleServiceImp#recycleNumber]流水号不匹配规则:"+numbers.get(i));
                continue;
            }
            newDataInfos.add(dataInfos.get(i));
            newNumbers.add(codeRuleNumberDTO.getSerialNumber());
        }
        if (newDataInfos.size() == 0) {
            return true;
        }
        // The check-then-insert in saveIntermitNumber runs inside a SyncHandler keyed by the rule
        // and sort item, and that sits inside a TransactionHandler, so the lookup and the save
        // happen under the same lock and transaction.
        new TransactionHandler(ResManager.loadKDString("回收编码发生异常", "CodeRuleServiceImp_4", "bos-coderule", new Object[0])){
            @Override
            protected void transactionProcess() {
                new SyncHandler(CodeRuleSerialNumUtil.getDLockKey(codeRuleInfo, sortItem), codeRuleInfo.getName(), codeRuleInfo.getId()) {
                    @Override
                    protected void syncProcess() {
                        saveIntermitNumber(codeRuleInfo, sortItem, newDataInfos, newNumbers);
                    }
                }.process();
            }
        }.process();
        return true;
    }

    /**
     * Returns null when the rule is null or has no serial entry; recycleNumber treats both cases
     * as nothing to recycle.
     */
    private CodeRuleEntryInfo getCodeRuleEntityWithSerialNum(CodeRuleInfo codeRuleInfo){
        if(codeRuleInfo!=null){
            for(CodeRuleEntryInfo codeRuleEntryInfo : codeRuleInfo.getRuleEntry()){
                if(CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr().equals(codeRuleEntryInfo.getAttributeType())){
                    return codeRuleEntryInfo;
                }
            }
        }
        return null;
    }

    private CodeRuleNumberDTO getSerialNumber(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo, String number) {
        // 从编码中解析流水号
        return CodeRuleSerialNumUtil.getSerialNumberWithoutSplitSign(codeRuleInfo, dataInfo, number);
    }

    /**
     * 保存断号
     *
     * @param codeRuleInfo 编码规则
     * @param sortItemValue 依据
     * @param dynamicObjects 单据
     * @param numbers 实际占用的流水号
     * @return 是否保存了断号
     */
    private Boolean saveIntermitNumber(CodeRuleInfo codeRuleInfo, String sortItemValue, List<DynamicObject> dynamicObjects, List<String> numbers) {
        if (codeRuleInfo == null) {
            return false;
        }
        if(StringUtils.isBlank(sortItemValue)){
            // A blank sort item is stored under the fixed key "_split_", so the lookup and the
            // insert below both use the same non-blank value.
            sortItemValue = "_split_";
        }

        // Maps each serial back to its document so the app log can name the document's entity
        // type. If a serial repeats in the batch, the last document wins.
        Map<String, DynamicObject> numberDynamicMap = new HashMap<>(numbers.size());
        for(int i = 0; i < numbers.size(); i++){
            numberDynamicMap.put(numbers.get(i), dynamicObjects.get(i));
        }
        List<String> newNumbers = getNumbersWithoutInDB(codeRuleInfo, sortItemValue, numbers);
        // Nothing is logged or saved when every serial is already recorded for this rule and sort
        // item.
        if (CollectionUtils.isEmpty(newNumbers)) {
            return false;
        }
        // 保存业务日志
        for (String newNumber : newNumbers) {
            // Long.valueOf makes the logged serial numeric, so a serial of "0012" is logged as 12.
            AppLogUtil.buildAppLog(
                    numberDynamicMap.get(newNumber).getDataEntityType().getName(),
                    ResManager.loadKDString("保存断号", "CodeRuleServiceImp_7", "bos-coderule", new Object[0]),
                    String.format(
                            ResManager.loadKDString("编码规则ID:%1$s，编码规则名称:%2$s，依据:%3$s，回收号:%4$s，回收判定:%5$s", "CodeRuleServiceImp_27", "bos-coderule", new Object[0]),
                            codeRuleInfo.getId(), codeRuleInfo.getName(), CommonUtil.convertSortItem(sortItemValue), Long.valueOf(newNumber),
                            ResManager.loadKDString("需要保存此断号", "CodeRuleServiceImp_10", "bos-coderule", new Object[0])
                    )
            );
        }
        insertIntermitNumbers(codeRuleInfo, sortItemValue, newNumbers);

        logger.info(String.format(
                "CodeRuleServiceImp.insertIntermitNumber(): codeRuleInfo.Id: %s , codeRuleInfo.name: %s , codeRuleInfo.getEntityId: %s , sortItemValue: %s, serialNumber:%s",
                codeRuleInfo.getId(), codeRuleInfo.getName(), codeRuleInfo.getEntityId(), sortItemValue, Arrays.toString(newNumbers.toArray(new String[0]))
        ));
        return true;
    }

    private List<String> getNumbersWithoutInDB(CodeRuleInfo codeRuleInfo, String sortItemValue, List<String> serialNumbers) {
        // Serials are parsed to long for the "in" filter on the serial column; a non-numeric
        // serial throws NumberFormatException before any query runs.
        QFilter[] qfArr = new QFilter[] {
                new QFilter("codeRuleID", "=", codeRuleInfo.getId()),
                new QFilter("sortitemvalue", "=", sortItemValue),
                new QFilter("serial", "in", serialNumbers.stream().mapToLong(Long::parseLong).toArray())
        };

        DynamicObjectCollection query = QueryServiceHelper.query("bos_coderule_intermitno", "serial",
                qfArr);

        // A null query result counts as empty. Example: serials ["5", "7", "9"] with 7 already
        // stored return ["5", "9"], keeping the input order.
        Set<Long> numbersInDB = Optional.ofNullable(query).orElseGet(DynamicObjectCollection::new).stream().map(
                dynamicObject -> dynamicObject.getLong("serial")
        ).collect(Collectors.toSet());
        // The check is made only against stored rows; repeats inside serialNumbers itself are not
        // removed here.
        return serialNumbers.stream().filter(s -> !numbersInDB.contains(Long.valueOf(s))).collect(Collectors.toList());
    }

    private Boolean insertIntermitNumbers(CodeRuleInfo codeRuleInfo, String sortItemValue, List<String> serialNumbers) {
        // Builds one bos_coderule_intermitno row per serial and saves them all in a single
        // SaveServiceHelper.save call.
        DynamicObject[] dynamicObjects = new DynamicObject[serialNumbers.size()];
        for (int i = 0; i < serialNumbers.size(); i++) {
            // Each row is stamped with the current time and the user of the current
            // RequestContext, and the serial is stored as a number, the same form the lookup above
            // compares against.
            Long intermitNumber = Long.valueOf(serialNumbers.get(i));
            DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject("bos_coderule_intermitno");
            dObj.set("codeRuleID", codeRuleInfo.getId());
            dObj.set("sortitemvalue", sortItemValue);
            dObj.set("serial", intermitNumber);
            dObj.set("createdate", new Date());
            dObj.set("creater", RequestContext.get().getUserId());
            dynamicObjects[i] = dObj;
        }
        SaveServiceHelper.save(dynamicObjects);
        return true;
    }
}
