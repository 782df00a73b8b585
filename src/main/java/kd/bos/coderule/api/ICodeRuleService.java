/*
 * Declares the operations of the code rule service: finding the rule that applies to a business
 * object, bill and org, getting or reading numbers, checking numbers and sort items, and reading,
 * consuming or recycling break numbers. Most operations come in two forms, one taking an entity
 * id, bill and org so the rule is chosen inside the service, the other taking a CodeRuleInfo
 * chosen beforehand. Page-level methods carry blank number fields from a page into operation
 * options.
 */
package kd.bos.coderule.api;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * The code rule (bill number) service.
 */
public interface ICodeRuleService {

    CodeRuleInfo getCodeRuleByEntityID(String entityId);

    CodeRuleInfo getCodeRuleByEntityID(String entityId, DynamicObject dataInfo, String orgID);

    String getNumber(String entityId, DynamicObject dataInfo, String orgId);

    String readNumber(String entityId, DynamicObject dataInfo, String orgId);

    String getNumber(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo);

    String readNumber(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo);

    /**
     * The flag unites the getNumber and readNumber forms of a chosen rule in one call.
     */
    String getNumber(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo, boolean isReadNumber);

    CodeRuleInfo getUsableCodeRuleId(List<CodeRuleInfo> codeRuleList, String entityId, Long orgID,
            DynamicObject dataInfo);

    boolean autoRecycleNumber(String ruleID);

    boolean isExist(String entityId, DynamicObject dataInfo, String orgID);

    boolean isAddView(String entityId, DynamicObject dataInfo, String orgID);

    boolean isModifiable(String entityId, DynamicObject dataInfo, String orgID);

    boolean isUseIntermitNumber(String entityId, DynamicObject dataInfo, String orgID);

    CodeRuleInfo getCodeRule(String entityId, DynamicObject dataInfo, String orgID);

    List<CodeRuleInfo> getAllCodeRuleByEntity(String entityID);

    String getSortItem(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo);

    /**
     * Deprecated; the overload that takes a list of app ids covers several apps in one call.
     */
    @Deprecated
    List<CodeRuleInfo> getAllCodeRuleByAppId(String appID);

    List<CodeRuleInfo> getAllCodeRuleByAppId(List<String> appIds);

    boolean checkNumber(String entityID, DynamicObject dataInfo, Long orgID, String number);

    boolean checkNumber(DynamicObject dataInfo, String number, CodeRuleInfo codeRuleInfo);

    List<Integer> readIntermitNumber(CodeRuleInfo coderule, String sortItemValue, int intermitNum);

    List<Integer> consumeIntermitNumber(CodeRuleInfo coderule, String sortItemValue, int intermitNum);

    boolean[] recycleNumber(CodeRuleInfo coderule, String sortItemValue, int[] intermits);

    boolean updateNumber(CodeRuleInfo coderule, String sortItemValue, int maxserial);

    void cacheBlankNumberFields(String pageId, DynamicObject dataInfo);

    void convertFieldToOperateOption(String pageId, OperateOption operateOption);
}
