/*
 * Static helpers for code rules stored in the "bos_coderule" entity, covering lookups, duplicate
 * detection, display-name resolution, sub-entity types, cache clearing with an operation log, and
 * opening list or modal views. The duplicate check runs as a chain. isDuplicateCodeRule first asks
 * isExistEnableCondition whether the rule has a start condition. If not, it fills missing inputs
 * from genOrgSet and genPropertyMap, queries with the filters from genDuplicateCodeRuleFilters,
 * and drops candidates that carry their own filter condition. cacheBlankNumberFields and
 * convertPageCacheToOperateOption share one page-cache key. The first must run on a page before
 * the second can copy anything into an OperateOption.
 */
package kd.bos.coderule.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.service.cache.CodeRuleCacheMrg;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractCodeRulePlugin;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The type Code rule utils.
 */
public class CodeRuleUtils {
    /**
     * Form id used by every list-opening helper, so records are shown in the generic list form
     * while the target entity goes into the bill form id.
     */
    private static final String FORMID_BOS_LIST = "bos_list";
    /**
     * Resource project name passed to ResManager.loadKDString and MultiLangEnumBridge when loading
     * localized text.
     */
    private static final String BOS_CODERULE = "bos-coderule";
    private static final Log log = LogFactory.getLog(CodeRuleUtils.class);
    /**
     * Key shared by the page cache and the OperateOption variable. It holds a JSON map from a data
     * object's primary key to the bill-number fields that were blank.
     */
    private static final String BOTP_WITH_NULL_VALUE_BILLNO = "botptag_of_datasource_with_null_fields";

    /**
     * Query biz object by id string.
     *
     * @param codeRuleId the code rule id
     * @return the string
     */
    public static String queryBizObjectById(String codeRuleId) {
        // A blank id returns "" without querying, the same result as a rule that does not exist.
        if (StringUtils.isBlank(codeRuleId)) {
            return "";
        }

        ORM orm = ORM.create();
        QFilter codeRuleFiler = new QFilter("id", "=", codeRuleId);
        QFilter[] crFilter = new QFilter[]{codeRuleFiler};
        // The number is read through the bizobjectid reference, so the result is the number of the
        // business object the rule belongs to.
        DynamicObject bizObj = orm.queryOne("bos_coderule", "id, bizobjectid.number", crFilter);
        return bizObj == null ? "" : bizObj.getString("bizobjectid.number");
    }

    /**
     * Check if codeRuleId is duplicate
     *
     * @param bizObjectId  eg: bd_customer
     * @param codeRuleId   当前编码规则Id
     * @param orgSet       受控组织的Id set.如果为null,生成
     * @param conditionMap 适用条件的Map.如果为null,生成
     * @return null:not duplicate, ""： contain 启动条件.
     * <p> String : duplicate.
     */
    public static String isDuplicateCodeRule(String bizObjectId, String codeRuleId, Set<String> orgSet, Map<String, Object> conditionMap) {
        // Missing arguments are reported as "not duplicate" (null), not as an error.
        if (StringUtils.isBlank(bizObjectId) || StringUtils.isBlank(codeRuleId)) {
            return null;
        }

        // A rule with a start condition is never compared with others. The empty string lets
        // callers tell this case apart from null.
        if (isExistEnableCondition(codeRuleId)) {
            return "";
        }
        // Null org set or condition map means "use what is stored for codeRuleId". An empty set or
        // map passed in is kept and means no orgs or no condition.
        if (orgSet == null) {
            orgSet = genOrgSet(codeRuleId);
        }
        if (conditionMap == null) {
            conditionMap = genPropertyMap(codeRuleId);
        }

        // The filters pick other enabled rules of the same business object whose orgs and
        // condition entry match. The select yields one row per org entry, so a rule with several
        // orgs returns several rows.
        QFilter[] qFilter = genDuplicateCodeRuleFilters(bizObjectId, codeRuleId, orgSet, conditionMap);
        StringBuilder select_fileds = new StringBuilder();
        select_fileds.append(" id");
        select_fileds.append(", name, filtercondition");
        select_fileds.append(", orgentry.orgid org");
        select_fileds.append(", orgentry.orgid.number number");
        DynamicObjectCollection col = QueryServiceHelper.query(CodeRuleUtils.class.getName(), "bos_coderule", select_fileds.toString(), qFilter, null);
        if (CollectionUtils.isEmpty(col)) {
            return null;
        }
        List<DynamicObject> needCheckCodeRuleList = new ArrayList<>();
        for (DynamicObject obj : col) {
            // Candidates with their own filter condition apply only when that condition holds, so
            // they are not treated as conflicts.
            if (isContainFilterCondition(obj)) {
                continue;
            }
            needCheckCodeRuleList.add(obj);
        }
        if (CollectionUtils.isEmpty(needCheckCodeRuleList)) {
            return null;
        }
        // Org numbers of overlapping rows are collected. codeRuleName ends up as the name on the
        // last row, so with several matching rules the message names only that one.
        List<String> duplicateOrgList = new ArrayList<>();
        String codeRuleName = "";
        for (DynamicObject obj : needCheckCodeRuleList) {
            codeRuleName = obj.getString("name");
            String number = obj.getString("number");
            // A rule without org entries gives a blank number and adds nothing, so an empty list
            // means the conflicting rule has no controlled org.
            if (StringUtils.isNotBlank(number)) {
                duplicateOrgList.add(obj.getString("number"));
            }
        }
        // The message depends on two flags: whether any org number was found, and whether
        // conditionMap is empty. A map holding keys with null values counts as non-empty. Example:
        // orgSet {"100"}, empty map, and one match with number "A01" gives the second message with
        // "A01". All four flag combinations are covered, so a conflict always yields a message.
        String msg = null;
        if (duplicateOrgList.size() == 0 && conditionMap.isEmpty()) {
            msg = String.format(ResManager.loadKDString("已存在受控组织为空的编码规则[%s]，请修改受控组织或配置启动条件。", "CodeRuleUtils_3", BOS_CODERULE, new Object[0]), codeRuleName);
        } else if (duplicateOrgList.size() > 0 && conditionMap.isEmpty()) {
            msg = String.format(ResManager.loadKDString("已存在相同受控组织的编码规则[%1$s]，请修改受控组织[%2$s]或配置启动条件。", "CodeRuleUtils_4", BOS_CODERULE, new Object[0]), codeRuleName, String.join("，", duplicateOrgList));
        } else if (duplicateOrgList.size() == 0 && !conditionMap.isEmpty()) {
            msg = String.format(ResManager.loadKDString("已存在相同适用条件和受控组织为空的编码规则[%s]，请修改适用条件或受控组织。", "CodeRuleUtils_5", BOS_CODERULE, new Object[0]), codeRuleName, String.join("，", duplicateOrgList));
        } else if (duplicateOrgList.size() > 0 && !conditionMap.isEmpty()) {
            msg = String.format(ResManager.loadKDString("已存在相同受控组织和适用条件的编码规则[%1$s]，请修改受控组织[%2$s]或适用条件。", "CodeRuleUtils_6", BOS_CODERULE, new Object[0]), codeRuleName, String.join("，", duplicateOrgList));
        }
        return msg;
    }

    /**
     * Loads the rule by id and reports whether its stored filter condition has rows. A missing
     * rule counts as having none.
     */
    private static boolean isExistEnableCondition(String codeRuleId) {
        QFilter curRuleFiler = new QFilter("id", "=", codeRuleId);
        DynamicObjectCollection col = QueryServiceHelper.query("bos_coderule", "id, filtercondition", new QFilter[]{curRuleFiler});
        if (CollectionUtils.isEmpty(col)) {
            return false;
        }
        // Only the first row is examined, since the id filter selects a single rule.
        return isContainFilterCondition(col.get(0));
    }

    /**
     * A null object or blank JSON means no condition. Otherwise the JSON is deserialized to
     * FilterCondition and at least one filter row is required, so a condition saved with zero rows
     * counts as absent.
     */
    private static boolean isContainFilterCondition(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return false;
        }
        String conditionString = dynamicObject.getString("filtercondition");
        if (StringUtils.isBlank(conditionString)) {
            return false;
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionString, FilterCondition.class);
        List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
        return filterRow != null && !filterRow.isEmpty();
    }

    /**
     * Returns the rule's org ids as strings. Rows whose org is null or "0" are skipped, so a rule
     * without org entries yields an empty set, which the filter builder turns into an is-null
     * check.
     */
    private static Set<String> genOrgSet(String codeRuleId) {
        QFilter curRuleFiler = new QFilter("id", "=", codeRuleId);
        QFilter[] qFilter = new QFilter[]{curRuleFiler};
        DynamicObjectCollection col = QueryServiceHelper.query(CodeRuleUtils.class.getName(), "bos_coderule", "id, orgentry.orgid org", qFilter, null);
        Set<String> orgSet = new HashSet<>();
        if (col == null || col.size() == 0) {
            return orgSet;
        }
        for (DynamicObject obj : col) {
            String org = obj.getString("org");
            if (org == null || "0".equals(org)) {
                continue;
            }
            orgSet.add(org);
        }
        return orgSet;
    }

    /**
     * Three outcomes are possible. A missing rule gives a map with both keys set to null. A found
     * rule with a blank property or value gives an empty map. A found rule with both set gives a
     * map holding both strings. queryOne returns a single row, so at most one condition entry is
     * considered.
     */
    private static Map<String, Object> genPropertyMap(String codeRuleId) {
        QFilter curRuleFiler = new QFilter("id", "=", codeRuleId);
        QFilter[] qFilter = new QFilter[]{curRuleFiler};
        DynamicObject obj = QueryServiceHelper.queryOne("bos_coderule", "id, conditionentry.property property, conditionentry.propertyvalue propertyvalue", qFilter);
        Map<String, Object> conditionMap = new HashMap<>();
        if (obj == null) {
            conditionMap.put("property", null);
            conditionMap.put("propertyvalue", null);
            return conditionMap;
        }
        // Both parts must be non-blank; a half-filled entry is treated like no condition.
        if (StringUtils.isNotBlank(obj.getString("property")) && StringUtils.isNotBlank(obj.getString("propertyvalue"))) {
            conditionMap.put("property", obj.getString("property"));
            conditionMap.put("propertyvalue", obj.getString("propertyvalue"));
        }
        return conditionMap;
    }

    /**
     * Builds six filters that the query combines: org, condition property, condition value,
     * enabled, not this rule, same business object.
     */
    private static QFilter[] genDuplicateCodeRuleFilters(String bizObjectId, String codeRuleId, Set<String> orgSet, Map<String, Object> conditionMap) {
        String propertyOrgentryOrgid = "orgentry.orgid";
        QFilter orgFiler = new QFilter(propertyOrgentryOrgid, "in", orgSet);
        // An empty org set matches rules with no org entry. Otherwise the ids are converted to
        // Long, e.g. {"100","200"} becomes in (100, 200). A non-numeric id makes Long.valueOf
        // throw NumberFormatException.
        if (orgSet.size() == 0) {
            orgFiler = QFilter.isNull(propertyOrgentryOrgid);
        } else {
            Set<Long> orgs = orgSet.stream().map(s -> Long.valueOf(s)).collect(Collectors.toSet());
            orgFiler = new QFilter(propertyOrgentryOrgid, "in", orgs);
        }
        Object property = conditionMap.get("property");
        QFilter pFiler = null;
        // Without a property, only rules that have no condition entry at all match.
        if (property == null) {
            pFiler = QFilter.isNull("conditionentry.id");
        } else {
            pFiler = new QFilter("conditionentry.property", "=", (String) property);
        }
        Object propertyValue = conditionMap.get("propertyvalue");
        QFilter pvFiler = null;
        // Without a value, only entries whose stored property value is null match.
        if (propertyValue == null) {
            pvFiler = QFilter.isNull("conditionentry.propertyvalue");
        } else {
            pvFiler = new QFilter("conditionentry.propertyvalue", "=", (String) propertyValue);
        }

        // Only enabled rules count; the flag is compared with the character '1'.
        QFilter enableFiler = new QFilter("enable", "=", '1');
        // Excludes the rule being checked so that a saved rule does not conflict with its own
        // record.
        QFilter curRuleFiler = new QFilter("id", "!=", codeRuleId);
        QFilter bizFiler = new QFilter("bizobjectid", "=", bizObjectId);
        return new QFilter[]{orgFiler, pFiler, pvFiler, enableFiler, curRuleFiler, bizFiler};
    }

    /**
     * Is code rule used boolean.
     *
     * @param algoKey    the algo key
     * @param codeRuleId the code rule id
     * @return the boolean
     */
    public static boolean isCodeRuleUsed(String algoKey, String codeRuleId) {
        // A blank id returns false without querying.
        if (StringUtils.isBlank(codeRuleId)) {
            return false;
        }
        // algoKey is passed as the query's algorithm key. The rule counts as used as soon as any
        // bos_coderule_maxserial row references its id.
        DynamicObjectCollection list = QueryServiceHelper.query(algoKey, "bos_coderule_maxserial", "id",
                new QFilter[]{new QFilter("coderuleid", "=", codeRuleId)}, null);
        return list != null && list.size() > 0;
    }


    /**
     * Gets name by biz object id.
     *
     * @param bizobjectId the bizobject id
     * @param attrId      the attr id
     * @return the name by biz object id
     */
    public static String getNameByBizObjectId(String bizobjectId, String attrId) {

        // The request language picks which translation of each display name is returned.
        String langName = RequestContext.get().getLang().name();

        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(bizobjectId);
        // An empty DynamicObject is built only to reach the entity's property collection.
        DynamicObject dynaObj = new DynamicObject(dt);
        DataEntityPropertyCollection entitySet = dynaObj.getDataEntityType().getProperties();
        // A dotted id is read as "reference.field". The first part must match a complex property,
        // which is cast to BasedataProp, and the second part is searched on its referenced entity.
        // For "customer.name" the result is the reference's display name, ".", then the field's
        // display name in the request language. Segments after the second are ignored.
        if (attrId.contains(".")) {
            String firstName = attrId.split("\\.")[0];
            String secondName = attrId.split("\\.")[1];
            String attrName = "";
            List<IComplexProperty> complexFileds = entitySet.getComplexProperties(false);
            for (IComplexProperty property : complexFileds) {
                if (property.getName().equalsIgnoreCase(firstName)) {
                    BasedataProp prop = (BasedataProp) property;
                    // The reference's display name is concatenated as returned, while the
                    // second-level name is picked by langName.
                    attrName = attrName + prop.getDisplayName() + ".";
                    DynamicObjectType secDt = EntityMetadataCache.getDataEntityType(prop.getBaseEntityId());
                    DynamicObject secDynaObj = new DynamicObject(secDt);
                    DataEntityPropertyCollection secEntitySet = secDynaObj.getDataEntityType().getProperties();
                    // The second-level search walks every property of the referenced entity, not
                    // only simple ones.
                    for (IDataEntityProperty simpleProperty : secEntitySet) {
                        if (simpleProperty.getName().equalsIgnoreCase(secondName)) {
                            DynamicProperty secProp = (DynamicProperty) simpleProperty;
                            return attrName + secProp.getDisplayName().get(langName);
                        }
                    }
                }
            }
        } else {
            // A plain id is matched case-insensitively among the entity's simple properties.
            List<ISimpleProperty> simpleFileds = entitySet.getSimpleProperties(true);
            for (ISimpleProperty property : simpleFileds) {
                if (property.getName().equalsIgnoreCase(attrId)) {
                    DynamicProperty prop = (DynamicProperty) property;
                    return prop.getDisplayName().get(langName);
                }
            }
        }
        // Returns "" when nothing matches, including a dotted id whose first part matched but
        // whose second did not.
        return "";
    }

    /**
     * Gets dynamic object type.
     *
     * @return the dynamic object type
     */
    public static DynamicObjectType getDynamicObjectType() {
        // Fixed field list covering header fields plus org, condition and rule entries. Spacing
        // after commas varies, which is why each part is trimmed.
        String selectProperties = "id, splitsign, appmode, isupdaterecover,orgentry.id, orgentry.orgid, orgentry.isincludesuborg, conditionentry.id, conditionentry.property, conditionentry.propertyvalue, ruleentry.id, ruleentry.seq,ruleentry.attributeType,ruleentry.valueAtribute,ruleentry.attusingmode,ruleentry.length,ruleentry.cutstyle,ruleentry.format,ruleentry.addchar,ruleentry.addstyle,ruleentry.initial,ruleentry.step,ruleentry.isSortItem,ruleentry.issplit,sign,ruleentry.issplitsign,ruleentry.splitsignentry,ruleentry.isvisable";
        String[] properties = selectProperties.split(",");
        // A set is used, so duplicate field names collapse and order is irrelevant.
        Set<String> select = new HashSet(properties.length);
        for (String prop : properties) {
            select.add(prop.trim());
        }
        // clearCache builds its DataEntityCacheManager from this sub type.
        DynamicObjectType dynamicObjectType = EntityMetadataCache.getSubDataEntityType("bos_coderule", select);
        return dynamicObjectType;
    }

    /**
     * Gets sub entity type.
     *
     * @param entityName       the entity name
     * @param selectProperties the select properties
     * @return the sub entity type
     */
    public static DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
        // Same parsing as getDynamicObjectType but for any entity. A null selectProperties throws
        // NullPointerException at split.
        String[] properties = selectProperties.split(",");
        Set<String> select = new HashSet(properties.length);
        for (String prop : properties) {
            select.add(prop.trim());
        }
        DynamicObjectType subEntityType = EntityMetadataCache.getSubDataEntityType(entityName, select);
        return subEntityType;
    }


    /**
     * Wait log.
     *
     * @param appLogInfo the app log info
     */
    public static void waitLog(AppLogInfo appLogInfo) {
        // Fills user, org, time, application, object, client type and IP from the current
        // RequestContext. The caller supplies only the operation name and description before the
        // log is added.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        appLogInfo.setUserID(userId);//1.用户id
        appLogInfo.setOrgID(RequestContext.get().getOrgId());//2.当前组织
        appLogInfo.setOpTime(new Date());//3.当前时间
        appLogInfo.setBizAppID("83bfebc8000037ac");//7.当前产品线的分类
        appLogInfo.setBizObjID("bos_coderule");//8.当前单据
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        LogServiceHelper.addLog(appLogInfo);
    }

    /**
     * Clear cache.
     *
     * @param codeRuleIds the code rule ids
     */
//清理规则缓存
    public static void clearCache(String[] codeRuleIds) {
        // Ids that match no rule are skipped, since only loaded rules are iterated.
        String selectFields = "id,enable,bizobjectid,name,number";
        DynamicObject[] ruleArr = BusinessDataServiceHelper.load("bos_coderule", selectFields, new QFilter[]{new QFilter("id", "in", codeRuleIds)});
        StringBuilder ruleNumbers = new StringBuilder();
        for (DynamicObject rule : ruleArr) {
            DynamicObject bizObject = rule.getDynamicObject("bizobjectid");
            // Rules without a business object are skipped entirely and do not appear in the logged
            // number list.
            if (bizObject == null) {
                continue;
            }
            // For each rule, the entity cache entry keyed by the business object number is
            // removed. Then the break, serial and max-serial caches whose keys start with the rule
            // id are cleared.
            DynamicObjectType dObjType = getDynamicObjectType();
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dObjType);
            cacheManager.removeByPrimaryKey(new Object[]{bizObject.getString("number")});
            CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4BreakNumber(), rule.getString("id"));
            CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4SerialNumber(), rule.getString("id"));
            CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4MaxSerialNumber(), rule.getString("id"));
            // Numbers are joined with a trailing comma, e.g. "CR001,CR002,".
            ruleNumbers.append(rule.getString("number")).append(',');
        }

        // One log entry is written per call, even when no rule was cleared and the number list is
        // empty.
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        //日志类型翻译
        appLogInfo.setOpName("ruleCodeOp", new MultiLangEnumBridge("清理编码规则缓存", "CodeRuleUtils_2", BOS_CODERULE));
        //操作详情描述翻译
        appLogInfo.setOpDesc(new MultiLangEnumBridge("清理编码规则缓存%s成功", "CodeRuleUtils_7", BOS_CODERULE), new String[]{ruleNumbers.toString()});
        waitLog(appLogInfo);
    }

    /**
     * 绑定排序字段
     *
     * @param model 业务模型
     */
    public static void bindSortItem(IDataModel model) {
        // Copies sortitemvalue into sortitemvalue1, turning the "_split_" placeholder into an
        // empty string. A null or empty source leaves the target unchanged.
        Object sortItemObj = model.getValue("sortitemvalue");
        if (kd.bos.util.StringUtils.isNotEmpty((String) sortItemObj)) {
            String sortItem = (String) sortItemObj;
            if ("_split_".equals(sortItem)) {
                sortItem = "";
            }
            model.setValue("sortitemvalue1", sortItem);
            // Clears the changed flag so this copy does not leave the model marked as modified.
            model.setDataChanged(false);
        }
    }

    /**
     * @param form         列表所在表单
     * @param entity       对应实体标识
     * @param filters      过滤条件
     * @param unionId      唯一标识
     * @param customParams 自定义参数
     */
    public static void openBillFormListSingle(AbstractFormPlugin form, String entity, List<QFilter> filters, String unionId, Map<String, Object> customParams) {
        ListShowParameter param = new ListShowParameter();
        // unionId is both the page id of the new list and the key used to find one already open.
        param.setPageId(unionId);
        IFormView iFormView = form.getView().getView(unionId);
        // If that page is open, it is activated and pushed to the client instead of opening a
        // second tab. The filters and customParams are then not applied.
        if (iFormView != null) {
            iFormView.activate();

            form.getView().sendFormAction(iFormView);
            return;
        }
        // Custom params are optional here, unlike in the four-argument openBillFormList, which
        // sets them unconditionally.
        if (customParams != null) {
            param.setCustomParams(customParams);
        }
        param.setBillFormId(entity);
        param.setFormId(FORMID_BOS_LIST);
        // The filters restrict the rows the list shows.
        param.getListFilterParameter().setQFilters(filters);
        //弹出单据列表
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //不定义单据显示界面编号,取默认的
        form.getView().showForm(param);
    }

    /**
     * @param form         列表所在表单
     * @param entity       对应实体标识
     * @param filters      过滤条件
     * @param unionId      唯一标识
     * @param customParams 自定义参数
     * @param caption
     */
    public static void openBillFormListSingle(AbstractFormPlugin form, String entity, List<QFilter> filters, String unionId, Map<String, Object> customParams, String caption) {
        ListShowParameter param = new ListShowParameter();
        param.setPageId(unionId);
        IFormView iFormView = form.getView().getView(unionId);
        if (iFormView != null) {
            iFormView.activate();

            form.getView().sendFormAction(iFormView);
            return;
        }
        if (customParams != null) {
            param.setCustomParams(customParams);
        }
        param.setBillFormId(entity);
        // Same single-instance behaviour as the overload above, with the caption applied to a
        // newly opened list.
        param.setCaption(caption);
        param.setFormId(FORMID_BOS_LIST);
        param.getListFilterParameter().setQFilters(filters);
        //弹出单据列表
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //不定义单据显示界面编号,取默认的
        form.getView().showForm(param);
    }

    /**
     * @param form
     * @param entity  单据标识
     * @param filters 过滤条件
     */
    public static void openBillFormList(AbstractFormPlugin form, String entity, List<QFilter> filters) {
        // No page id is set, so every call opens a new list tab.
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(entity);
        param.setFormId(FORMID_BOS_LIST);
        param.getListFilterParameter().setQFilters(filters);
        //弹出单据列表
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //不定义单据显示界面编号,取默认的
        form.getView().showForm(param);
    }

    /**
     * Like the three-argument overload, but passes customParams to the list as given, null
     * included.
     */
    public static void openBillFormList(AbstractFormPlugin form, String entity, List<QFilter> filters, Map<String, Object> customParams) {
        ListShowParameter param = new ListShowParameter();
        //传递自定义参数
        param.setCustomParams(customParams);
        param.setBillFormId(entity);
        param.setFormId(FORMID_BOS_LIST);
        param.getListFilterParameter().setQFilters(filters);
        //弹出单据列表
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //不定义单据显示界面编号,取默认的
        form.getView().showForm(param);
    }

    /**
     * @param form
     * @param entity 单据标识
     * @param pks    主键
     */

    public static void openBillFormListByPks(AbstractFormPlugin form, String entity, List<Object> pks, List<Object> selectPks) {
        // The primary keys become an "in" filter on id. The list hides its title, orders rows
        // newest createdate first, and preselects selectPks, which must not be null.
        QFilter qFilter = new QFilter("id", "in", pks.toArray(new Object[pks.size()]));
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(entity);
        param.setFormId(FORMID_BOS_LIST);
        param.setShowTitle(false);
        param.getListFilterParameter().setFilter(qFilter);
        //弹出单据列表
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getListFilterParameter().setOrderBy("createdate desc");
        param.setSelectedRows(selectPks.toArray(new Object[]{}));
        form.getView().showForm(param);
    }

    /**
     * @param form
     * @param entity         单据标识
     * @param dynamicObjects 数据包
     */
    public static void openBillFormListByDynamicObject(AbstractFormPlugin form, String entity, List<DynamicObject> dynamicObjects) {

        // Collects each object's primary key and opens the list with nothing preselected.
        List<Object> pks = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            pks.add(dynamicObject.getPkValue());
        }
        openBillFormListByPks(form, entity, pks, new ArrayList<>());
    }

    /**
     * Opens entity as a modal form. With a non-null callback, closing it calls back into the
     * plugin with that string as the action id; a null callback registers nothing.
     */
    public static void showForm(AbstractFormPlugin form, String entity, String caption, Map<String, Object> params, String callback) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(entity);
        p.setCustomParams(params);
        p.setCaption(caption);
        if (callback != null) {
            p.setCloseCallBack(new CloseCallBack(form, callback));
        }
        //弹出界面
        p.getOpenStyle().setShowType(ShowType.Modal);
        //不定义界面编号,取默认的
        form.getView().showForm(p);
    }

    /**
     * Records, per data object, the bill-number fields whose value is blank, accumulating them in
     * the JSON map held in the page cache of pageId.
     */
    public static void cacheBlankNumberFields(String pageId, DynamicObject dataInfo) {
        if (StringUtils.isBlank(pageId) || dataInfo == null) {
            return;
        }
        // The existing map is read first so entries for other objects survive; an entry for the
        // same primary key is replaced.
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);
        Map<Object, List<String>> fieldsMap = new HashMap<>(1);
        String fieldsString = pageCache.get(BOTP_WITH_NULL_VALUE_BILLNO);
        if (StringUtils.isNotBlank(fieldsString)) {
            fieldsMap = SerializationUtils.fromJsonString(fieldsString, Map.class);
        }

        // 查找需要生成编码的单据编码字段
        IDataEntityType dataEntityType = dataInfo.getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        String entityName = dataEntityType.getName();
        // The entity name is needed to load the form configuration whose plugins are inspected.
        if (StringUtils.isBlank(entityName)) {
            return;
        }
        List<String> fields = getBlankNumberFields(dataInfo, properties, entityName);
        // Nothing is cached when the form has no plugins (null) or no bill-number field is blank.
        if (CollectionUtils.isEmpty(fields)) {
            return;
        }
        // 将单据编码为空的字段添加到pagecache中
        fieldsMap.put(dataInfo.getPkValue(), fields);
        // Example: primary key 1001 with a blank "billno" field is stored as {"1001":["billno"]},
        // since JSON object keys are strings.
        pageCache.put(BOTP_WITH_NULL_VALUE_BILLNO, SerializationUtils.toJsonString(fieldsMap));
    }

    /**
     * Copies the raw JSON string from the page cache into the operation option under the same key.
     * The value is null when cacheBlankNumberFields stored nothing for this page.
     */
    public static void convertPageCacheToOperateOption(String pageId, OperateOption operateOption) {
        if (StringUtils.isBlank(pageId) || operateOption == null) {
            return;
        }
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);
        operateOption.setVariableValue(BOTP_WITH_NULL_VALUE_BILLNO, pageCache.get(BOTP_WITH_NULL_VALUE_BILLNO));
    }

    /**
     * Returns null when the form has no plugins; otherwise it returns a list, possibly empty.
     */
    private static List<String> getBlankNumberFields(DynamicObject dataInfo, DataEntityPropertyCollection properties, String entityName) {
        FormConfig formConfig = FormMetadataCache.getFormConfig(entityName);
        List<Plugin> plugins = formConfig.getPlugins();
        if (CollectionUtils.isEmpty(plugins)) {
            return null;
        }
        String className = "";
        List<String> fields = new ArrayList<>();
        for (Plugin plugin : plugins) {
            // Disabled plugins and plugins with a blank class name are skipped.
            if (!plugin.isEnabled()) {
                continue;
            }
            className = plugin.getClassName();
            if (StringUtils.isBlank(className)) {
                continue;
            }
            try {
                // Each remaining plugin is instantiated by class name only to ask code-rule
                // plugins which field holds the bill number for this data object.
                Object object = TypesContainer.createInstance(className);
                if (object instanceof AbstractCodeRulePlugin) {
                    String billNoField = ((AbstractCodeRulePlugin) object).getBillNoFieldForService(dataInfo);
                    // A field the entity does not define is ignored.
                    if (properties.get(billNoField) == null) {
                        // 该实体该表单根本没有这个单据编码字段，所以不用管
                        continue;
                    }
                    Object value = dataInfo.get(billNoField);
                    // Null or blank values are collected. Two plugins naming the same field add it
                    // twice.
                    if (StringUtils.isBlank(value)) {
                        fields.add(billNoField);
                    }
                }
            } catch (Exception e) {
                // An instantiation failure, or an exception thrown by the plugin, is logged and
                // the loop continues with the next plugin.
                log.error("[AbstractCodeRulePlugin]插件实例化失败", e);
            }
        }
        return fields;
    }

    /**
     * 判断编码规则是否启用
     *
     * @param codeRuleId 编码规则Id
     * @return
     */
    public static boolean isEnable(String codeRuleId) {
        // A missing rule returns false; otherwise the first row's enable flag is returned.
        DynamicObjectCollection query = QueryServiceHelper.query("bos_coderule", "enable", new QFilter("id", "=", codeRuleId).toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            DynamicObject dynamicObject = query.get(0);
            return dynamicObject.getBoolean("enable");
        }
        return false;
    }

}
