/*
 * Picks the code rule that applies to a piece of business data for a given organization. It tries
 * three tiers in order: rules bound to the organization itself, then rules bound to a superior
 * organization whose entry includes sub-organizations, then rules with no organization entries.
 * Within each tier, a rule with an enabling filter or condition entries is returned as soon as the
 * data matches it. A rule without conditions is only remembered and returned if no conditional
 * rule matches. Enabling filters are checked by expanding each filter field's dotted path into
 * every value found on the data and running the filter expression through the formula engine once
 * per value combination. Superior-organization lookups are cached either in a set that lasts one
 * call or in superiorOrgMap, which lives as long as the instance.
 */
package kd.bos.coderule.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ConditionEntryInfo;
import kd.bos.coderule.api.OrgEntryInfo;
import kd.bos.coderule.constant.CodeRuleConstant;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class CodeRuleInfoUtil implements CodeRuleConstant {
  
  
  private static final Log logger = LogFactory.getLog(CodeRuleInfoUtil.class);

  private static final String BOS_CODERULE = "bos-coderule";
  
  /**
   * Maps a current organization id to the ids of all its superior organizations. The instance
   * isSubOrgFromCache fills it lazily and keeps it for the life of this object, so repeated
   * getUsableCodeRuleIdCache calls reuse the lookups; a set holding only -1 marks an organization
   * with no superiors.
   */
  private Map<Long,Set<Long>> superiorOrgMap = new HashMap();


/*
 * 1、判断该组织是否有配置好的编码规则,如果没有
 * 2、判断该组织的上级组织是否有配置好的编码规则(应用范围包含下级组织),如果没有
 * 3、使用默认编码规则
 * */
public static CodeRuleInfo getUsableCodeRuleId(List<CodeRuleInfo> codeRuleList,String entityId,Long orgID,DynamicObject dataInfo) {

    // The tier order decides precedence: an organization's own rule beats an inherited one, which
    // beats a default. codeRuleList must not be null, because getCodeRuleByOrg iterates it without
    // a check; the result is null only when no tier yields a rule.
    CodeRuleInfo codeRuleInfo = getCodeRuleByOrg(codeRuleList,orgID,dataInfo);
    if(codeRuleInfo!=null)
        return codeRuleInfo;

    // getCodeRuleBySuperiorOrg builds a fresh superior-organization set on every call, so
    // superiors are fetched again on each invocation of this static method.
    codeRuleInfo = getCodeRuleBySuperiorOrg(codeRuleList,orgID,dataInfo);
    if(codeRuleInfo!=null)
        return codeRuleInfo;

    codeRuleInfo = getDefaultCodeRule(codeRuleList,dataInfo);
    return codeRuleInfo;
  }
  /**
   * Same three tiers as getUsableCodeRuleId, but superior lookups go through superiorOrgMap, so
   * they persist across calls on the same instance.
   */
  public CodeRuleInfo getUsableCodeRuleIdCache(List<CodeRuleInfo> codeRuleList,Long orgID,DynamicObject dataInfo) {

    CodeRuleInfo codeRuleInfo = getCodeRuleByOrg(codeRuleList,orgID,dataInfo);
    if(codeRuleInfo!=null)
      return codeRuleInfo;

    codeRuleInfo = getCodeRuleBySuperiorOrgCache(codeRuleList,orgID,dataInfo);
    if(codeRuleInfo!=null)
      return codeRuleInfo;

    codeRuleInfo = getDefaultCodeRule(codeRuleList,dataInfo);
    return codeRuleInfo;
  }

  /**
   * 获取界面提供的内置组织ID
   * 组织为空则获取单据主组织,仍为空则获取当前用户所在的组织
   * @param orgID 组织ID
   * @return 组织Id
   */
  public static Long getUserOrgId(DynamicObject dataInfo, String orgID) {
    // 0 serves as the "not found yet" marker; a main-organization value that is neither a
    // DynamicObject nor a Long leaves it at 0 and falls through to the request context
    // organization.
    Long userOrgId = 0L;
    if (StringUtils.isBlank(orgID)) {
      // Without a bill, or for data that is not a bill, the request context organization is used.
      BillEntityType dt = dataInfo != null && dataInfo.getDataEntityType() instanceof BillEntityType
          ? (BillEntityType)dataInfo.getDataEntityType() : null;
      if (dt != null && dt.getMainOrgProperty() != null) {
        Object obj = dataInfo.get(dt.getMainOrgProperty());
        if (obj instanceof DynamicObject) {
          DynamicObject dynamicObject = (DynamicObject)obj;
          // The primary key is cast straight to Long, so the main-organization entity must use
          // Long keys.
          userOrgId = (Long)dynamicObject.getPkValue();
        } else if (obj instanceof Long) {
          userOrgId = (Long)obj;
        } 
      } 
      if (userOrgId == 0L)
        userOrgId = RequestContext.get().getOrgId(); 
    }else{
      // An explicit orgID wins over the bill and context, e.g. "100" gives 100; non-numeric text
      // makes Long.valueOf throw NumberFormatException.
      userOrgId = Long.valueOf(orgID);
    } 
    return userOrgId;
  }
  /*
  *
  * 获取默认的编码规则
  * */
  public static CodeRuleInfo getDefaultCodeRule(List<CodeRuleInfo> codeRuleList,DynamicObject dataInfo){
        // A null or empty list gives null, so the caller receives no rule at all.
        if(CollectionUtils.isEmpty(codeRuleList))
          return null;
        CodeRuleInfo codeRuleInfo = null;
        List<OrgEntryInfo> orgEntry = null;
        List<ConditionEntryInfo> conditionEntry = null;
        for (CodeRuleInfo codeRule:codeRuleList) {
            orgEntry = codeRule.getOrgEntry();
            conditionEntry = codeRule.getConditionEntry();
            // Only rules without organization entries count as defaults.
            if(orgEntry==null || orgEntry.isEmpty()) {
              // A conditional default is returned on its first match, while an unconditional one
              // is only kept and overwritten by later ones: for [A unconditional, B conditional
              // not matching, C unconditional] the result is C, and if B matches it is B.
              if(!CollectionUtils.isEmpty(conditionEntry) || isEnableCondition(codeRule.getEnableCondition())) {
                if(isMatchConditions(codeRule, dataInfo)) return codeRule;
              } else {
                codeRuleInfo = codeRule;
              }
            }
        }
        return codeRuleInfo;
    }
  /**
   * True only when the JSON deserializes to a filter with at least one row; a blank string or a
   * filter with no rows means the rule has no enabling filter.
   */
  private static boolean isEnableCondition(String enableCondition) {
    if(StringUtils.isNotBlank(enableCondition)) {
      FilterCondition condition = SerializationUtils.fromJsonString(enableCondition,FilterCondition.class);
      if(condition != null && !condition.getFilterRow().isEmpty()) return true;
    }
    return false;
  }

  /*
  *
  *判断当前数据是否满足编码规则设置的适用条件
  */
    public static boolean isMatchConditions(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo) {
        //如果当前业务数据或编码规则为空则视为不匹配
      if(codeRuleInfo==null || dataInfo == null) return false;
      // The enabling filter takes precedence: when it has rows, its result is returned and the
      // condition entries are never consulted.
      String enableCondition = codeRuleInfo.getEnableCondition();
      if(StringUtils.isNotBlank(enableCondition)) {
        FilterCondition condition = SerializationUtils.fromJsonString(enableCondition,FilterCondition.class);
        if (condition != null && !condition.getFilterRow().isEmpty()) {
          return isMatchFilterConditions(condition,dataInfo);
        }
      }
      List<ConditionEntryInfo> conditionEntry = codeRuleInfo.getConditionEntry();
      if(conditionEntry!=null && !conditionEntry.isEmpty()) {
        return isMatchApplicationCondition(dataInfo,conditionEntry);
      }
      return false;
    }

  @SuppressWarnings("unchecked")
  private static boolean isMatchApplicationCondition(DynamicObject dataInfo, List<ConditionEntryInfo> conditionEntry) {
    // The entries are ORed: the loop returns true on the first entry that matches and false only
    // when none does.
    if(CollectionUtils.isEmpty(conditionEntry)) return true;
    for (ConditionEntryInfo conditionEntryInfo : conditionEntry) {
      if (conditionEntryInfo == null) {
        continue;
      }
      String propertyName = conditionEntryInfo.getProperty();
      // Only the first dotted segment is checked against the entity's properties; the full name is
      // still used to read the value.
      String[] propertyNames = propertyName.split("\\.");
      IDataEntityProperty dataEntityProperty = dataInfo.getDataEntityType().getProperties().get(propertyNames[0]);
      // An entry naming an unknown property is logged and skipped instead of failing the whole
      // match.
      if (dataEntityProperty == null) {
        logger.error("适用属性在实体类型中找不到,实体类型为:" + dataInfo.getDataEntityType().getName() + ",适用属性为:" + propertyNames[0]);
        continue;
      }
      // A blank expected value matches data that is null or blank, e.g. configured "" and data
      // null gives true.
      if (StringUtils.isBlank(conditionEntryInfo.getPropertyValue()) && (null == dataInfo.get(propertyName) || StringUtils.isBlank(dataInfo.get(propertyName).toString())))
        return true;

      // The comparison is on the value's toString, so a Long 5 matches the configured text "5".
      if (null != dataInfo.get(propertyName) && dataInfo.get(propertyName).toString().equals(conditionEntryInfo.getPropertyValue()))
        return true;

    }

    return false;
  }

  private static boolean isMatchFilterConditions(FilterCondition filterCondition, DynamicObject dataInfo) {
    try {
      // The data type is cast to MainEntityType; a ClassCastException or any other failure here
      // lands in the catch block and is rethrown as KDBizException.
      FilterBuilder filterBuilder = new FilterBuilder((MainEntityType)dataInfo.getDataEntityType(), filterCondition);
      filterBuilder.buildFilter();
      Map<String, FilterField> allFilterFields = filterBuilder.getFilterObject().getAllFilterFields();
      Map<String, String> allFullFieldName = getAllFullFieldNameMap(allFilterFields);
      // Only the first element of the built script is used as the formula expression.
      String[] filterScript = filterBuilder.buildFilterScript();
      String expression = filterScript[0];
      List<Map<String, Object>> variableList = getVariableList(allFullFieldName, dataInfo);
      // No usable filter fields means there are no variables to evaluate, so the data is treated
      // as not matching.
      if(CollectionUtils.isEmpty(variableList))
        return false;
      // The combinations are ORed: the data matches if the expression is true for any one
      // combination of field values.
      for (Map<String, Object> variableMap : variableList) {
        Boolean execResult = (Boolean) FormulaEngine.execExcelFormula(expression, variableMap);
        if (execResult) {
          return true;
        }
      }
    } catch (Exception e) {
      logger.error(e);
      // A missing-field error gets an English message carrying the original text, while every
      // other exception gets the localized generic message; both use the same error code.
      if(e instanceof KDBizException && ((KDBizException)e).getErrorCode()!=null &&
              StringUtils.equals(((KDBizException)e).getErrorCode().getCode(), "bos.fieldNotExist")){
        throw new KDBizException(new ErrorCode("CODERULE_VALID_CONDITION_ERROR", "An error occurred in the validation encoding rule enabling condition"+e.getMessage()));
      }
      throw new KDBizException(new ErrorCode("CODERULE_VALID_CONDITION_ERROR", ResManager.loadKDString("校验编码规则启用条件出现错误，请检查条件是否正确。", "CodeRuleInfoUtil_1", "bos-coderule", new Object[0])));
    } 
    return false;
  }

  /**
   * Maps each filter variable key to the full dotted field name it reads, e.g. a key for a field
   * on an entry row maps to a name such as entry.material.
   */
  private static Map<String, String> getAllFullFieldNameMap(Map<String, FilterField> allFilterFields) {
    if (allFilterFields == null || allFilterFields.isEmpty())
      return Collections.emptyMap(); 
    Map<String, String> allFullField = new HashMap<>(allFilterFields.size());
    for (Map.Entry<String, FilterField> fieldEntry : allFilterFields.entrySet()) {
      FilterField filterField = fieldEntry.getValue();
      allFullField.put(fieldEntry.getKey(), filterField.getFullFieldName());
    } 
    return allFullField;
  }

  /**
   * For each filter variable, collects every value reached by following its dotted path on the
   * data; variables with a blank full name are left out.
   */
  private static List<Map<String, Object>> getVariableList(Map<String, String> allFullFieldName, DynamicObject dataInfo) {
    if (allFullFieldName == null || allFullFieldName.isEmpty())
      return null; 
    Map<String, List<Object>> fieldValuesMap = new HashMap<>(allFullFieldName.size());
    for (Map.Entry<String, String> stringEntry : allFullFieldName.entrySet()) {
      String filterField = stringEntry.getKey();
      String fullField = stringEntry.getValue();
      if (StringUtils.isBlank(fullField))
        continue; 
      String[] splitField = StringUtils.split(fullField, ".");
      fieldValuesMap.put(filterField, getFieldValues(splitField, 0, dataInfo));
    } 
    return buildVariableList(fieldValuesMap);
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> buildVariableList(Map<String, List<Object>> fieldValuesMap) {
    if (fieldValuesMap == null || fieldValuesMap.isEmpty())
      return null; 
    List<Map<String, Object>> variableList = new ArrayList<>();
    Map<String, Object> variableMap = new HashMap<>(fieldValuesMap.size());
    List<Map.Entry<String, List<Object>>> fieldValuesEntry = new ArrayList<>(fieldValuesMap.entrySet());
    assembleVariableList(fieldValuesEntry, 0, variableMap, variableList);
    return variableList;
  }

  @SuppressWarnings("unchecked")
  private static void assembleVariableList(List<Map.Entry<String, List<Object>>> fieldValuesEntry, int pos, Map<String, Object> variableMap, List<Map<String, Object>> variableList) {
    if (pos < 0 || pos >= fieldValuesEntry.size()) {
      return;
    }
    Map.Entry<String, List<Object>> fieldListEntry = fieldValuesEntry.get(pos);
    List<Object> valueList = fieldListEntry.getValue();
    // A null or empty value list still contributes one null binding, so one variable without
    // values does not wipe out every combination.
    if (CollectionUtils.isEmpty(valueList)) {
      variableMap.put(fieldListEntry.getKey(), null);
      if (pos == fieldValuesEntry.size() - 1) {
        // variableMap is shared and overwritten while recursing, so each finished combination must
        // be copied before it is stored.
        variableList.add(new HashMap<>(variableMap));
      } else {
        assembleVariableList(fieldValuesEntry, pos + 1, variableMap, variableList);
      } 
      return;
    } 
    if (pos == fieldValuesEntry.size() - 1) {
      for (Object fieldValue : valueList) {
        variableMap.put(fieldListEntry.getKey(), fieldValue);
        variableList.add(new HashMap<>(variableMap));
      } 
    } else {
      for (Object fieldValue : valueList) {
        variableMap.put(fieldListEntry.getKey(), fieldValue);
        assembleVariableList(fieldValuesEntry, pos + 1, variableMap, variableList);
      } 
    } 
  }

  /**
   * Resolves one path segment per call and flattens the values. For entry.material.name with two
   * entry rows, each holding a material whose name has two languages, the result has four values.
   */
  private static List<Object> getFieldValues(String[] splitField, int pos, DynamicObject dataInfo) {
    if (splitField == null || pos < 0 || pos >= splitField.length)
      return null; 
    // Returns null when the path segment is not a property of this object; the recursive calls
    // below then add no value for it.
    IDataEntityProperty property = dataInfo.getDynamicObjectType().getProperties().get(splitField[pos]);
    if (property == null)
      return null; 
    List<Object> values = null;
    List<Object> fieldValues = new ArrayList();
    Object fieldValue = dataInfo.get(splitField[pos]);
    // At the last segment the raw value is returned, with localized strings expanded.
    if (pos == splitField.length - 1) {
      fieldValues.addAll(getLastFieldValues(fieldValue));
      return fieldValues;
    } 
    if (fieldValue instanceof DynamicObject) {
      DynamicObject object = (DynamicObject)fieldValue;
      values = getFieldValues(splitField, pos + 1, object);
      if (values != null)
        fieldValues.addAll(values);
    } else if (fieldValue instanceof ILocaleString) {
      ILocaleString localeString = (ILocaleString)fieldValue;
      fieldValues.addAll(localeString.values());
    } else if (fieldValue instanceof DynamicObjectCollection) {
      DynamicObjectCollection collection = (DynamicObjectCollection)fieldValue;
      // For a collection, the next segment is resolved on each row, not on the collection itself.
      int index = pos + 1;
      for (DynamicObject dynamicObject : collection) {
        values = getFieldValues(splitField, index, dynamicObject);
        if (values != null)
          fieldValues.addAll(values);
      } 
    } 
    return fieldValues;
  }

  /**
   * A localized string expands to all its language values; any other value, including null,
   * becomes a single element, so a null field gives [null].
   */
  private static List<Object> getLastFieldValues(Object fieldValue) {
    List<Object> values = new ArrayList<>();
    if (fieldValue instanceof ILocaleString) {
      values.addAll(((ILocaleString)fieldValue).values());
      return values;
    } 
    values.add(fieldValue);
    return values;
  }


  /**
   * Returns the top-level property names used by a rule's enabling filter, e.g. a row on
   * entry.material gives entry. It returns null when the rule, the filter text or its rows are
   * missing, and skips rows with a blank field name.
   */
  public static Set<String> getFilterConditionFields(CodeRuleInfo codeRuleInfo) {
    if (codeRuleInfo == null)
      return null; 
    String enableCondition = codeRuleInfo.getEnableCondition();
    if (StringUtils.isBlank(enableCondition))
      return null; 
    FilterCondition filterCondition = SerializationUtils.fromJsonString(enableCondition, FilterCondition.class);
    if (filterCondition == null || filterCondition.getFilterRow().isEmpty())
      return null; 
    List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
    Set<String> fields = new HashSet<>(filterRows.size());
    for (SimpleFilterRow filterRow : filterRows) {
      String rowFieldName = filterRow.getFieldName();
      if (StringUtils.isBlank(rowFieldName))
        continue; 
      String[] splitName = StringUtils.split(rowFieldName, ".");
      fields.add(splitName[0]);
    } 
    return fields;
  }

  //判断当前组织的上级组织是否有配置好的编码规则(应用范围包含下级组织)
private static CodeRuleInfo getCodeRuleBySuperiorOrg(List<CodeRuleInfo> codeRuleList,Long orgID,DynamicObject dataInfo){
        CodeRuleInfo codeRuleInfo = null;
        List<OrgEntryInfo> orgEntry = null;
        List<ConditionEntryInfo> conditionEntry = null;
        // Shared by every rule and entry in this call, so the superiors of orgID are fetched at
        // most once per call.
        Set<Long> allSuperiorOrgs = new HashSet<>();
        for (CodeRuleInfo codeRule:codeRuleList) {
            orgEntry = codeRule.getOrgEntry();
            conditionEntry = codeRule.getConditionEntry();
            if(orgEntry==null || orgEntry.isEmpty())
                continue;
            for (OrgEntryInfo orgEntryInfo:orgEntry){
                boolean issub = false;
                // Entries for the organization itself are skipped here because the first tier
                // already handled them.
                if(orgEntryInfo.getOrgId().equals(orgID))
                    continue;
                if(!orgEntryInfo.getIsIncludeSubOrg())
                    continue;
                // 获取单据主组织的职能
                String orgFunction = getOrgFuncId(dataInfo.getDataEntityType().getName());
                issub = isSubOrgFromCache(orgFunction,orgID,orgEntryInfo.getOrgId(),allSuperiorOrgs);
                // As in the other tiers, a matching conditional rule returns immediately, and an
                // unconditional one is kept and replaced by any later one.
                if(issub){
                    if(!CollectionUtils.isEmpty(conditionEntry) || isEnableCondition(codeRule.getEnableCondition())) {
                      if(isMatchConditions(codeRule, dataInfo)) return codeRule;
                    } else {
                      codeRuleInfo = codeRule;
                    }
                }
            }
        }
        return codeRuleInfo;
    }
  //判断当前组织的上级组织是否有配置好的编码规则(应用范围包含下级组织)
  private CodeRuleInfo getCodeRuleBySuperiorOrgCache(List<CodeRuleInfo> codeRuleList,Long orgID,DynamicObject dataInfo){
        boolean issub;
      CodeRuleInfo codeRuleInfo = null;
        List<OrgEntryInfo> orgEntry = null;
        List<ConditionEntryInfo> conditionEntry = null;

        for (CodeRuleInfo codeRule:codeRuleList) {
            orgEntry = codeRule.getOrgEntry();
            conditionEntry = codeRule.getConditionEntry();
            if(orgEntry==null || orgEntry.isEmpty())
                continue;
            for (OrgEntryInfo orgEntryInfo:orgEntry){
                issub = false;
                if(orgEntryInfo.getOrgId().equals(orgID))
                    continue;
                if(!orgEntryInfo.getIsIncludeSubOrg())
                    continue;
                // 获取单据主组织的职能
                String orgFunction = getOrgFuncId(dataInfo.getDataEntityType().getName());
                issub = isSubOrgFromCache(orgFunction,orgID,orgEntryInfo.getOrgId());
                if(issub){
                  if(!CollectionUtils.isEmpty(conditionEntry) || isEnableCondition(codeRule.getEnableCondition())) {
                    if(isMatchConditions(codeRule, dataInfo)) return codeRule;
                  } else {
                    codeRuleInfo = codeRule;
                  }
                }
            }
        }
        return codeRuleInfo;
    }
    /**
     * 获取单据主组织的职能，取不到时默认为15
     */
    
    private static  String getOrgFuncId(Object bizObject) {
    	// Every missing link in the chain, from a blank name through an unknown type, no main
    	// organization, no property to a blank function, falls back to this default.
    	String DEFAULT_ORGFUNCID="15";
        if (StringUtils.isBlank(bizObject))
            return DEFAULT_ORGFUNCID;

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizObject.toString());
        if (dataEntityType == null)
            return DEFAULT_ORGFUNCID;

        String mainOrg = dataEntityType.getMainOrg();
        if (StringUtils.isBlank(mainOrg))
            return DEFAULT_ORGFUNCID;

        // The main-organization property is cast to MainOrgProp, so the entity's main organization
        // field must be of that kind.
        MainOrgProp org = (MainOrgProp) dataEntityType.getProperty(mainOrg);
        if (org == null)
            return DEFAULT_ORGFUNCID;

        String orgfuncid = org.getOrgFunc();
        if (StringUtils.isBlank(orgfuncid))
            return DEFAULT_ORGFUNCID;

        return orgfuncid;
    }
  //判断当前组织是否有配置好的编码规则
  private static CodeRuleInfo getCodeRuleByOrg(List<CodeRuleInfo> codeRuleList,Long orgID,DynamicObject dataInfo){
        CodeRuleInfo codeRuleInfo = null;
        List<OrgEntryInfo> orgEntry = null;
        List<ConditionEntryInfo> conditionEntry = null;
        for (CodeRuleInfo codeRule:codeRuleList) {
            orgEntry = codeRule.getOrgEntry();
            conditionEntry = codeRule.getConditionEntry();
            if(orgEntry==null || orgEntry.isEmpty())
                continue;
            for (OrgEntryInfo orgEntryInfo:orgEntry){
                if(orgEntryInfo.getOrgId().equals(orgID)) {
                  if(!CollectionUtils.isEmpty(conditionEntry) || isEnableCondition(codeRule.getEnableCondition())) {
                    if(isMatchConditions(codeRule, dataInfo)) return codeRule;
                  } else {
                    codeRuleInfo = codeRule;
                  }
                }
            }
        }
        return codeRuleInfo;
    }
    /**
     * 判断组织是否为指定上级组织的下级组织
     */
    public static boolean isSubOrg (String orgFunction, Long subOrgID, Long superiorOrgId) {
      return OrgViewServiceHelper.isSubOrg(orgFunction, subOrgID, superiorOrgId);
    }
  /**
   * 缓存获取组织上级信息，提升性能
   */
  public static boolean isSubOrgFromCache (String orgFunction, Long currentOrgId, Long superiorOrgId,Set<Long> allSuperiorOrgs) {
    // An empty set means nothing has been loaded yet. When there are no superiors, -1 is stored so
    // the set is no longer empty and the lookup is not repeated. The set must belong to a single
    // currentOrgId, because a reused set keeps answering for the first organization.
    if(allSuperiorOrgs.size() == 0){
      List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunction, currentOrgId);
      if (CollectionUtils.isNotEmpty(superiorOrgs)) {
        allSuperiorOrgs.addAll(superiorOrgs);
      } else {
        allSuperiorOrgs.add(-1L);
      }
    }
    // Membership in the superior set of the current organization is what makes it a
    // sub-organization of superiorOrgId.
    return allSuperiorOrgs.contains(superiorOrgId);
  }

  /**
   * 缓存获取组织上级信息，提升性能
   */
  private boolean isSubOrgFromCache(String orgFunction, Long currentOrgId, Long superiorOrgId) {
    if(superiorOrgMap == null){
      superiorOrgMap = new HashMap<>();
    }
    // The cache key is only the current organization id, so the organization function used on the
    // first lookup for an organization decides its cached superiors.
    Set<Long> superiorOrgIds = superiorOrgMap.get(currentOrgId);
    if (superiorOrgIds == null) {
      superiorOrgIds = new HashSet<>();
      List<Long> allSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunction, currentOrgId);
      if (CollectionUtils.isNotEmpty(allSuperiorOrgs)) {
        superiorOrgIds.addAll(allSuperiorOrgs);
      } else {
        // -1 marks an organization with no superiors, so later calls hit the cache instead of
        // querying again.
        superiorOrgIds.add(-1L);
      }
      superiorOrgMap.put(currentOrgId, superiorOrgIds);
    }
    return superiorOrgIds.contains(superiorOrgId);
  }

  
  /**
   * 判断编码规则是否包含流水号
   * @param codeRuleInfo 编码规则
   * @return true 包含 false不包含
   */
  public static boolean validateCodeRuleContainSerialNum(CodeRuleInfo codeRuleInfo) {
    // A null rule yields false; the rule entries are iterated without a null check, so
    // getRuleEntry must return a list.
    if(codeRuleInfo != null) {
      for (CodeRuleEntryInfo codeRuleEntryInfo : codeRuleInfo.getRuleEntry()) {
        // One entry of the sequence type is enough to report that the rule contains a serial
        // number.
        if(CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr().equals(codeRuleEntryInfo.getAttributeType())){
          return true;
        }
      }
    }
    return false;
  }
  
}
