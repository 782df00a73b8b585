/*
 * Finds the serial numbers a code rule has skipped and stores each one as a break-number record.
 * checkCodeRuleIntermitNo reloads the rule and collects the serials in use for each sort item.
 * These come from the numbers of saved bills (getUsedSerials) and from existing break-number
 * records, and sort items that only appear in the max-serial table are added too. It then walks
 * each sort item from the serial segment's initial value up to its upper bound, one step at a
 * time, and saves a record built by newIntermitNo for every serial not in use. The returned DTO
 * holds the ids saved by this run and the ids of every break-number record of the rule.
 */
package kd.bos.coderule.util.intermitno;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.adaptor.CodeRuleSigner;
import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.opplugin.util.DynamicObjUtil;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.coderule.util.CodeRuleNumberDTO;
import kd.bos.coderule.util.CodeRuleSerialNumUtil;
import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 断号检测：编码规则的流水号从初始值到最大号之间，没有被已保存单据使用的号，保存为断号。
 */
public class IntermitNoDetectUtil {

    /**
     * Entity of the break-number records, used both to query existing records and to create new
     * ones.
     */
    private static final String INTERMITNO = "bos_coderule_intermitno";

    public static IntermitNoDetectDTO checkCodeRuleIntermitNo(Object codeRuleId) {
        String ruleId = String.valueOf(codeRuleId);
        // A null result means the id matches no rule; the KDException message carries the id.
        CodeRuleInfo codeRuleInfo = CodeRuleCache.reloadCodeRuleById(ruleId);
        if (codeRuleInfo == null) {
            throw new KDException(new ErrorCode("CodeRuleIntermitNoError", String.format(ResManager.loadKDString(
                    "编码规则%s不存在。", "IntermitNoDetectUtil_0", "bos-coderule", new Object[0]), ruleId)));
        }
        IntermitNoDetectDTO dto = new IntermitNoDetectDTO();
        // Only the first serial-type segment is checked; a rule without one skips detection and
        // returns just the existing record ids.
        CodeRuleEntryInfo seqEntry = codeRuleInfo.getRuleEntry().stream()
                .filter(e -> CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr().equals(e.getAttributeType()))
                .findFirst().orElse(null);
        if (seqEntry != null) {
            // 各依据已使用的流水号（单据编号中的与断号表中的），最大号表中有记录的依据也要检测
            Map<String, Set<Long>> usedSerials = getUsedSerials(codeRuleInfo, CodeRuleUtils.queryBizObjectById(ruleId));
            // A sort item that has a max-serial row but no saved bill still gets an empty set, so
            // its whole issued range is checked.
            for (DynamicObject maxSerial : QueryServiceHelper.query("bos_coderule_maxserial", "sortitemvalue",
                    new QFilter[] {new QFilter("coderuleid", "=", ruleId)})) {
                String sortItem = maxSerial.getString("sortitemvalue");
                // A blank sort item is mapped to "" so that null and empty values share one key
                // with the bill serials.
                usedSerials.computeIfAbsent(StringUtils.isBlank(sortItem) ? "" : sortItem, k -> new HashSet<>());
            }
            CodeRuleSigner signer = CodeRuleSignerFactory.newInstance(codeRuleInfo);
            List<DynamicObject> lost = new ArrayList<>();
            for (Map.Entry<String, Set<Long>> entry : usedSerials.entrySet()) {
                // The empty key is stored and queried as "_split_" in the break-number table,
                // while signerNumber below still gets the raw key.
                String sortItem = StringUtils.isBlank(entry.getKey()) ? "_split_" : entry.getKey();
                Set<Long> used = entry.getValue();
                // Serials already recorded as break numbers count as used, so running the
                // detection again does not save them twice.
                for (DynamicObject intermitNo : QueryServiceHelper.query(INTERMITNO, "serial", new QFilter[] {
                        new QFilter("coderuleid", "=", ruleId), new QFilter("sortitemvalue", "=", sortItem)})) {
                    used.add(intermitNo.getLong("serial"));
                }
                // The upper bound is the signer's result less one step; e.g. initial 1, step 1 and
                // a result of 6 give a bound of 5, and with used serials {1, 2, 4} the serials 3
                // and 5 are saved.
                long max = signer.signerNumber(codeRuleInfo, seqEntry, entry.getKey(), true) - seqEntry.getStep();
                // Only serials on the grid initial + k·step are compared, so a used serial off
                // that grid (4 with initial 1 and step 2) never matches anything.
                for (long serial = seqEntry.getInitial(); serial <= max; serial += seqEntry.getStep()) {
                    if (!used.contains(serial)) {
                        lost.add(newIntermitNo(ruleId, sortItem, serial));
                    }
                }
            }
            // The gaps of all sort items are saved in one call, and the ids are then read from the
            // saved objects.
            if (!lost.isEmpty()) {
                SaveServiceHelper.save(lost.toArray(new DynamicObject[0]));
                lost.forEach(o -> dto.getLostIntermitIds().add(String.valueOf(o.getPkValue())));
            }
        }
        // This query runs after the save, so the full list includes the records just created as
        // well as the older records of every sort item.
        for (DynamicObject intermitNo : QueryServiceHelper.query(INTERMITNO, "id",
                new QFilter[] {new QFilter("coderuleid", "=", ruleId)})) {
            dto.getAllIntermitIds().add(intermitNo.getString("id"));
        }
        return dto;
    }

    /**
     * The serials carried by the numbers of the saved bills that the rule applies to, by sort item.
     * Numbers that do not fit the rule are skipped.
     */
    private static Map<String, Set<Long>> getUsedSerials(CodeRuleInfo codeRuleInfo, String entityId) {
        // The entity id is the rule's business object, so only bills of that entity are scanned.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        String numField = DynamicObjUtil.getNumField(entityType);
        // Every property name of the entity goes into the select list, so the number field and any
        // field the rule reads are loaded.
        String selectFields = entityType.getProperties().stream().map(IDataEntityProperty::getName).collect(Collectors.joining(","));
        CodeRuleServiceImp service = new CodeRuleServiceImp();
        Map<String, Set<Long>> usedSerials = new HashMap<>();
        // A null filter loads every bill of the entity.
        for (DynamicObject bill : BusinessDataServiceHelper.load(entityId, selectFields, null)) {
            String number = bill.getString(numField);
            // Bills without a number are skipped, as are bills for which the service picks another
            // rule or no rule; no organization id is passed.
            CodeRuleInfo applied = StringUtils.isBlank(number) ? null : service.getCodeRule(entityId, bill, null);
            if (applied == null || !codeRuleInfo.getId().equals(applied.getId())) {
                continue;
            }
            CodeRuleNumberDTO numberDTO = CodeRuleSerialNumUtil.getSerialNumberWithoutSplitSign(codeRuleInfo, bill, number);
            // A serial of "-1" is skipped; any other value must parse as a long, or parseLong
            // throws and the whole detection fails.
            if (!"-1".equals(numberDTO.getSerialNumber())) {
                usedSerials.computeIfAbsent(StringUtils.isBlank(numberDTO.getSortItemValue()) ? "" : numberDTO.getSortItemValue(),
                        k -> new HashSet<>()).add(Long.parseLong(numberDTO.getSerialNumber()));
            }
        }
        return usedSerials;
    }

    /**
     * Builds the record without saving it; the caller saves all records in one batch. The creation
     * date is taken as now and the creator is the current user.
     */
    private static DynamicObject newIntermitNo(String ruleId, String sortItem, long serial) {
        DynamicObject intermitNo = BusinessDataServiceHelper.newDynamicObject(INTERMITNO);
        intermitNo.set("coderuleid", ruleId);
        intermitNo.set("seqsegmententryid", "");
        intermitNo.set("sortitemvalue", sortItem);
        intermitNo.set("serial", serial);
        intermitNo.set("createdate", new Date());
        intermitNo.set("creater", RequestContext.get().getCurrUserId());
        return intermitNo;
    }
}
