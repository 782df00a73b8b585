/*
 * Backs a code-rule edit form: it validates the rule header and its segment rows held in the data
 * model, then saves the rule and switches its enabled flag. checkData walks the segment rows in
 * order and stops at the first broken rule, appending one message to the caller's buffer. save
 * does not call checkData itself. It goes through saveData, which inserts a clone of the
 * page-cached rule object when the model has no id, or reloads and updates the stored record
 * otherwise; in both cases the segment rows are then written by PageDataEntryPlugin. All methods
 * share the form plugin (view, controls, page cache) and the data model passed to the constructor.
 */
package kd.bos.coderule.newedit;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.util.AppLogUtil;
import kd.bos.coderule.util.CodeRuleFastUtil;
import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.coderule.util.CommonUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PageDataPlugin {
    /**
     * Field keys used both on the form's data model and on the persisted bos_coderule object;
     * ENTRYENTITY names the segment entry whose rows are validated and saved.
     */
    public static final String ENABLE = "enable";
    public static final String ENTRYENTITY = "entryentity";
    public static final String FIXVAL = "fixval";
    public static final String ADDCHAR = "addchar";
    public static final String ATTRIBUTETYPE = "attributetype";
    public static final String FORMAT = "format";
    public static final String LENGTH = "length";
    public static final String NUMBER = "number";
    public static final String BIZOBJECTID = "bizobjectid";
    public static final String SPLITSIGN = "splitsign";
    public static final String APPMODE = "appmode";
    public static final String ISADDVIEW = "isaddview";
    public static final String ISMATCHCODERULE = "ismatchcoderule";
    public static final String IS_CHECK_NUMBER = "ischecknumber";
    public static final String ISMODIFIABLE = "ismodifiable";
    public static final String ISUNIQUE = "isunique";
    public static final String ISNONBREAK = "isnonbreak";
    private static final String IS_FILL_WITH_ZERO = "isfillwithzero";
    private static final String IS_AUTO_INCR_LENGTH = "isautoincrlength";

    private static final String BOS_CODERULE = "bos-coderule";

    /**
     * Gives access to the view for notifications, to form controls, and to the page cache holding
     * the rule object loaded for this form.
     */
    private AbstractFormPlugin formPlugin;
    private IDataModel dataModel;
    private PageDataEntryPlugin pageDataEntryPlugin;

    private static final Log log = LogFactory.getLog(PageDataPlugin.class);

    /**
     * The entry helper is built on the same data model, so it sees the same segment rows that
     * checkData validates.
     */
    public PageDataPlugin(AbstractFormPlugin formPlugin, IDataModel dataModel) {
        this.formPlugin = formPlugin;
        this.dataModel = dataModel;
        pageDataEntryPlugin = new PageDataEntryPlugin(dataModel);
    }

    /**
     * The duplicate-rule check runs only for an existing rule (id not blank and not "0") whose
     * cached copy is enabled; bizobject is then required. A duplicate message stops the save
     * before anything is written. Otherwise the id returned by saveData is written back, so the
     * next save takes the update path. Clearing the changed flag lets enable() proceed, because it
     * refuses while the model is dirty.
     */
    public void save(String codeRuleId, DynamicObject bizobject) {
        ILocaleString ruleName = (ILocaleString) dataModel.getValue("name");
        if (StringUtils.isNotBlank(codeRuleId) && !"0".equals(codeRuleId)) {
            boolean enable = PageCacheUtil.getDynamicObjectFromPageCache(formPlugin).getBoolean(ENABLE);
            if (enable) {
                String duplicateMsg = CodeRuleUtils.isDuplicateCodeRule(bizobject.getString("id"), codeRuleId, null, null);
                if (StringUtils.isNotBlank(duplicateMsg)) {
                    formPlugin.getView().showErrorNotification(duplicateMsg);
                    return;
                }
            }
        }
        String id = saveData();
        dataModel.setValue("id", id);
        dataModel.setDataChanged(false);
    }

    /**
     * Returns true only when every check passes; on the first failure it appends one localized
     * message to errMsg and returns false. The order is: at least one segment row, non-blank name,
     * unique name, non-blank and unique number, per-row checks, then at least one random or
     * sequence segment.
     */
    public boolean checkData(StringBuilder errMsg) {
        int rowCount = dataModel.getEntryRowCount(ENTRYENTITY);
        if (rowCount == 0) {
            errMsg.append(ResManager.loadKDString("至少需要一条编码规则分段。", "PageDataPlugin_0", BOS_CODERULE));
            return false;
        }
        ILocaleString ruleName = (ILocaleString) dataModel.getValue("name");

        // A name counts as missing when it is null, blank, or the literal text "null".
        if (ruleName.getLocaleValue() == null || "null".equals(ruleName.getLocaleValue()) || ruleName.getLocaleValue().trim().length() == 0) {
            errMsg.append(ResManager.loadKDString("“规则名称”不能为空。", "PageDataPlugin_1", BOS_CODERULE));
            return false;
        }
        // The helper returns true when a conflict is found, so true here means validation fails.
        if (checkCodeRuleName(errMsg, ruleName)) {
            return false;
        }

        if (checkCodeRuleNumber(errMsg)) {
            return false;
        }

        // Accumulators for the check-code rules. isNumber stays true only while every counted
        // segment is all digits. numLen sums the fixed digit lengths before the check code.
        // isUnsureLength marks a segment whose length varies. The two sequence flags hold the
        // values from the last sequence row seen.
        int seqTypeNum = 0;
        int randomTypeNum = 0;
        boolean isNumber = true;
        int numLen = 0;
        boolean isUnsureLength = false;
        boolean isContainRandom = false;
        String splitCountStr = "";
        boolean isFillWithZero = true;
        boolean isAutoIncrLength = false;
        for (int row = 0; row < rowCount; row++) {
            int entryNum = row;
            // Segment position used in messages, one-based: row 0 is reported as segment 1.
            splitCountStr = NumberUtil.toChinese(String.valueOf(entryNum + 1));
            String fixval = (String) dataModel.getValue(FIXVAL, entryNum);
            String addchar = (String) dataModel.getValue(ADDCHAR, entryNum);

            // The "!" character is rejected in both the fixed value and the padding character of
            // any segment type.
            if (StringUtils.isNotBlank(fixval) && fixval.contains("!")) {
                errMsg.append(String.format(ResManager.loadKDString("“编码%1$s段”的“设置值”不可包含符号“!”", "PageDataPlugin_27", BOS_CODERULE), splitCountStr));
                return false;
            }

            if (StringUtils.isNotBlank(addchar) && addchar.contains("!")) {
                errMsg.append(String.format(ResManager.loadKDString("“编码%1$s段”的“补位符号”不可包含符号“!”", "PageDataPlugin_28", BOS_CODERULE), splitCountStr));
                return false;
            }

            String attributetype = String.valueOf(dataModel.getValue(ATTRIBUTETYPE, entryNum));
            CodeRuleEntryTypeEnum typeEnum = CodeRuleEntryTypeEnum.getEnums(attributetype);
            switch (typeEnum) {
                case TYPE_FIX_TEXT:
                    if (isEmpty(dataModel.getValue(FIXVAL, entryNum))) {
                        errMsg.append(String.format(ResManager.loadKDString("“编码%1$s段”的“设置值”不能为空。",
                                "PageDataPlugin_29", BOS_CODERULE), splitCountStr));
                        return false;
                    }
                    // Once a non-digit fixed value is seen, isNumber stays false; for example "A1"
                    // fails, while "01" passes and adds 2 to numLen.
                    if (isNumber) {
                        isNumber = validationNum(dataModel.getValue(FIXVAL, entryNum).toString());
                    }
                    numLen += dataModel.getValue(FIXVAL, entryNum).toString().length();
                    break;
                case TYPE_RANDOM_NUMBER:
                    isContainRandom = true;
                    randomTypeNum++;
                    break;
                case TYPE_SYSTEM_TIME_FIELD:
                    if (isEmpty(dataModel.getValue(FORMAT, entryNum))) {
                        errMsg.append(String.format(ResManager.loadKDString("“编码%1$s段”的“显示格式”不能为空。",
                                "PageDataPlugin_30", BOS_CODERULE), splitCountStr));
                        return false;
                    }
                    String sysDateStr = dataModel.getValue(FORMAT, entryNum).toString();
                    // The format must be letters and digits only. "yyyyMMdd" passes and adds 8 to
                    // numLen. A format with separators, such as "yyyy-MM", clears isNumber and is
                    // not counted.
                    if (!validationDateNum(sysDateStr)) {
                        isNumber = false;
                        break;
                    }
                    numLen += sysDateStr.length();
                    break;
                case TYPE_DATE_FIELD:
                    if (isEmpty(dataModel.getValue(FORMAT, entryNum))) {
                        errMsg.append(String.format(ResManager.loadKDString("“编码%1$s段”的“显示格式”不能为空。",
                                "PageDataPlugin_30", BOS_CODERULE), splitCountStr));
                        return false;
                    }
                    // A date-field segment needs both a display format and a value source.
                    if (isEmpty(dataModel.getValue("valueatributeshow", entryNum))) {
                        errMsg.append(String.format(ResManager.loadKDString("“编码%s段”的“编码来源”不能为空。",
                                "PageDataPlugin_2", BOS_CODERULE), splitCountStr));
                        return false;
                    }
                    String dateStr = dataModel.getValue(FORMAT, entryNum).toString();
                    if (!validationDateNum(dateStr)) {
                        isNumber = false;
                        break;
                    }
                    numLen += dateStr.length();
                    break;
                case TYPE_ITEM_FIELD:
                case TYPE_LIST_FIELD:
                    if (isEmpty(dataModel.getValue("valueatributeshow", entryNum))) {
                        errMsg.append(String.format(ResManager.loadKDString("“编码%1$s段”的“编码来源”不能为空。",
                                "PageDataPlugin_31", BOS_CODERULE), splitCountStr));
                        return false;
                    }
                    // Mode 4 requires the padding settings. The padding character, padding side
                    // and cut side fail only when present but blank, so a null value passes, while
                    // a zero length always fails.
                    int attusingmode = Integer.parseInt(String.valueOf(dataModel.getValue("attusingmode", entryNum)));
                    if (attusingmode == 4) {
                        if (null != dataModel.getValue(ADDCHAR, entryNum) && isEmpty(dataModel.getValue(ADDCHAR, entryNum))) {
                            errMsg.append(String.format(ResManager.loadKDString("“编码%1$s段”的“补位符号”不能为空。",
                                    "PageDataPlugin_32", BOS_CODERULE), splitCountStr));
                            return false;
                        }
                        if (null != dataModel.getValue("addstyle", entryNum) && isEmpty(dataModel.getValue("addstyle", entryNum))) {
                            errMsg.append(String.format(ResManager.loadKDString("“编码%1$s段”的“补位栏”不能为空。",
                                    "PageDataPlugin_33", BOS_CODERULE), splitCountStr));
                            return false;
                        }
                        if (null != dataModel.getValue("cutstyle", entryNum) && isEmpty(dataModel.getValue("cutstyle", entryNum))) {
                            errMsg.append(String.format(ResManager.loadKDString("“编码%1$s段”的“截去栏”不能为空。",
                                    "PageDataPlugin_34", BOS_CODERULE), splitCountStr));
                            return false;
                        }
                        if (Integer.parseInt(dataModel.getValue(LENGTH, entryNum).toString()) == 0) {
                            errMsg.append(String.format(ResManager.loadKDString("“编码%1$s段”的“长度”不能为空。",
                                    "PageDataPlugin_35", BOS_CODERULE), splitCountStr));
                            return false;
                        }
                    }
                    // Every item or list segment marks the length as variable, whatever its mode,
                    // which relaxes the 12-digit check below from "exactly" to "at most".
                    isUnsureLength = true;
                    break;
                case TYPE_SEQ:
                    seqTypeNum++;
                    // Step, initial value and length must each be non-zero; parseInt throws if the
                    // stored value is not an integer string.
                    if (Integer.parseInt(dataModel.getValue("step", entryNum).toString()) == 0) {
                        errMsg.append(String.format(ResManager.loadKDString("“编码%1$s段”的“步长”不能为空。",
                                "PageDataPlugin_36", BOS_CODERULE), splitCountStr));
                        return false;
                    }
                    if (Integer.parseInt(dataModel.getValue("initial", entryNum).toString()) == 0) {
                        errMsg.append(String.format(ResManager.loadKDString("“编码%1$s段”的“起始值”不能为空。",
                                "PageDataPlugin_37", BOS_CODERULE), splitCountStr));
                        return false;
                    }
                    if (Integer.parseInt(dataModel.getValue(LENGTH, entryNum).toString()) == 0) {
                        errMsg.append(String.format(ResManager.loadKDString("“编码%1$s段”的“长度”不能为空。",
                                "PageDataPlugin_35", BOS_CODERULE), splitCountStr));
                        return false;
                    }
                    // The initial value's digit count may not exceed the length: initial 1000 with
                    // length 3 gives 4 > 3 and is rejected.
                    if (dataModel.getValue("initial", entryNum).toString().length() > Integer.parseInt(dataModel.getValue(LENGTH, entryNum).toString())) {
                        errMsg.append(String.format(ResManager.loadKDString("“编码%1$s段”的“起始值”位数要小于等于“长度”。",
                                "PageDataPlugin_38", BOS_CODERULE), splitCountStr));
                        return false;
                    }
                    numLen += Integer.parseInt(dataModel.getValue(LENGTH, entryNum).toString());

                    // These are read only from sequence rows, and the check-code branch uses the
                    // values held when it is reached, so only sequence rows before the check code
                    // count.
                    isFillWithZero = (Boolean) dataModel.getValue(IS_FILL_WITH_ZERO, entryNum);
                    isAutoIncrLength = (Boolean) dataModel.getValue(IS_AUTO_INCR_LENGTH, entryNum);
                    break;
                // The check code must be the final row, and its checks use the state accumulated
                // from all earlier rows.
                case CHECK_CODE:
                    if (row + 1 < rowCount) {
                        errMsg.append(ResManager.loadKDString("“校验码”只能被设置为最后一段。", "PageDataPlugin_15", BOS_CODERULE));
                        return false;
                    }
                    // Separators from row 1 onward are checked after special markers are converted
                    // to empty, so any real separator between segments blocks a check code.
                    for (int j = 1; j < rowCount; j++) {
                        String splitSign = dataModel.getValue("splitsignentry", j).toString();
                        splitSign = SplitsignUtil.convertSpecialToEmpty(splitSign);
                        if (StringUtils.isNotBlank(splitSign)) {
                            errMsg.append(ResManager.loadKDString("此规则定义了“校验码”，请去掉“段间分隔符”。", "PageDataPlugin_16", BOS_CODERULE));
                            return false;
                        }
                    }

                    if (!isNumber) {
                        errMsg.append(ResManager.loadKDString("本规则定义了“校验码”，编码中不能存在除数字以外的其他字符。", "PageDataPlugin_17", BOS_CODERULE));
                        return false;
                    }
                    if (isContainRandom) {
                        errMsg.append(ResManager.loadKDString("此规则定义了“校验码”，请去掉“随机码”。", "PageDataPlugin_39", BOS_CODERULE));
                        return false;
                    }
                    // Worked case: fixed text "20" (2), date "yyyyMMdd" (8) and a sequence of
                    // length 2 sum to exactly 12 and pass. With an item or list segment present,
                    // the counted total may be 12 or less.
                    if (isUnsureLength && numLen > 12) {
                        errMsg.append(ResManager.loadKDString("编码长度不符合“校验码”长度要求(“校验码”前为12位数字)。", "PageDataPlugin_40", BOS_CODERULE));
                        return false;
                    }
                    if (!isUnsureLength && numLen != 12) {
                        errMsg.append(ResManager.loadKDString("编码长度不符合“校验码”长度要求(“校验码”前为12位数字)。", "PageDataPlugin_40", BOS_CODERULE));
                        return false;
                    }
                    // Zero padding and automatic length growth are both required. Without any
                    // earlier sequence row, isAutoIncrLength keeps its false default and this
                    // fails, so a check code in effect needs a preceding sequence segment.
                    if (!isFillWithZero) {
                        errMsg.append(ResManager.loadKDString("校验码前的数字须为12位，请开启流水号“用0补位”参数或编码段不使用校验码。", "PageDataPlugin_41", BOS_CODERULE));
                        return false;
                    }
                    if (!isAutoIncrLength) {
                        errMsg.append(ResManager.loadKDString("校验码前的数字须为12位，请开启流水号“超过设置长度时自动升位”参数或编码段不使用校验码。", "PageDataPlugin_42", BOS_CODERULE));
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        // Reached only when no row returned early; a rule made only of fixed, date or field
        // segments is rejected here.
        if (randomTypeNum == 0 && seqTypeNum == 0) {
            errMsg.append(ResManager.loadKDString("规则中必须包含一段“随机码”或者“流水号”类型的编码段。", "PageDataPlugin_19", BOS_CODERULE));
            return false;
        }
        return true;
    }


    // 规则名称不能重复
    private boolean checkCodeRuleName(StringBuilder errMsg, ILocaleString ruleName) {
        // The second filter slot is filled only for an existing rule, so the rule's own record
        // never counts as a duplicate when it is re-saved.
        QFilter[] qFilter = new QFilter[2];
        qFilter[0] = new QFilter("name", "=", ruleName.getLocaleValue());
        String codeRuleId = (String) dataModel.getValue("id");
        if (StringUtils.isNotBlank(codeRuleId)) {
            qFilter[1] = new QFilter("id", "!=", codeRuleId);
        }

        // Any bos_coderule record with the same name is a conflict; the comparison uses the name
        // in the current locale.
        DynamicObject[] dot = BusinessDataServiceHelper.load("bos_coderule", "id,name", qFilter);
        if (null != dot && dot.length > 0) {
            errMsg.append(ResManager.loadKDString("“规则名称”不能重复。", "PageDataPlugin_20", BOS_CODERULE));
            return true;
        }
        return false;
    }

    // 规则编码不能重复
    private boolean checkCodeRuleNumber(StringBuilder errMsg) {
        // Same shape as the name check, but a missing or blank number is also reported here and
        // returns true, so callers treat it as a failure.
        QFilter[] qFilter = new QFilter[2];
        Object numberObj = dataModel.getValue(NUMBER);
        if (numberObj == null || StringUtils.isBlank("" + numberObj)) {
            errMsg.append(ResManager.loadKDString("“规则编码”不能为空。", "PageDataPlugin_21", BOS_CODERULE));
            return true;
        }
        qFilter[0] = new QFilter("number", "=", "" + numberObj);

        String codeRuleId = (String) dataModel.getValue("id");
        if (StringUtils.isNotBlank(codeRuleId)) {
            qFilter[1] = new QFilter("id", "!=", codeRuleId);
        }

        DynamicObject[] dot = BusinessDataServiceHelper.load("bos_coderule", "id,number", qFilter);
        if (null != dot && dot.length > 0) {
            errMsg.append(ResManager.loadKDString("“规则编码”不能重复。", "PageDataPlugin_22", BOS_CODERULE));
            return true;
        }
        return false;
    }

    /**
     * Requires one or more ASCII letters or digits, so an empty format or one containing
     * punctuation or spaces returns false.
     */
    private boolean validationDateNum(String dateStr) {
        String regex = "^[A-Za-z0-9]+$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(dateStr);
        return m.matches();
    }

    /**
     * The * quantifier lets an empty string match; checkData rejects an empty fixed value before
     * calling this.
     */
    private boolean validationNum(String value) {
        String regex = "^[0-9]*$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(value);
        return m.matches();
    }

    /**
     * Treats null and whitespace-only values, after String.valueOf, as empty.
     */
    private boolean isEmpty(Object obj) {
        return obj == null || String.valueOf(obj).trim().length() == 0;
    }

    /**
     * A blank id means the form holds a new rule: the insert path generates and returns a new id.
     * Otherwise the existing id is updated and returned unchanged.
     */
    private String saveData() {
        String id = (String) dataModel.getValue("id");
        if (id == null || id.trim().length() == 0) {
            id = saveDataForInsert();
        } else {
            saveDataForUpdate(id);
        }
        return id;
    }

    /**
     * Builds the new record from a clone of the page-cached object, so the cached copy itself is
     * not modified. The rule starts disabled (enable 0) and is enabled only after the duplicate
     * check below passes.
     */
    private String saveDataForInsert() {
        DynamicObject dynamicObject = PageCacheUtil.getDynamicObjectFromPageCache(formPlugin);
        dynamicObject = (DynamicObject) new CloneUtils(false, true).clone(dynamicObject);
        dynamicObject.set(BIZOBJECTID, dataModel.getValue(BIZOBJECTID));
        dynamicObject.set("name", dataModel.getValue("name"));
        dynamicObject.set(SPLITSIGN, SplitsignUtil.convertSpecialToEmpty(dataModel.getValue(SPLITSIGN).toString()));
        dynamicObject.set(APPMODE, dataModel.getValue(APPMODE));// appmode
        dynamicObject.set("ctrlmode", "1");
        dynamicObject.set("status", "C");
        dynamicObject.set("creator_id", RequestContext.get().getCurrUserId());
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set(ENABLE, 0);
        dynamicObject.set(NUMBER, dataModel.getValue(NUMBER));
        dynamicObject.set(ISADDVIEW, dataModel.getValue(ISADDVIEW));
        dynamicObject.set(ISMATCHCODERULE, dataModel.getValue(ISMATCHCODERULE));
        dynamicObject.set(IS_CHECK_NUMBER, dataModel.getValue(IS_CHECK_NUMBER));
        dynamicObject.set(ISMODIFIABLE, dataModel.getValue(ISMODIFIABLE));
        dynamicObject.set(ISUNIQUE, dataModel.getValue(ISUNIQUE));
        dynamicObject.set("isupdaterecover", dataModel.getValue("isupdaterecover"));
        dynamicObject.set("ispreset", dataModel.getValue("ispreset"));
        // Blank interruption and max-number settings are stored as "-1".
        dynamicObject.set("useinterruption", StringUtils.isNotBlank(dataModel.getValue("useinterruption")) ? dataModel.getValue("useinterruption") : "-1");
        dynamicObject.set("updatemaxnumber", StringUtils.isNotBlank(dataModel.getValue("updatemaxnumber")) ? dataModel.getValue("updatemaxnumber") : "-1");

        // 流水号使用非中断模式
        boolean isnonbreak = false;
        // 流水号使用用0补位
        boolean isFillWithZero = true;
        // 流水号使用自动升位
        boolean isAutoIncrLength = false;

        // The header's sequence flags come from the first sequence row only; later sequence rows
        // are ignored. Without a sequence row the defaults are stored: not non-break, zero-filled,
        // no automatic growth.
        int rowCount = dataModel.getEntryRowCount(ENTRYENTITY);
        if (rowCount != 0) {
            for (int row = 0; row < rowCount; row++) {
                Object attributetype = dataModel.getValue(ATTRIBUTETYPE, row);
                if (attributetype.toString().equalsIgnoreCase(CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr())) {
                    isnonbreak = (Boolean) dataModel.getValue(ISNONBREAK, row);
                    isFillWithZero = (Boolean) dataModel.getValue(IS_FILL_WITH_ZERO, row);
                    isAutoIncrLength = (Boolean) dataModel.getValue(IS_AUTO_INCR_LENGTH, row);
                    break;
                }
            }
        }
        dynamicObject.set(ISNONBREAK, isnonbreak);
        dynamicObject.set(IS_FILL_WITH_ZERO, isFillWithZero);
        dynamicObject.set(IS_AUTO_INCR_LENGTH, isAutoIncrLength);
        dynamicObject.set("isfast", Boolean.TRUE);
        // One generated id is used for both id and masterid.
        String genStringId = DBServiceHelper.genStringId();
        dynamicObject.set("id", genStringId);
        dynamicObject.set("masterid", genStringId);

        //状态框转枚举变量
        convertAppModeValue(dataModel, dynamicObject);

        // 插入规则实体数据
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        // 编码分段数据
        pageDataEntryPlugin.saveCodeRuleEntry(dynamicObject);

        String id = dynamicObject.getString("id");
        // The duplicate check runs with the new id. With no conflict the rule is saved a second
        // time as enabled. With a conflict it stays disabled, and a tip replaces the success
        // notice. With no business object it also stays disabled, but success is still shown.
        DynamicObject bizobject = dynamicObject.getDynamicObject(BIZOBJECTID);
        boolean isSuccess = true;
        if (bizobject != null) {
            String msg = CodeRuleUtils.isDuplicateCodeRule(bizobject.getString("id"), id, null, null);
            if (StringUtils.isBlank(msg)) {
                dynamicObject.set(ENABLE, 1);
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                formPlugin.getView().setVisible(true, "flexpaneltips");
                formPlugin.getView().setVisible(false, "flexpresettips");
            } else {
                formPlugin.getView().showTipNotification(ResManager.loadKDString("已存在受控组织为空的编码规则，当前编码规则保存为禁用状态。", "PageDataPlugin_50", BOS_CODERULE));
                isSuccess = false;
            }
        }

        if (isSuccess) {
            formPlugin.getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "PageDataPlugin_24", BOS_CODERULE),
                    Integer.valueOf(1000));
        }
        // Copies the final enable value back to the form and clears the dirty flag so the form
        // matches what was stored.
        this.dataModel.setValue(ENABLE, dynamicObject.get(ENABLE));
        this.dataModel.setDataChanged(false);
        // 记录操作日志
        AppLogUtil.insertAppLog(formPlugin.getView(), dynamicObject, id, CommonUtil.getDynamicObjProperties(dynamicObject, "name").toString(),
                new MultiLangEnumBridge("新增规则", "PageDataPlugin_51", BOS_CODERULE), "", true);
        return id;
    }


    /**
     * Does nothing when the form has no appmode control. Mode "1" gives no add-view, not
     * modifiable, non-break. Mode "2" gives add-view only. Mode "3" gives add-view and modifiable,
     * without non-break. Any other value leaves the three fields as already set.
     */
    private void convertAppModeValue(IDataModel dataModel, DynamicObject dynamicObject) {
        Control control = formPlugin.getControl("appmode");
        if (control == null) {
            return;
        }
        //适用模式
        Object appmodeObj = dataModel.getValue(APPMODE);
        if (appmodeObj != null) {
            String appmode = appmodeObj.toString();
            if (StringUtils.isNotBlank(appmode)) {
                if ("1".equals(appmode)) {
                    dynamicObject.set(ISADDVIEW, 0);
                    dynamicObject.set(ISMODIFIABLE, 0);
                    dynamicObject.set(ISNONBREAK, 1);
                } else if ("2".equals(appmode)) {
                    dynamicObject.set(ISADDVIEW, 1);
                    dynamicObject.set(ISMODIFIABLE, 0);
                    dynamicObject.set(ISNONBREAK, 0);
                } else if ("3".equals(appmode)) {
                    dynamicObject.set(ISADDVIEW, 1);
                    dynamicObject.set(ISMODIFIABLE, 1);
                    dynamicObject.set(ISNONBREAK, 0);
                }

            }
        }
    }


    /**
     * Reloads the stored record and overwrites its header fields from the model. The log,
     * condition, check-code and fast flags are taken from the page-cached object instead.
     */
    private void saveDataForUpdate(String id) {
        DynamicObject dynamicObject = PageCacheUtil.getDynamicObjectFromPageCache(formPlugin);
        DynamicObject updateCoderule = BusinessDataServiceHelper.loadSingle(id, "bos_coderule");
        updateCoderule.set(BIZOBJECTID, dataModel.getValue(BIZOBJECTID));
        updateCoderule.set("name", dataModel.getValue("name"));
        updateCoderule.set(NUMBER, dataModel.getValue(NUMBER));
        updateCoderule.set(SPLITSIGN, SplitsignUtil.convertSpecialToEmpty(dataModel.getValue(SPLITSIGN).toString()));
        updateCoderule.set(APPMODE, dataModel.getValue(APPMODE));// appmode
        updateCoderule.set("modifier", RequestContext.get().getUserId());
        updateCoderule.set("modifytime", new Date());
        updateCoderule.set(ISADDVIEW, dataModel.getValue(ISADDVIEW));
        updateCoderule.set(ISMATCHCODERULE, dataModel.getValue(ISMATCHCODERULE));
        updateCoderule.set(IS_CHECK_NUMBER, dataModel.getValue(IS_CHECK_NUMBER));
        updateCoderule.set(ISMODIFIABLE, dataModel.getValue(ISMODIFIABLE));
        updateCoderule.set(ISUNIQUE, dataModel.getValue(ISUNIQUE));
        updateCoderule.set("isupdaterecover", dataModel.getValue("isupdaterecover"));
        updateCoderule.set("ispreset", dataModel.getValue("ispreset"));
        updateCoderule.set("useinterruption", StringUtils.isNotBlank(dataModel.getValue("useinterruption")) ? dataModel.getValue("useinterruption") : "-1");
        updateCoderule.set("updatemaxnumber", StringUtils.isNotBlank(dataModel.getValue("updatemaxnumber")) ? dataModel.getValue("updatemaxnumber") : "-1");

        // 流水号使用非中断模式
        boolean isnonbreak = false;
        // 流水号使用用0补位
        boolean isFillWithZero = true;
        // 流水号使用自动升位
        boolean isAutoIncrLength = false;

        int rowCount = dataModel.getEntryRowCount(ENTRYENTITY);
        if (rowCount != 0) {
            for (int row = 0; row < rowCount; row++) {
                Object attributetype = dataModel.getValue(ATTRIBUTETYPE, row);
                if (attributetype.toString().equalsIgnoreCase(CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr())) {
                    isnonbreak = (Boolean) dataModel.getValue(ISNONBREAK, row);
                    isFillWithZero = (Boolean) dataModel.getValue(IS_FILL_WITH_ZERO, row);
                    isAutoIncrLength = (Boolean) dataModel.getValue(IS_AUTO_INCR_LENGTH, row);
                    break;
                }
            }
        }
        // The header's sequence flags come from the first sequence row, as in the insert path.
        updateCoderule.set(ISNONBREAK, isnonbreak);
        updateCoderule.set(IS_FILL_WITH_ZERO, isFillWithZero);
        updateCoderule.set(IS_AUTO_INCR_LENGTH, isAutoIncrLength);
        // 流水号使用非中断模式，编辑后保存生成编码方式更改为快速模式
        if (isnonbreak) {
            updateCoderule.set("isfast", Boolean.TRUE);
        }
        // These two flags are always stored as true on update, whatever they were before.
        updateCoderule.set("isserialnumber", true);
        updateCoderule.set("islog", dynamicObject.getBoolean("islog"));
        updateCoderule.set("isapporg", true);
        updateCoderule.set("isappcondition", dynamicObject.getBoolean("isappcondition"));
        updateCoderule.set("ischeckcode", dynamicObject.getBoolean("ischeckcode"));

        //状态框转枚举变量
        convertAppModeValue(dataModel, updateCoderule);

        // 如果是快速模式，规则名称需要去掉快速编码规则标记
        boolean isfast = dynamicObject.getBoolean("isfast");
        // The fast flag is read from the cached object, not from the record being saved. When it
        // is set, the tag text and then any literal "[]" are stripped from the name, so for
        // example "Rule[]" is saved as "Rule".
        if (isfast) {
            Object name = dataModel.getValue("name");
            String nameStr = name.toString();
            if (nameStr.contains(CodeRuleFastUtil.getTagName())) {
                nameStr = nameStr.replaceAll(CodeRuleFastUtil.getTagName(), "");
            }
            if (nameStr.contains("[]")) {
                nameStr = nameStr.replaceAll("\\[]", "");
            }
            updateCoderule.set("name", nameStr);
        }

        // Header first, then all stored segments for this id are deleted and the model's rows are
        // written again, so the stored segments match the form exactly.
        SaveServiceHelper.save(updateCoderule.getDataEntityType(), new DynamicObject[]{updateCoderule});
        // 删除编码分段信息
        deleteEntryById(id);
        // 编码分段数据
        pageDataEntryPlugin.saveCodeRuleEntry(updateCoderule);

        formPlugin.getView().showSuccessNotification(
                ResManager.loadKDString("保存成功。", "PageDataPlugin_24", BOS_CODERULE),
                Integer.valueOf(1000));
        // 记录操作日志
        AppLogUtil.insertAppLog(formPlugin.getView(), dynamicObject, id, CommonUtil.getDynamicObjProperties(updateCoderule, "name").toString(),
                new MultiLangEnumBridge("编辑规则", "PageDataPlugin_26", BOS_CODERULE), "", true);
    }

    /**
     * 通过编码规则表id删除编码分段表data
     */
    private void deleteEntryById(String coderuleId) {
        // Runs in its own new transaction, independent of any surrounding one. Any exception marks
        // that transaction for rollback and is swallowed, so the caller continues and re-inserts
        // the segments regardless.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                String sql = "delete from t_cr_coderuleentry where fid = ?";
                DB.execute(DBRoute.basedata, sql, new Object[]{coderuleId});
            } catch (Exception e) {
                handle.markRollback();
            }
        }
    }

    /**
     * 禁用
     */
    public Map<Boolean, String> disable(String id) {
        // The map holds exactly one entry, keyed by the success flag, with the user message as its
        // value.
        Map<Boolean, String> tipMap = new HashMap<Boolean, String>(16);
        DynamicObject rule = getRule(id);
        Boolean isSuccess = Boolean.FALSE;
        String disableMsg = ResManager.loadKDString("数据已为禁用状态。", "CodeRuleTreeListPlugin_22", BOS_CODERULE);
        String opDescStatus = ResManager.loadKDString("数据已禁用，不能禁用", "CodeRuleTreeListPlugin_23", BOS_CODERULE);
        // A rule that is already disabled is left unchanged, but the attempt is still logged with
        // the "already disabled" description. A missing rule gets only the not-found message and
        // no log.
        if (rule != null) {
            if (rule.getBoolean(ENABLE)) {
                rule.set(ENABLE, "0");
                SaveServiceHelper.save(new DynamicObject[]{rule});
                this.dataModel.setValue(ENABLE, "0");
                this.dataModel.setDataChanged(false);

                isSuccess = Boolean.TRUE;
                disableMsg = ResManager.loadKDString("禁用成功。", "CodeRuleTreeListPlugin_20", BOS_CODERULE);
                opDescStatus = ResManager.loadKDString("禁用成功", "CodeRuleTreeListPlugin_21", BOS_CODERULE);
            }
            AppLogUtil.insertAppLog(formPlugin.getView(), rule, id, CommonUtil.getDynamicObjProperties(rule, "name").toString(),
                    new MultiLangEnumBridge("禁用规则", "CodeRuleTreeListPlugin_24", BOS_CODERULE), opDescStatus);
        } else {
            // 表单打开期间，该条数据已被删除
            disableMsg = ResManager.loadKDString("您要读取的编码规则数据在系统中不存在，可能已经被删除。", "PageDataPlugin_3", BOS_CODERULE);
        }
        tipMap.put(isSuccess, disableMsg);
        return tipMap;
    }

    private DynamicObject getRule(String id) {
        String selectFields = "id,enable,bizobjectid,name";
        // The "in" filter is given a single id, so at most the one rule is loaded, with only the
        // fields the enable and disable paths read.
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", id)};
        return BusinessDataServiceHelper.loadSingleFromCache("bos_coderule", selectFields, filters);
    }

    /**
     * 启用
     */
    public Map<Boolean, String> enable(String id) {
        Map<Boolean, String> tipMap = new HashMap<Boolean, String>(16);
        DynamicObject rule = getRule(id);
        Boolean isSuccess = Boolean.FALSE;
        String enableMsg = ResManager.loadKDString("数据已为可用状态。", "CodeRuleTreeListPlugin_37", BOS_CODERULE);
        String opDescStatus = ResManager.loadKDString("数据未禁用，不能启用", "CodeRuleTreeListPlugin_16", BOS_CODERULE);
        if (rule == null) {
            enableMsg = ResManager.loadKDString("您要读取的编码规则数据在系统中不存在，可能已经被删除。", "PageDataPlugin_3", BOS_CODERULE);
            tipMap.put(isSuccess, enableMsg);
            return tipMap;
        }
        // Unsaved changes block enabling, because the stored record, not the form, is what gets
        // enabled; save() clears this flag after writing.
        if (this.dataModel.getDataChanged()) {
            enableMsg = ResManager.loadKDString("当前有更改内容未保存，请保存后再启用。", "PageDataPlugin_14", BOS_CODERULE);
            tipMap.put(isSuccess, enableMsg);
            return tipMap;
        }

        // The rule's business object is used to check that enabling would not create a duplicate
        // rule; a conflict message becomes both the user message and the log description.
        DynamicObject bizobject = rule.getDynamicObject(BIZOBJECTID);
        String bizObjectId = bizobject.getString("id");
        String msg = CodeRuleUtils.isDuplicateCodeRule(bizObjectId, id, null, null);
        if (StringUtils.isNotBlank(msg)) {
            enableMsg = msg;
            opDescStatus = msg;
        } else {
            // Only a disabled rule is switched. An already-enabled rule returns false with the
            // "already available" message, and the attempt is still logged below.
            if (!rule.getBoolean(ENABLE)) {
                rule.set(ENABLE, "1");
                SaveServiceHelper.save(new DynamicObject[]{rule});
                this.dataModel.setValue(ENABLE, "1");
                this.dataModel.setDataChanged(false);
                isSuccess = Boolean.TRUE;
                enableMsg = ResManager.loadKDString("启用成功。", "CodeRuleTreeListPlugin_17", BOS_CODERULE);
                opDescStatus = ResManager.loadKDString("启用成功", "CodeRuleTreeListPlugin_18", BOS_CODERULE);
            }
        }
        AppLogUtil.insertAppLog(formPlugin.getView(), rule, id, CommonUtil.getDynamicObjProperties(rule, "name").toString(),
                new MultiLangEnumBridge("启用规则", "CodeRuleTreeListPlugin_15", BOS_CODERULE), opDescStatus);
        tipMap.put(isSuccess, enableMsg);
        return tipMap;
    }
}
