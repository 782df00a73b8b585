/*
 * This plugin backs the list of per-grouping maximum serial records for code rules, letting users
 * restore, delete, reset and view them. The restore button reads segment keys for the rule passed
 * in the custom parameter `coderuleid`. It removes the groupings already in
 * `bos_coderule_maxserial` and saves zero-valued records for the groupings that are left.
 * `beforeDoOperation` guards deletion and caches the rows in the page cache, and
 * `afterDoOperation` reads them back to log each deletion and clean the signer. On every page
 * load, a custom data provider recomputes the displayed max serial, first in batch and then row by
 * row.
 */
package kd.bos.coderule;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.atomicincr.AtomicIncrement;
import kd.bos.bill.BillShowParameter;
import kd.bos.coderule.adaptor.CodeRuleSigner;
import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.domain.MaxserialApi;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.newedit.ShowFormUtil;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.coderule.util.AppLogUtil;
import kd.bos.coderule.util.CodeRuleFastUtil;
import kd.bos.coderule.util.CommonUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.generator.constants.TableConstants;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 基础平台/最大号表
 */
public class CodeRuleMaxSerialListPlugin extends AbstractListPlugin implements TableConstants {
    private static final Log log = LogFactory.getLog(CodeRuleMaxSerialListPlugin.class);
    private static final String SORTITEMVALUE = "sortitemvalue";
    private static final String CODERULEID = "coderuleid";
    private static final String MAXSERIAL = "maxserial";
    private static final String BTN_RESTORE = "btnrestore";
    private static final String BOS_CODERULE = "bos-coderule";

    @Override
    public void registerListener(EventObject e) {
        // Registering the toolbar item is what routes clicks on `btnrestore` to `itemClick`.
        this.addItemClickListeners(BTN_RESTORE);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        //分组依据只含分隔符时，按空值显示。
        DynamicObjectCollection pageData = e.getPageData();
        // A grouping value made only of `_split_` separators is shown as empty. For example,
        // `_split__split_` becomes an empty string once the separators are removed, so it is
        // blank.
        for (DynamicObject dynamicObject : pageData) {
            String sortitemvalue = dynamicObject.getString(SORTITEMVALUE);
            if (StringUtils.isBlank(sortitemvalue.replaceAll("_split_", ""))) {
                dynamicObject.set(SORTITEMVALUE, "");
            }
        }
    }

    /**
     * Handles only the restore button: it finds the groupings a rule has used, subtracts those
     * that already have a max serial record, and creates the missing ones.
     */
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(itemKey, BTN_RESTORE)) {
            // 1.获取编码规则id
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            Object codeRuleId = formShowParameter.getCustomParam(CODERULEID);
            // Without a rule id in the form's custom parameters there is nothing to compare
            // against, so the user gets an error and the method stops.
            if (StringUtils.isBlank(codeRuleId)) {
                getView().showErrorNotification(ResManager.loadKDString("未找到编码规则。",
                        "CodeRuleMaxSerialListPlugin_3", "bos-coderule"));
                return;
            }
            // 2. 按照编码规则，获取可能存在的最大号分组依据
            DynamicObject[] segmentData = BusinessDataServiceHelper.load("bos_signer_segment", "key",
                    new QFilter[] { QFilter.like("key", (String) codeRuleId) });
            // No segment keys match the rule id, so the rule has never produced a number and there
            // is nothing to restore.
            if (segmentData == null || segmentData.length == 0) {
                getView().showErrorNotification(ResManager.loadKDString("编码规则未开始使用，无需恢复最大号。",
                		"CodeRuleMaxSerialListPlugin_4", "bos-coderule"));
                return;
            }
            // The set holds each distinct grouping suffix. An empty suffix is stored as null.
            Set<String> sortItems = collectSortItems(segmentData, (String) codeRuleId);

            // 3.1 检查已存在的最大号分组依据
            DynamicObject[] maxSerialData = BusinessDataServiceHelper.load("bos_coderule_maxserial", SORTITEMVALUE,
                    new QFilter[] { new QFilter(CODERULEID, "=", codeRuleId) });
            if (maxSerialData != null && maxSerialData.length > 0) {
                // 3.2 排除已存在的分组依据，得出丢失的分组依据：sortItems剩余的值。
                for (DynamicObject maxSerial : maxSerialData) {
                    String sortItemValue = maxSerial.getString(SORTITEMVALUE);
                    // Blank stored groupings are mapped to null so they cancel the null entry that
                    // `collectSortItems` adds for an empty suffix. Without this, the empty
                    // grouping would always look missing.
                    if (StringUtils.isBlank(sortItemValue)) {
                        sortItemValue = null;
                    }
                    sortItems.remove(sortItemValue);
                }
            }

            // Every grouping found in the segments already has a record, so nothing is saved.
            if (sortItems.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("最大号记录未丢失，无需修复。",
                		"CodeRuleMaxSerialListPlugin_5", "bos-coderule"));
                return;
            }

            // 4.插入丢失的记录。
            createMaxSerial((String) codeRuleId, sortItems);

        }
    }

    /**
     * Builds one new record per missing grouping, with max and initial serial set to 0, an empty
     * sequence entry id, and the current date and user. A null grouping is saved as a null
     * `sortitemvalue`. All records are saved in one call, and then the `billlistap` list is
     * refreshed so they appear.
     */
    private void createMaxSerial(String codeRuleId, Set<String> sortItems) {
        if (CollectionUtils.isEmpty(sortItems)) {
            return;
        }
        log.info("[最大号记录修复]编码规则：" + codeRuleId + "，依据：" + StringUtils.join(sortItems, "、"));

        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bos_coderule_maxserial");
        DynamicObject[] newMaxSerials = new DynamicObject[sortItems.size()];
        int index = 0;
        for (String sortItem : sortItems) {
            DynamicObject maxSerial = new DynamicObject(dt);
            maxSerial.set("codeRuleID", codeRuleId);
            maxSerial.set("seqsegmententryid", "");
            maxSerial.set(SORTITEMVALUE, sortItem);
            maxSerial.set(MAXSERIAL, 0);
            maxSerial.set("initserial", 0);
            maxSerial.set("createdate", new Date());
            maxSerial.set("creater", RequestContext.get().getCurrUserId());
            newMaxSerials[index++] = maxSerial;
        }
        // Saving happens before the success notice and the refresh, so the reloaded list already
        // contains the new rows.
        SaveServiceHelper.save(dt, newMaxSerials);
        getView().showSuccessNotification(ResManager.loadKDString("修复最大号成功。",
        		"CodeRuleMaxSerialListPlugin_6", "bos-coderule"));
        BillList billList = getView().getControl("billlistap");
        billList.refreshData();
    }

    /**
     * Extracts the grouping suffix of each segment key by skipping the fixed prefix
     * `bas/coderule/` plus the rule id. For example, rule id `R1` and key `bas/coderule/R1ABC`
     * give start index 13 + 2 = 15 and suffix `ABC`. A key equal to `bas/coderule/R1` gives an
     * empty suffix, which is stored as null. Each non-blank key must be at least that long, or
     * `substring` throws. Keys that yield the same suffix collapse into one set entry.
     */
    private Set<String> collectSortItems(DynamicObject[] segmentData, String codeRuleId) {
        Set<String> sortItems = new HashSet<>();
        int fixedIndex = "bas/coderule/".length();
        for (DynamicObject dynamicObject : segmentData) {
            String key = dynamicObject.getString("key");
            if (StringUtils.isBlank(key)) {
                continue;
            }
            String sortItem = key.substring(fixedIndex + codeRuleId.length());
            if (StringUtils.isBlank(sortItem)) {
                sortItem = null;
            }
            sortItems.add(sortItem);
        }
        return sortItems;
    }

    /**
     * For `delete`, each selected row is reloaded so its rule can be checked. The first row whose
     * rule is enabled cancels the whole operation, and nothing is cached in that case. For
     * `reset_maxserial`, a grouping picker opens instead.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        Object source = e.getSource();
        if (source instanceof AbstractOperate) {
            AbstractOperate op = (AbstractOperate) source;
            String operateKey = op.getOperateKey();
            if ("delete".equals(operateKey)) {
                Object[] primaryKeyValues = (e.getListSelectedData()).getPrimaryKeyValues();
                List<DynamicObject> dynamicObjects = new ArrayList<>(primaryKeyValues.length);
                for (Object primaryKeyValue : primaryKeyValues) {
                    String id = String.valueOf(primaryKeyValue);
                    //这里把编码规则加载出来，是为了判断编码规则如果为启用状态,不能进行删除操作
                    DynamicObject[] dynamicObjectArr = BusinessDataServiceHelper.load("bos_coderule_maxserial", "coderuleid, sortitemvalue, maxserial", new QFilter("id", "=", id).toArray());
                    if (dynamicObjectArr != null && dynamicObjectArr.length > 0) {
                        DynamicObject dynamicObject = dynamicObjectArr[0];
                        if (isEnableCodeRule(dynamicObject)) {
                            e.setCancel(true);
                            return;
                        }
                        dynamicObjects.add(dynamicObject);
                    } else {
                        // A selected id that is no longer found is skipped; the rows that are
                        // found are still cached below.
                        continue;
                    }
                }
                // The rows that passed the check are serialized into the page cache so
                // `afterDoOperation` can still read their rule, grouping and serial after the
                // records are gone.
                getPageCache().put("CODERULE_PRIMARYKEYVALUES", DynamicObjectSerializeUtil.serialize(dynamicObjects.toArray(), this.getModel().getDataEntityType()));
            }
            // Opens `bos_coderule_sortitem` modally with empty parameters. The chosen grouping
            // comes back through `closedCallBack` under the action id `selectSortitem`.
            if ("reset_maxserial".equals(operateKey)) {
                Map<String, Object> params = new HashMap<>();
                CloseCallBack closeCallBack = new CloseCallBack(this, "selectSortitem");
                new ShowFormUtil(this, getModel()).showForm("bos_coderule_sortitem", params, closeCallBack, ShowType.Modal);
            }
        }
    }

    /**
     * Returns true, and shows a tip, only when the referenced rule exists and its `enable` flag is
     * set. If the rule cannot be found, the method returns false and deletion goes ahead.
     */
    private boolean isEnableCodeRule(DynamicObject dynamicObject) {
        DynamicObject codeRuleDynamicObject = dynamicObject.getDynamicObject("coderuleid");
        DynamicObjectCollection query = QueryServiceHelper.query("bos_coderule", "enable", new QFilter("id", "=", codeRuleDynamicObject.getPkValue()).toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            DynamicObject codeRule = query.get(0);
            boolean enable = codeRule.getBoolean("enable");
            if (enable) {
                this.getView().showTipNotification(ResManager.loadKDString("启用中的编码规则不能进行删除操作，请禁用后再操作。",
                		"CodeRuleMaxSerialListPlugin_2", "bos-coderule"));
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // Logging and signer cleanup run only after a delete that reports success.
        if (operationResult != null && operationResult.isSuccess() && "delete".equals(operateKey)) {
            String dynamicsStr = this.getPageCache().get("CODERULE_PRIMARYKEYVALUES");
            // This reads back what beforeDoOperation cached under the same key: the selected rows
            // that were still found.
            Object[] dynamicObjects = DynamicObjectSerializeUtil.deserialize(dynamicsStr, EntityMetadataCache.getDataEntityType("bos_coderule_maxserial"));
            for (Object dynamicObj : dynamicObjects) {
                DynamicObject dynamicObject = ((DynamicObject) dynamicObj);
                DynamicObject codeRuleObj = dynamicObject.getDynamicObject(CODERULEID);
                // The rule's primary key is turned into a string by concatenation, and both the
                // log and `clean` use that string.
                String coderuleid = codeRuleObj.getPkValue() + "";
                String sortitemvalue = CommonUtil.convertSortItem(dynamicObject.getString(SORTITEMVALUE));
                // The log entry shows the grouping formatted by `convertSortItem` next to the
                // deleted max serial, under the rule's name.
                AppLogUtil.insertAppLog(this.getView(), dynamicObject, coderuleid, CommonUtil.getDynamicObjProperties(codeRuleObj, "name").toString(), new MultiLangEnumBridge("最大号表删除", "CodeRuleMaxSerialListPlugin_0", "bos-coderule"), AppLogUtil.noDisplayEmptySortItem(sortitemvalue, dynamicObject.getString(MAXSERIAL)), operationResult.isSuccess());

                CodeRuleSigner codeRuleSigner = CodeRuleSignerFactory.newInstance();
                // `clean` receives the raw stored grouping, not the formatted one used in the log.
                codeRuleSigner.clean(coderuleid, dynamicObject.getString(SORTITEMVALUE));
            }
        }
    }

    /**
     * The clicked row index is saved so that `closedCallBack` knows which grid row to update after
     * the opened bill closes.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        int rowIndex = args.getRowIndex();
        this.getPageCache().put("billListHyperLinkClickRowIndex", String.valueOf(rowIndex));
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter parameter = e.getParameter();
        // Attaching this callback makes the bill's return value arrive in `closedCallBack` under
        // `openBillMaxSerial`.
        parameter.setCloseCallBack(new CloseCallBack(this, "openBillMaxSerial"));

    }

    /**
     * Handles two close events: the grouping picker opened by `reset_maxserial`, and the bill
     * opened from a list hyperlink.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("selectSortitem".equals(e.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if (returnData != null) {
                ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
                List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                // The rule id is taken from the list filter only when there is exactly one filter
                // and it is on `coderuleid`. In any other case the picked grouping is ignored.
                if (CollectionUtils.isNotEmpty(qFilters) && qFilters.size() == 1 && qFilters.get(0).getProperty().equals(CODERULEID)) {
                    Object coderuleId = qFilters.get(0).getValue();
                    // A null `sortitem` is passed as an empty string, so it stands for the empty
                    // grouping.
                    String sortitemvalue = returnData.get("sortitem") == null ? "" : returnData.get("sortitem").toString();
                    MaxserialApi.createUnique(coderuleId.toString(), sortitemvalue);
                }
            }
        }
        if (StringUtils.equals("openBillMaxSerial", e.getActionId())) {
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            String rowIndex = this.getPageCache().get("billListHyperLinkClickRowIndex");
            Object returnData = e.getReturnData();
            // Writes the bill's return value into the `maxserial` cell of the row recorded by
            // `billListHyperLinkClick`, using the cached index parsed back to an int.
            clientViewProxy.setEntryFieldValue((AbstractGrid) this.getControl("billlistap"), MAXSERIAL, Integer.parseInt(rowIndex), returnData);
        }

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replacing the provider makes every page load go through `MyListDataProvider`, so the
        // displayed max serial is computed rather than read as stored.
        args.setListDataProvider(new MyListDataProvider());
    }

    /**
     * Overrides paging so each returned page has its `maxserial` column filled from the live
     * number sources. Rows whose number cannot be resolved keep the value loaded from the table.
     */
    private static class MyListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            if (rows.isEmpty()) {
                return rows;
            }
            // The recomputation runs only when the loaded row type contains `maxserial`, that is,
            // only when the column is part of the query.
            if (rows.get(0).getDataEntityType().getProperties().containsKey(MAXSERIAL)) {
                //按编码规则实时计算各行的最大号
                List<String> codeRuleIds = rows.stream().filter(row -> row.get(CODERULEID) != null).map(row -> (String)((DynamicObject)row.get(CODERULEID)).getPkValue()).collect(Collectors.toList());
                String[] codeRuleIdArr = new String[codeRuleIds.size()];
                codeRuleIds.toArray(codeRuleIdArr);
                // Rule definitions for all rule ids on the page are reloaded at once, and the loop
                // below looks each one up by id.
                Map<String, CodeRuleInfo> codeRuleInfoMap = CodeRuleCache.reloadCodeRuleByIds(codeRuleIdArr);

                Map<String ,DynamicObject> dataKeyMap = new HashMap<>();
                for (DynamicObject row : rows) {
                    if (row.get(CODERULEID) == null) {
                        continue;
                    }
                    DynamicObject codeRule = (DynamicObject) row.get(CODERULEID);
                    String codeRuleId = (String)codeRule.getPkValue();
                    String sortItem = row.getString(SORTITEMVALUE);
                    // The same key is later passed to `AtomicIncrement.batchGet`, so rows and
                    // batch results are matched by it.
                    String key = kd.bos.generator.common.CommonUtil.getGeneratorKey(codeRuleId, sortItem);
                    CodeRuleInfo codeRuleInfo = codeRuleInfoMap.get(codeRuleId);
                    //如果是至简版,则标记
                    if (codeRuleInfo.isFast()) {
                        // For a fast-mode rule, the row's rule reference is replaced by a tagged
                        // clone, so the stored rule object is not modified.
                        row.set(CODERULEID, CodeRuleFastUtil.getCloneAndAddFastTag(codeRule));
                    }
                    // If two rows share a key, only the later one is kept in the map, so only that
                    // row is recomputed.
                    dataKeyMap.put(key, row);
                }
                //尝试快速批量获取号
                batchGetNumber(dataKeyMap);

                //批量未取到号的行，按流水号分段取号后减去步长
                for (DynamicObject row : dataKeyMap.values()) {
                    // After `batchGetNumber`, the map holds only the rows the batch call did not
                    // fill, so the signer is consulted just for those.
                    if (row.get(CODERULEID) == null) {
                        continue;
                    }
                    DynamicObject codeRuleObj = (DynamicObject) row.get(CODERULEID);
                    String codeRuleId = (String)codeRuleObj.getPkValue();
                    CodeRuleInfo codeRuleInfo = codeRuleInfoMap.get(codeRuleId);
                    Object sortItemObj = row.get(SORTITEMVALUE);
                    // A rule with no sequence segment has no serial to derive, so its row keeps
                    // the loaded value.
                    CodeRuleEntryInfo codeRuleEntryInfo = getCodeRuleEntryInfo(codeRuleInfo);
                    if (codeRuleEntryInfo == null) {
                        continue;
                    }
                    CodeRuleSigner codeRuleSigner = CodeRuleSignerFactory.newInstance();
                    long num =  codeRuleSigner.signerNumber(codeRuleInfo, codeRuleEntryInfo, "" + sortItemObj, true);
                    // The step is subtracted, and any negative result is clamped to 0. For
                    // example, 11 with step 1 shows 10, while 0 with step 1 would give -1 and
                    // shows 0.
                    num = num - codeRuleEntryInfo.getStep();
                    row.set(MAXSERIAL, num < 0? 0 : num);
                }
            }
            return rows;
        }

        /**
         * Scans every entry and returns the last one whose type maps to `TYPE_SEQ`, or null when
         * there is none.
         */
        private CodeRuleEntryInfo getCodeRuleEntryInfo(CodeRuleInfo codeRuleInfo) {
            CodeRuleEntryInfo codeRuleEntryInfo = null;
            for (CodeRuleEntryInfo codeRuleEntry : codeRuleInfo.getRuleEntry()) {
                if (CodeRuleEntryTypeEnum.TYPE_SEQ == CodeRuleEntryTypeEnum.getEnums(codeRuleEntry.getAttributeType())) {
                    codeRuleEntryInfo = codeRuleEntry;
                }
            }
            return codeRuleEntryInfo;
        }
    }

    /**
     * Fills rows from the atomic increment store and removes each filled row from the map, which
     * is how the caller knows which rows still need the signer.
     */
    private static void batchGetNumber(Map<String ,DynamicObject> dataKeyMap) {
        //启用数据库发号器时，批量获取最大号；取到号的行从dataKeyMap中移除
        String useDbGenerator =  (String) SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam()).getOrDefault("SVC_CODERULE_USE_DB_GENERATOR", "true");
        // The parameter defaults to `true`. Any value that `Boolean.parseBoolean` does not read as
        // true turns the batch path off, leaving every row to the signer.
        if (!Boolean.parseBoolean(useDbGenerator)) {
            return;
        }
        AtomicIncrement atomicIncrement = AtomicIncrement.getInstance("coderule");
        Map<String, Long> batchNumber = atomicIncrement.batchGet(dataKeyMap.keySet());
        // A null or empty result leaves the map untouched, so all rows fall back to the signer.
        if (!MapUtils.isNotEmpty(batchNumber)) {
            return;
        }
        for(Map.Entry<String, Long> entry : batchNumber.entrySet()) {
            String key = entry.getKey();
            Long value = entry.getValue();
            // A null value for a key leaves its row in the map for the signer fallback.
            if (value == null) {
                continue;
            }
            // Removing the row before setting it is what excludes it from the caller's fallback
            // loop.
            DynamicObject dynamicObject = dataKeyMap.remove(key);
            dynamicObject.set(MAXSERIAL, value);
        }
    }


}
