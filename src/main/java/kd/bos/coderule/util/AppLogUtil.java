/*
 * Builds OpLogAppInfo records and writes them through LogServiceHelper. Each record is filled by
 * build from the current RequestContext (user, org, client, IP) and the current time, and its
 * description goes through ruleDesc when it concerns a rule. The rule variants log under
 * bos_coderule and the data variants under the bill's entity name. buildAppLog with a view returns
 * the record unwritten, so callers can gather records for batchInsertAppLog. The
 * noDisplayEmptySortItem methods build value texts prefixed by the sort item when it holds a
 * value.
 */
package kd.bos.coderule.util;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * Writes the module's operation logs. Logs of the admin forms belong to bos_coderule and name
 * the rule ("编码规则ID:..."), so the rule list finds them; logs of the number service belong
 * to the bill's entity.
 */
public class AppLogUtil {

    /**
     * Resource project of the localized texts; the bizObj id bos_coderule used below is a
     * different string.
     */
    private static final String BOS_CODERULE = "bos-coderule";

    public static void insertAppLog(IFormView view, DynamicObject data, String codeRuleId, String codeRuleName,
            MultiLangEnumBridge opName, String opDesc) {
        // No success or failure suffix is added in this variant.
        LogServiceHelper.addLog(build("bos_coderule", opName, ruleDesc(codeRuleId, codeRuleName, opDesc)));
    }

    public static void insertAppLog(IFormView view, DynamicObject data, String codeRuleId, String codeRuleName,
            MultiLangEnumBridge opName, String opDesc, boolean isSuccess) {
        LogServiceHelper.addLog(buildAppLog(view, data, codeRuleId, codeRuleName, opName, opDesc, isSuccess));
    }

    public static void insertAppLog(DynamicObject data, String codeRuleId, String codeRuleName,
            MultiLangEnumBridge opName, String opDesc) {
        insertAppLog(data, opName, ruleDesc(codeRuleId, codeRuleName, opDesc));
    }

    public static void insertAppLog(DynamicObject data, MultiLangEnumBridge opName, String opDesc) {
        LogServiceHelper.addLog(build(data.getDataEntityType().getName(), opName, opDesc));
    }

    public static OpLogAppInfo buildAppLog(IFormView view, DynamicObject data, String codeRuleId,
            String codeRuleName, MultiLangEnumBridge opName, String opDesc, boolean isSuccess) {
        // The result is appended after a full-width comma, so with default texts the description
        // reads "编码规则ID:1，编码规则名称:R，保存，成功".
        String result = isSuccess ? ResManager.loadKDString("成功", "AppLogUtil_1", BOS_CODERULE, new Object[0])
                : ResManager.loadKDString("失败", "AppLogUtil_2", BOS_CODERULE, new Object[0]);
        return build("bos_coderule", opName, ruleDesc(codeRuleId, codeRuleName, opDesc) + "，" + result);
    }

    /**
     * Builds the log of an entity's operation and writes it.
     */
    public static void buildAppLog(String entityName, String opName, String opDesc) {
        // The plain opName becomes the default text of a bridge under resource key AppLogUtil_3.
        LogServiceHelper.addLog(build(entityName, new MultiLangEnumBridge(opName, "AppLogUtil_3", BOS_CODERULE), opDesc));
    }

    public static void batchInsertAppLog(List<AppLogInfo> appLogInfos) {
        LogServiceHelper.addBatchLog(appLogInfos);
    }

    public static String noDisplayEmptySortItem(String sortItem, String value) {
        // With default texts, sort item "A_split_B" and value "001" give "依据:A,B，值:001", while a
        // sort item of only separators gives "值:001".
        return withSortItem(sortItem,
                String.format(ResManager.loadKDString("值:%s", "AppLogUtil_4", BOS_CODERULE, new Object[0]), value));
    }

    public static String noDisplayEmptySortItem(String sortItem, String oldValue, String newValue) {
        return withSortItem(sortItem, String.format(ResManager.loadKDString("原值:%1$s，新值:%2$s", "AppLogUtil_5",
                BOS_CODERULE, new Object[0]), oldValue, newValue));
    }

    /**
     * Puts "依据:sort item" before the text unless the sort item holds no value.
     */
    private static String withSortItem(String sortItem, String text) {
        // convertSortItem returns "" for null or blank items and never null, so isEmpty is enough
        // here.
        String display = CommonUtil.convertSortItem(sortItem);
        if (display.isEmpty()) {
            return text;
        }
        return String.format(ResManager.loadKDString("依据:%s，", "AppLogUtil_6", BOS_CODERULE, new Object[0]), display)
                + text;
    }

    private static String ruleDesc(String codeRuleId, String codeRuleName, String opDesc) {
        return String.format(ResManager.loadKDString("编码规则ID:%1$s，编码规则名称:%2$s，%3$s", "AppLogUtil_0",
                BOS_CODERULE, new Object[0]), codeRuleId, codeRuleName, opDesc);
    }

    private static OpLogAppInfo build(String bizObj, MultiLangEnumBridge opName, String opDesc) {
        RequestContext context = RequestContext.get();
        OpLogAppInfo logInfo = new OpLogAppInfo();
        logInfo.setUserID(Long.valueOf(context.getUserId()));
        logInfo.setOrgID(context.getOrgId());
        logInfo.setOpTime(new Date());
        logInfo.setBizAppID("83bfebc8000037ac");
        logInfo.setBizObjID(bizObj);
        logInfo.setClientType(context.getClient());
        logInfo.setClientIP(context.getLoginIP());
        logInfo.setOpName("ruleCodeOp", opName);
        // The description is the only argument of a "%s" pattern, so its text goes into the log as
        // given.
        logInfo.setOpDesc(new MultiLangEnumBridge("%s", "AppLogUtil_7", BOS_CODERULE), new String[] {opDesc});
        return logInfo;
    }
}
