/*
 * Backs the form that edits the stored maximum serial number for one code rule and one sort-item
 * value. On create or load, reloadNum reloads the rule through CodeRuleCache, asks the rule's
 * signer for its number and shows that number minus the sequence step in maxserial. Save runs a
 * chain of checks in beforeDoOperation: a rule is chosen, the sort item suits the rule, no other
 * record duplicates it, maxserial is positive and the rule is disabled. Then it calls
 * rebuildSigner and writes an app log entry. propertyChanged keeps the old and new maxserial in
 * the page cache for that log, and afterDoOperation clears the rule cache and closes the view.
 */
package kd.bos.coderule;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.coderule.adaptor.CodeRuleSigner;
import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.coderule.util.AppLogUtil;
import kd.bos.coderule.util.CodeRuleFastUtil;
import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.coderule.util.CommonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class CodeRuleMaxSerialEditPlugin extends AbstractBasePlugIn {

    private static final Log log = LogFactory.getLog(CodeRuleMaxSerialEditPlugin.class);

    public static final String SORTITEMVALUE = "sortitemvalue";
    /**
     * The field the user edits for the sort item; for new records propertyChanged copies it into
     * SORTITEMVALUE, which the save checks and the signer use.
     */
    private static final String SORTITEMVALUE_1 = "sortitemvalue1";
    private static final String CODERULEID = "coderuleid";
    private static final String MAXSERIAL = "maxserial";

    private static final String BOS_CODERULE = "bos-coderule";

    @Override
    public void afterCreateNewData(EventObject e) {

        reloadNum();

        boolean isFromDatabase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (!isFromDatabase) {
            // 如果是手动新增：单据上的实体类型和流水号依据只能选择编码规则中配置的
            // 此时避免误操作，编码规则直接锁定不能再选择

            FormShowParameter parentParameter = this.getView().getParentView().getFormShowParameter();
            Object codeRuleId = parentParameter.getCustomParam(CODERULEID);
            // With no rule id passed by the opening form, the rule field stays editable and
            // nothing is preset.
            if (StringUtils.isBlank(codeRuleId)) {
                return;
            }
            getModel().setValue(CODERULEID, codeRuleId);
            getView().setEnable(Boolean.FALSE, new String[] {CODERULEID});
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        reloadNum();
    }

    /**
     * 重新加载ModelUI上的值<br> 如果用了缓存，可能里面的数值是用作流水号的，不能用来显示<br>
     * <br>
     * Reloads the max serial number shown on the form.
     */
    protected void reloadNum() {

        Object codeRuleObj = getModel().getValue(CODERULEID);
        if (codeRuleObj == null) {
            return;
        }
        DynamicObject dynamicObject = (DynamicObject)codeRuleObj;
        // The rule is reloaded by id rather than read from the model, so the shown number comes
        // from the rule as CodeRuleCache rebuilds it.
        CodeRuleInfo codeRuleInfo = CodeRuleCache.reloadCodeRuleById(String.valueOf(dynamicObject.getPkValue()));

        CodeRuleSigner codeRuleSigner = CodeRuleSignerFactory.newInstance(codeRuleInfo);

        Object sortitemObj = getModel().getValue(SORTITEMVALUE);

        // 此时codeRuleEntryInfo可能为null，代表没有流水号依据
        CodeRuleEntryInfo codeRuleEntryInfo = getCodeRuleEntryInfo(codeRuleInfo);
        if (codeRuleEntryInfo != null) {
            // The sort item is turned into a string by concatenation, so a null field is passed as
            // the text "null".
            long num = codeRuleSigner.signerNumber(codeRuleInfo, codeRuleEntryInfo, sortitemObj + "", true);
            // The step is taken off the signer's result and negatives are shown as 0: a result of
            // 11 with step 1 shows 10, and a result of 0 with step 1 gives -1, shown as 0.
            num = num - codeRuleEntryInfo.getStep();
            getModel().setValue(MAXSERIAL, num < 0 ? 0 : num);
            // For fast rules the rule field is replaced with the object
            // CodeRuleFastUtil.getCloneAndAddFastTag returns for it.
            if(codeRuleInfo.isFast()) {
                getModel().setValue(CODERULEID, CodeRuleFastUtil.getCloneAndAddFastTag(dynamicObject));
            }
            // Filling the fields counts as an edit to the model, so the changed flag is cleared to
            // keep a plain open or load from reading as unsaved.
            getModel().setDataChanged(false);
        }
    }

    /**
     * Gets the last sequence entry of the code rule.
     *
     * @param codeRuleInfo
     *            the code rule info
     * @return the code rule entry info
     */
    private CodeRuleEntryInfo getCodeRuleEntryInfo(CodeRuleInfo codeRuleInfo) {
        CodeRuleEntryInfo codeRuleEntryInfo = null;
        // Every entry is checked and a later TYPE_SEQ entry replaces an earlier one, so the last
        // sequence entry wins; a rule with none gives null and reloadNum then leaves the fields
        // untouched.
        for (CodeRuleEntryInfo codeRuleEntry : codeRuleInfo.getRuleEntry()) {
            if (CodeRuleEntryTypeEnum.TYPE_SEQ == CodeRuleEntryTypeEnum
                .getEnums(codeRuleEntry.getAttributeType())) {
                codeRuleEntryInfo = codeRuleEntry;
            }
        }
        return codeRuleEntryInfo;
    }

    @Override
    public void afterBindData(EventObject e) {
        // 当选择完单据标识后，设置流水号依据的UI表现
        if (getModel().getValue(CODERULEID) != null) {
            // Runs only once a rule is set, since binding the sort-item display depends on the
            // rule.
            CodeRuleUtils.bindSortItem(getModel());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {

        if (e.getSource() instanceof AbstractOperate) {
            AbstractOperate op = (AbstractOperate)e.getSource();
            String operateKey = op.getOperateKey();
            // Only the save operation is checked; other operations pass through untouched.
            if ("save".equals(operateKey)) {
                DynamicObject codeRuleObj = (DynamicObject)getModel().getValue(CODERULEID);
                if (codeRuleObj == null) {
                    getView().showTipNotification(ResManager.loadKDString("请输入编码规则。",
                        "CodeRuleMaxSerialEditPlugin_0", BOS_CODERULE, new Object[0]));
                    e.setCancel(true);
                    return;
                }

                // 校验流水号依据是否存在
                DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(codeRuleObj.getPkValue(),
                    "bos_coderule", "id,ruleentry,issortitem");
                DynamicObjectCollection ruleEntry = codeRule.getDynamicObjectCollection("ruleentry");

                if (!checkSortItemExist(ruleEntry)) {
                    getView().showErrorNotification(
                        ResManager.loadKDString("请输入正确的流水号依据。", "CodeRuleMaxSerialEditPlugin_1", BOS_CODERULE, new Object[0]));
                    e.setCancel(true);
                    return;
                }

                String sortItemValue = getModel().getValue(SORTITEMVALUE).toString();

                // 增加流水号依据的重复性校验。
                if (checkSortItemValueDuplicate(sortItemValue)) {
                    getView().showErrorNotification(
                        ResManager.loadKDString("流水号依据重复。", "CodeRuleMaxSerialEditPlugin_2", BOS_CODERULE, new Object[0]));
                    e.setCancel(true);
                    return;
                }

                getModel().setValue(SORTITEMVALUE, sortItemValue);

                Object maxserialObj = getModel().getValue(MAXSERIAL);
                // Null, blank, zero and negative values all cancel the save, so a record always
                // stores a number of at least 1.
                if (maxserialObj == null || StringUtils.isBlank(maxserialObj.toString())
                    || Long.parseLong(maxserialObj.toString()) <= 0) {
                    getView().showTipNotification(ResManager.loadKDString(
                        "请在“最大流水号”填入有效值, 如果要恢复到初始值, 请直接删除最大号。",
                        "CodeRuleMaxSerialEditPlugin_3", BOS_CODERULE, new Object[0]));
                    e.setCancel(true);
                    return;
                }

                Object id = codeRuleObj.getPkValue();
                if (id != null) {
                    DynamicObjectCollection query =
                        QueryServiceHelper.query("bos_coderule", "enable", new QFilter("id", "=", (String)id).toArray());
                    if (CollectionUtils.isNotEmpty(query)) {
                        DynamicObject dynamicObject = query.get(0);
                        boolean enable = dynamicObject.getBoolean("enable");
                        if (enable) {
                            getView().showTipNotification(ResManager.loadKDString(
                                "启用中的编码规则，不能进行编辑相关操作，请禁用后再操作。",
                                "CodeRuleMaxSerialEditPlugin_4", BOS_CODERULE, new Object[0]));
                            // Clears the changed flag before cancelling, as reloadNum does, so the
                            // form does not read as unsaved after this refusal.
                            getModel().setDataChanged(false);
                            e.setCancel(true);
                            return;
                        }
                    }
                }

                DynamicObject dataEntity = getModel().getDataEntity();
                // These values are put in the page cache by propertyChanged; if maxserial was
                // never edited on this page both fall back to the current value, so the log shows
                // them equal.
                String oldValue = getPageCache().get("pagecache_coderule_oldValue");
                String newValue = getPageCache().get("pagecache_coderule_newValue");
                if (StringUtils.isEmpty(oldValue)) {
                    oldValue = dataEntity.getString("maxserial");
                }
                if (StringUtils.isEmpty(newValue)) {
                    newValue = dataEntity.getString("maxserial");
                }

                boolean isSuccess = true;
                try {
                    rebuildSigner(codeRuleObj, e);
                } catch (KDException exception) {
                    ErrorCode errorCode = exception.getErrorCode();
                    // Any KDException fails the save. A signer error with this code shows its own
                    // message; any other shows the exception's message.
                    isSuccess = false;
                    if (errorCode != null && StringUtils.equals("Signer error", errorCode.getCode())) {
                        getView().showErrorNotification(
                            String.format(ResManager.loadKDString("流水号依据：%s未使用，无法新增最大号记录。",
                                "CodeRuleMaxSerialEditPlugin_8", BOS_CODERULE, new Object[0]),
                                sortItemValue));
                    } else {
                        getView().showErrorNotification(exception.getMessage());
                    }
                }
                // The log entry is written whether or not the signer step failed, with isSuccess
                // telling which.
                recordOperationLog(codeRuleObj, codeRule, sortItemValue, dataEntity, oldValue, newValue,
                    isSuccess);
                // When the signer is not database based, rebuildSigner has already cancelled the
                // save, and that cancel is kept.
                e.setCancel(e.isCancel() || !isSuccess);
            }
        }
    }

    private void recordOperationLog(DynamicObject codeRuleObj, DynamicObject codeRule, String sortItemValue,
        DynamicObject dataEntity, String oldValue, String newValue, boolean isSuccess) {
        // A record loaded from the database is logged as an edit with old and new values; a new
        // record is logged as an addition with only the new value.
        boolean isFromDatabase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (isFromDatabase) {
            AppLogUtil.insertAppLog(getView(), dataEntity, codeRule.getPkValue() + "",
                CommonUtil.getDynamicObjProperties(codeRuleObj, "name").toString(),
                new MultiLangEnumBridge("最大号编辑", "CodeRuleMaxSerialEditPlugin_5", BOS_CODERULE),
                AppLogUtil.noDisplayEmptySortItem(sortItemValue, oldValue, newValue), isSuccess);
        } else {
            AppLogUtil.insertAppLog(getView(), dataEntity, codeRule.getPkValue() + "",
                CommonUtil.getDynamicObjProperties(codeRuleObj, "name").toString(),
                new MultiLangEnumBridge("新增最大号", "CodeRuleMaxSerialEditPlugin_7", BOS_CODERULE),
                AppLogUtil.noDisplayEmptySortItem(sortItemValue, newValue), isSuccess);
        }
    }

    /**
     * Parses maxserial as 0 when it is null or empty, then reloads the rule; if no rule is found
     * it returns without action. A database-based signer is left alone here so the save goes on to
     * store the record; any other signer is reset straight to maxserial, the save is cancelled,
     * and the number is returned to the parent view before the form closes.
     */
    protected void rebuildSigner(DynamicObject codeRuleObj, BeforeDoOperationEventArgs e) {

        Object sortitemObj = getModel().getValue(SORTITEMVALUE);
        Object maxserialObj = getModel().getValue(MAXSERIAL);
        long maxserial = 0;
        if (maxserialObj != null) {
            String maxserialStr = maxserialObj.toString();
            if (StringUtils.isNotEmpty(maxserialStr)) {
                maxserial = Long.parseLong(maxserialStr);
            }
        }

        CodeRuleInfo codeRuleInfo = CodeRuleCache.reloadCodeRuleById(String.valueOf(codeRuleObj.getPkValue()));
        if (codeRuleInfo == null) return;
        CodeRuleSigner codeRuleSigner = CodeRuleSignerFactory.newInstance(codeRuleInfo);
        // 非数据库方式的流水号生成器直接重置最大号，不再走保存
        if(!codeRuleSigner.isUseDB()){
            codeRuleSigner.reset(codeRuleInfo.getId(),sortitemObj + "",maxserial);
            e.setCancel(true);
            getModel().setDataChanged(false);
            this.getView().returnDataToParent(maxserial);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String proName = e.getProperty().getName();
        // The maxserial name is matched ignoring case, while the sort-item name below needs an
        // exact match.
        if (proName.equalsIgnoreCase(MAXSERIAL)) {
            // Only the first entry of the change set is read.
            Object oldValue = e.getChangeSet()[0].getOldValue();
            Object newValue = e.getChangeSet()[0].getNewValue();

            // Null values are not written, so clearing the field leaves the previous cached value
            // in place; for example, editing 5 to 8 and then clearing it keeps 8 as the cached new
            // value.
            if (oldValue != null) {
                getPageCache().put("pagecache_coderule_oldValue", oldValue.toString());
            }
            if (newValue != null) {
                getPageCache().put("pagecache_coderule_newValue", newValue.toString());
            }
        }else if(StringUtils.equals(SORTITEMVALUE_1,proName)){
            //状态不存在于库中的数据
            if(!getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
                // Only records not yet in the database mirror the edited sort item into
                // SORTITEMVALUE; loaded records keep their stored value.
                getModel().setValue(SORTITEMVALUE, getModel().getValue(SORTITEMVALUE_1));
            }
        }

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        if ("save".equals(operateKey)) {
            DynamicObject codeRuleObj = (DynamicObject)getModel().getValue(CODERULEID);
            if (codeRuleObj != null) {
                // The cache for this rule id is cleared after the save, so later reads of the rule
                // go through a reload; the view then closes either way.
                CodeRuleUtils.clearCache(new String[] {(String)codeRuleObj.getPkValue()});
            }

            this.getView().close();
        }
    }

    /**
     * 检测流水号依据是否有效：编码规则中没有流水号依据时，不允许填写流水号依据。<br>
     *
     * @param ruleentry
     * @return
     */
    private boolean checkSortItemExist(DynamicObjectCollection ruleentry) {

        boolean isSortitemAtRule = isSortitemAtRule(ruleentry);
        // Fails only when the rule has no sort-item entry yet the user filled in a sort item; a
        // rule with sort items and an empty value still passes.
        if (!isSortitemAtRule && StringUtils.isNotEmpty((String)getModel().getValue(SORTITEMVALUE_1))) {
            return false;
        }

        return true;
    }

    /**
     * 判断编码规则中是否含有流水号依据
     *
     * @param ruleentry
     * @return
     */
    private boolean isSortitemAtRule(DynamicObjectCollection ruleentry) {
        // Returns true at the first entry flagged issortitem; an empty collection gives false.
        for (DynamicObject rule : ruleentry) {
            if (rule.getBoolean("issortitem")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验流水号依据是否重复。
     * 
     * @param sortItemValue
     * @return
     */
    private boolean checkSortItemValueDuplicate(String sortItemValue) {

        // A duplicate means another maxserial record with the same sort-item value under the same
        // rule.
        QFilter qf = new QFilter("sortitemvalue", "=", sortItemValue);
        qf.and("coderuleid", "=", (String)((DynamicObject)getModel().getValue(CODERULEID)).getPkValue());

        DynamicObject[] objs = BusinessDataServiceHelper.load("bos_coderule_maxserial", "id", new QFilter[] {qf});
        // No match means no duplicate.
        if (ArrayUtils.isEmpty(objs)) {
            return false;
        }

        Object pkValue = objs[0].getPkValue();
        // Only the first match is compared; when its id is this form's own record, re-saving an
        // existing record is not counted as a duplicate, but a new record with any match is.
        return !pkValue.equals(getModel().getValue("id"));
    }



}
