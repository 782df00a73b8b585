/*
 * Converts stored code-rule data objects into API objects and creates new max-serial records.
 * buildCodeRuleMaxSerial builds a bos_coderule_maxserial object stamped with the current time and
 * the current request's user id, so it needs an active request context. buildCodeRuleInfo copies
 * the rule's header fields, then walks the org, condition and rule entry collections in that
 * order, adding one API entry per usable row. Rows whose referenced org, property or property
 * value is null are logged and skipped, so the rest of the rule is still converted. Both methods
 * are static and share only the logger.
 */
package kd.bos.coderule.util;

import java.util.Date;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ConditionEntryInfo;
import kd.bos.coderule.api.OrgEntryInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CodeRuleInfoBuilder {

    private static final Log logger = LogFactory.getLog(CodeRuleInfoBuilder.class);

    /**
     * 构造bos_coderule_maxserial 这张表
     */
    public static DynamicObject buildCodeRuleMaxSerial(String ruleId, String sortItem, int maxserial) {
        // The object is built from cached metadata and is not saved here, so the caller must
        // persist it.
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bos_coderule_maxserial");
        DynamicObject dynaObj = new DynamicObject(dt);
        dynaObj.set("codeRuleID", ruleId);
        // The sequence segment entry id is set to an empty string rather than linked to a segment
        // entry.
        dynaObj.set("seqsegmententryid", "");
        dynaObj.set("sortitemvalue", sortItem);
        dynaObj.set("maxserial", maxserial);
        // The initial serial is always 0, whatever maxserial the caller passes; for example,
        // maxserial 5 still gives initserial 0.
        dynaObj.set("initserial", 0);
        dynaObj.set("createdate", new Date());
        // If RequestContext.get() returns null, this call throws a NullPointerException before the
        // object is returned.
        dynaObj.set("creater", RequestContext.get().getUserId());
        return dynaObj;
    }

    /**
     * Builds the result in a fixed order: header fields, then org entries, then condition entries,
     * then rule segments.
     */
    public static CodeRuleInfo buildCodeRuleInfo(DynamicObject codeRule) {
        CodeRuleInfo codeRuleInfo = new CodeRuleInfo();

        codeRuleInfo.setId(codeRule.getString("id"));
        codeRuleInfo.setName(codeRule.getString("name"));
        codeRuleInfo.setSplitSign(codeRule.getString("splitsign"));
        String appMode = codeRule.getString("appmode");
        codeRuleInfo.setAppMode(appMode);
        codeRuleInfo.setIsAddView(codeRule.getBoolean("isaddview"));
        codeRuleInfo.setMatchCodeRule(codeRule.getBoolean("ismatchcoderule"));
        codeRuleInfo.setCheckNumber(codeRule.getBoolean("ischecknumber"));
        codeRuleInfo.setIsModifiable(codeRule.getBoolean("ismodifiable"));
        codeRuleInfo.setIsNonBreak(codeRule.getBoolean("isnonbreak"));
        codeRuleInfo.setFillWithZero(codeRule.getBoolean("isfillwithzero"));
        codeRuleInfo.setAutoIncrLength(codeRule.getBoolean("isautoincrlength"));
        // These two settings are read as strings, unlike the boolean flags around them, and are
        // passed through unchanged.
        codeRuleInfo.setUseInterruption(codeRule.getString("useinterruption"));
        codeRuleInfo.setUpdateMaxNumber(codeRule.getString("updatemaxnumber"));
        codeRuleInfo.setFast(codeRule.getBoolean("isfast"));
        codeRuleInfo.setUpdateRecover(codeRule.getBoolean("isupdaterecover"));
        DynamicObjectCollection orgentry = codeRule.getDynamicObjectCollection("orgentry");
        // A null or empty collection adds no org entries.
        if (orgentry != null && orgentry.size() > 0) {
            for (DynamicObject orgEntry : orgentry) {
                DynamicObject orgDynamicObject = orgEntry.getDynamicObject("orgid");
                // 如果关联的组织已被删除, 记录日志并跳过
                if (orgDynamicObject == null) {
                    // The id is copied first, so this message can name the rule that still
                    // references a deleted org.
                    logger.error("引用的受控组织被删除, 编码规则ID:" + codeRuleInfo.getId());
                    continue;
                }
                OrgEntryInfo orgEntryInfo = new OrgEntryInfo();
                // The cast requires the org's primary key to be a Long; any other key type throws
                // a ClassCastException.
                orgEntryInfo.setOrgId((Long) orgDynamicObject.getPkValue());
                orgEntryInfo.setIsIncludeSubOrg(orgEntry.getBoolean("isincludesuborg"));
                codeRuleInfo.getOrgEntry().add(orgEntryInfo);
            }
        }
        codeRuleInfo.setEnableCondition(codeRule.getString("filtercondition"));
        DynamicObjectCollection conditionentry = codeRule.getDynamicObjectCollection("conditionentry");
        if (conditionentry != null && conditionentry.size() > 0) {
            for (DynamicObject conditionEntry : conditionentry) {
                ConditionEntryInfo conditionEntryInfo = new ConditionEntryInfo();
                DynamicObject property = conditionEntry.getDynamicObject("property");
                // 如果关联的属性被删除, 记录日志并跳过
                if (property == null) {
                    logger.error("引用的适用属性被删除, 编码规则ID:" + codeRuleInfo.getId());
                    continue;
                }
                conditionEntryInfo.setProperty(property.getString("number"));
                DynamicObject propertyvalue = conditionEntry.getDynamicObject("propertyvalue");
                // 如果关联的属性值被删除, 记录日志并跳过
                if (propertyvalue == null) {
                    logger.error("引用的适用属性被删除, 编码规则ID:" + codeRuleInfo.getId());
                    // A row with a property but no property value is dropped entirely, so a
                    // half-filled condition is never added.
                    continue;
                }
                conditionEntryInfo.setPropertyValue(propertyvalue.getString("value"));
                codeRuleInfo.getConditionEntry().add(conditionEntryInfo);
            }
        }
        DynamicObjectCollection ruleentry = codeRule.getDynamicObjectCollection("ruleentry");
        if (ruleentry != null && ruleentry.size() > 0) {
            for (DynamicObject ruleEntry : ruleentry) {
                CodeRuleEntryInfo codeRuleEntryInfo = new CodeRuleEntryInfo();
                // Segments are added in collection order; seq is copied as is, and the list is not
                // sorted here.
                codeRuleEntryInfo.setSeq(ruleEntry.getInt("seq"));
                codeRuleEntryInfo.setAttributeType(ruleEntry.getString("attributeType"));
                codeRuleEntryInfo.setValueAtribute(ruleEntry.getString("valueAtribute"));
                codeRuleEntryInfo.setAttUsingMode(ruleEntry.getString("attusingmode"));
                codeRuleEntryInfo.setLength(ruleEntry.getInt("length"));
                codeRuleEntryInfo.setCutstyle(ruleEntry.getBoolean("cutstyle"));
                codeRuleEntryInfo.setFormat(ruleEntry.getString("format"));
                codeRuleEntryInfo.setAddchar(ruleEntry.getString("addchar"));
                codeRuleEntryInfo.setAddstyle(ruleEntry.getBoolean("addstyle"));
                codeRuleEntryInfo.setInitial(ruleEntry.getLong("initial"));
                codeRuleEntryInfo.setStep(ruleEntry.getLong("step"));
                codeRuleEntryInfo.setIsSortItem(ruleEntry.getBoolean("isSortItem"));
                codeRuleEntryInfo.setIsSplitSign(ruleEntry.getBoolean("issplitsign"));
                codeRuleEntryInfo.setVisable(ruleEntry.getBoolean("isvisable"));
                // A null or whitespace-only separator is stored as an empty string; for example, "
                // " becomes "".
                if (StringUtils.isBlank(ruleEntry.getString("splitsignentry"))) {
                    codeRuleEntryInfo.setSplitSign("");
                } else {
                    codeRuleEntryInfo.setSplitSign(ruleEntry.getString("splitsignentry"));
                }
                codeRuleInfo.getRuleEntry().add(codeRuleEntryInfo);
            }
        }
        return codeRuleInfo;
    }
}
