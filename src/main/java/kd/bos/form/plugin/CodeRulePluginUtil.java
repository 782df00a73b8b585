/*
 * Finds the code rule that applies to a bill by passing the bill's entity name and its main
 * organization id to the code rule service.
 */
package kd.bos.form.plugin;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.coderule.util.CodeRuleSerialNumUtil;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 编码规则插件工具
 */
public class CodeRulePluginUtil {

    /**
     * 单据适用的编码规则（按实体、主业务组织及条件），规则校验的异常直接抛给调用方
     */
    public static CodeRuleInfo getCodeRuleInfoByDynamicObj(DynamicObject dataObj) {
        String entityId = dataObj.getDataEntityType().getName();
        return new CodeRuleServiceImp().getCodeRule(entityId, dataObj, CodeRuleSerialNumUtil.getMainOrgId(dataObj));
    }
}
