/*
 * Builds reduced copies of bills for code rule work. getSimpleDynamicObject gathers the top-level
 * fields a rule reads and copies only those values into a new object of the same entity type. It
 * uses getNumField to include the number field.
 */
package kd.bos.coderule.opplugin.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ConditionEntryInfo;
import kd.bos.coderule.util.CodeRuleInfoUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;

/**
 * 编码规则用到的数据包工具
 */
public class DynamicObjUtil {

    /**
     * 编码字段：单据取单据编号字段，基础资料取 number
     */
    public static String getNumField(MainEntityType entityType) {
        if (entityType instanceof BillEntityType) {
            // Returns the bill's configured bill number field name, which need not be "billno".
            return ((BillEntityType) entityType).getBillNo();
        }
        return "number";
    }

    /**
     * 精简数据包：只带编码规则用到的字段（分段属性、条件属性、过滤条件字段）、主业务组织和编码字段
     */
    public static DynamicObject getSimpleDynamicObject(CodeRuleInfo codeRuleInfo, DynamicObject dataObj) {
        MainEntityType entityType = (MainEntityType) dataObj.getDataEntityType();
        Set<String> fields = new HashSet<>();
        for (CodeRuleEntryInfo entry : codeRuleInfo.getRuleEntry()) {
            if (StringUtils.isNotBlank(entry.getValueAtribute())) {
                // Only the part before the first dot is kept, so "org.number" adds "org" and the
                // whole value of org is taken.
                fields.add(entry.getValueAtribute().split("\\.")[0]);
            }
        }
        for (ConditionEntryInfo condition : codeRuleInfo.getConditionEntry()) {
            if (StringUtils.isNotBlank(condition.getProperty())) {
                fields.add(condition.getProperty().split("\\.")[0]);
            }
        }
        Set<String> filterFields = CodeRuleInfoUtil.getFilterConditionFields(codeRuleInfo);
        if (filterFields != null) {
            fields.addAll(filterFields);
        }
        // May be null or blank for an entity without a main organization; the check below skips
        // such names.
        fields.add(entityType.getMainOrg());
        fields.add(getNumField(entityType));

        DynamicObject simpleObj = new DynamicObject(entityType);
        for (String field : fields) {
            // Names that are blank or are not properties of the entity are dropped, so a rule
            // field the entity lacks causes no error.
            if (StringUtils.isNotBlank(field) && entityType.getProperty(field) != null) {
                simpleObj.set(field, dataObj.get(field));
            }
        }
        return simpleObj;
    }
}
