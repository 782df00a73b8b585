/*
 * Form plugin for editing the single application condition (a field path plus a value) of a code
 * rule. On new data, getConfiguredDate puts the stored condition into the page cache under
 * "conditions". initProperty then fills the property combo from the entity's own fields and up to
 * two fields of each basedata field, and loadConfiguredDate copies the cached condition into row
 * 0. The cache must be written first because the field filter reads it. On confirm, click either
 * finds or creates the property and value records and replaces the rule's condition entry, or,
 * when no property is chosen, deletes the rule's condition rows through SQL.
 */
package kd.bos.coderule;

import java.sql.Types;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.service.cache.CodeRuleCacheMrg;
import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

@Deprecated
public class CodeRuleApplicationConditionEditPlugin extends AbstractFormPlugin {
    /**
     * Form ids of the two record types behind a condition: property records are keyed by
     * bizobjectid plus number (the field path), and value records by appcondpro (the property id)
     * plus the value text.
     */
    private static final String CODE_RULE_APP_COND_PRO = "bos_coderuleappcondpro";
    private static final String CR_APP_COND_PRO_VALUE = "bos_crappcondprovalue";
    private final static String BTN_CONFIRM = "btn_confirm";
    /**
     * These keys name the fields read and written in row 0 of the model. They are also the map
     * keys in the JSON list kept in the page cache.
     */
    private final static String PROPERTY = "property";
    private final static String PROPERTY_ID = "propertyid";
    private final static String PROPERTY_VALUE = "propertyvalue";
    private final static String PROPERTY_VALUE_ID = "propertyvalueid";
    /**
     * Used only as a map key for the combo caption; it is never written to the model.
     */
    private final static String DISPLAY_NAME = "displayname";



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click() would not receive the confirm button's event.
        this.addClickListeners(new String[]{BTN_CONFIRM});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Order matters: initProperty reaches isNotExistProp, which reads the "conditions" cache
        // written here. loadConfiguredDate needs the built property list to flag stored fields
        // that no longer exist.
        getConfiguredDate();
        List<Map<String, String>> propertyList = initProperty();
        loadConfiguredDate(propertyList);
    }

    /**
     * 查询已经配置的条件并放入page cache
     */
    private void getConfiguredDate() {
        // The custom param is cast to String, and the flattened query returns one row per
        // condition entry. Only the first row is used below.
        String codeRuleId = (String)getView().getFormShowParameter().getCustomParam("coderuleid");

        QFilter[] qf = new QFilter("id", QCP.equals, codeRuleId).toArray();
        DynamicObjectCollection conditionEntry = QueryServiceHelper.query("bos_coderule",
                "id, conditionentry.id entryid, conditionentry.property propertyid, conditionentry.propertyvalue propertyvalueid",qf);
        // If no row comes back, nothing is cached, so isNotExistProp finds a blank cache and
        // filters every date-time, time and admin-division field out.
        if(CollectionUtils.isEmpty(conditionEntry)){
            return;
        }

        // Both filters must match: the value record with the stored id whose property id equals
        // the stored property id. Each match becomes a map with the four keys.
        QFilter filterPro = new QFilter("appcondpro.id", QCP.equals, conditionEntry.get(0).getString("propertyid"));
        QFilter filterVal = new QFilter("id", QCP.equals, conditionEntry.get(0).getString("propertyvalueid"));
        String selectFields = "id, appcondpro.id proid, appcondpro.number number, value";
        QFilter[] filters = {filterPro, filterVal};
        DynamicObjectCollection conditions = QueryServiceHelper.query(CR_APP_COND_PRO_VALUE, selectFields, filters);
        List<Map<String, String>> result = new ArrayList<>();
        for (DynamicObject condition : conditions) {
            Map<String, String> conditionMap = new HashMap<>();
            conditionMap.put(PROPERTY, condition.getString("number"));
            conditionMap.put(PROPERTY_VALUE, condition.getString("value"));
            conditionMap.put(PROPERTY_ID, condition.getString("proid"));
            conditionMap.put(PROPERTY_VALUE_ID, condition.getString("id"));
            result.add(conditionMap);
        }
        // Read back as JSON by isNotExistProp and loadConfiguredDate during the same page's life.
        getPageCache().put("conditions", SerializationUtils.toJsonString(result));
    }

    /**
     * 初始化动态表单中的下拉框集合
     * @return propertyList
     */
    private List<Map<String, String>> initProperty() {
        IDataModel model = this.getModel();
        // "dtval" carries the entity number. It is used both to find the bos_objecttype record and
        // to read entity metadata.
        String entityNumber =  (String)getView().getFormShowParameter().getCustomParam("dtval");
        QFilter[] qfArr = new QFilter("number", QCP.equals, entityNumber).toArray();
        DynamicObject objectType = BusinessDataServiceHelper.loadSingle("bos_objecttype", "id", qfArr);
        // The exception stops form initialisation and shows the localized message.
        if(objectType == null){
            throw new KDBizException(ResManager.loadKDString("搜索不到业务对象信息，请重新打开或确认业务对象是否存在。", "CodeRuleApplicationConditionEditPlugin_4", "bos-coderule", new Object[0]));
        }
        List<Map<String, String>> propertyList = getPropertyList(entityNumber);
        model.setValue("objectid", objectType.getPkValue(), 0);
        ComboEdit comboEdit = (ComboEdit)this.getView().getControl("property");
        List<ComboItem> properties = new ArrayList<>(propertyList.size());
        for (Map<String,String> propertyMap : propertyList) {
            // The caption is the display name and the stored value is the field path, for example
            // "customer.number" for a basedata subfield.
            properties.add(new ComboItem(new LocaleString(propertyMap.get(DISPLAY_NAME)), propertyMap.get(PROPERTY)));
        }
        comboEdit.setComboItems(properties);
        return propertyList;
    }

    /**
     * 获取下拉列表项
     * @param number 实体编码
     * @return 下拉列表项
     */
    private List<Map<String, String>> getPropertyList(String number) {
        // The entity's own fields come first and basedata subfields follow; this list order is the
        // combo order.
        List<Map<String, String>> propertyList = getSimpleProperties(number, null);
        propertyList.addAll(getBaseDataProperties(number));
        return propertyList;
    }

    /**
     * 获取单据上所有的简单字段
     * @param number 实体编码
     * @param baseDataProp 所属的基础资料字段，为空时取单据自身字段
     * @return simpleResult
     */
    private List<Map<String, String>> getSimpleProperties(String number, BasedataProp baseDataProp) {
        DynamicObjectType objectType = EntityMetadataCache.getDataEntityType(number);
        DataEntityPropertyCollection entitySet = objectType.getProperties();
        List<ISimpleProperty> simpleFields = entitySet.getSimpleProperties(false);
        List<Map<String, String>> simpleResult = new ArrayList<>();
        for (ISimpleProperty simpleProperty : simpleFields) {
            DynamicProperty property = (DynamicProperty) simpleProperty;
            // Fields with no display name are skipped in both modes and do not count toward the
            // two-field limit below.
            if(property.getDisplayName() == null){
                continue;
            }
            String langName = RequestContext.get().getLang().name();
            Map<String, String> propertyMap = new HashMap<>();
            // Basedata mode builds "<basedataName>.<fieldName>" and a matching caption in the
            // request language. No type filter is applied in this mode.
            if(baseDataProp != null){
                propertyMap.put(PROPERTY, baseDataProp.getName() + "." + property.getName());
                propertyMap.put(DISPLAY_NAME, baseDataProp.getDisplayName().get(langName) + "." + property.getDisplayName().get(langName));
                simpleResult.add(propertyMap);
                // 基础资料只取前两个字段
                if(simpleResult.size() == 2){
                    return simpleResult;
                }
                continue;
            }
            // 过滤掉日期时间、时间、行政区域类型的字段（已配置的除外）
            if(!unSupportedProp(property)){
                propertyMap.put(PROPERTY, property.getName());
                propertyMap.put(DISPLAY_NAME, property.getDisplayName().get(langName));
                simpleResult.add(propertyMap);
            }
        }
        return simpleResult;
    }

    /**
     * 不支持的字段
     * @return 不支持时返回true
     */
    private boolean unSupportedProp(DynamicProperty property){
        // Every other type is supported. Example: a DateTimeProp named "bizdate" is kept only if
        // the cached condition's PROPERTY equals "bizdate".
        if(property instanceof DateTimeProp || property instanceof TimeProp || property instanceof AdminDivisionProp){
            return isNotExistProp(property.getName());
        }
        return false;
    }

    /**
     * 判断已配置的表达式中是否存在该属性
     * @param propertyName 属性名
     * @return 不存在时返回true
     */
    private boolean isNotExistProp(String propertyName){
        // The cache is parsed again for each field checked. Matching is exact on the stored
        // PROPERTY value, so a dotted basedata path never matches a plain field name.
        String conditions = getPageCache().get("conditions");
        if(StringUtils.isBlank(conditions)){
            return true;
        }
        List<Map<String,String>> configuredDates = (List<Map<String,String>>) SerializationUtils.fromJsonString(conditions,List.class);
        if(configuredDates == null || configuredDates.size() == 0){
            return true;
        }
        for (Map<String, String> configuredDate : configuredDates) {
            if(propertyName.equals(configuredDate.get(PROPERTY))){
                return false;
            }
        }
        return true;
    }

    /**
     * 获取基础资料类型字段的简单字段
     * @param number 实体编码
     * @return baseDataResult
     */
    private List<Map<String, String>> getBaseDataProperties(String number) {
        // 获取节点上的所有字段
        DynamicObjectType objectType = EntityMetadataCache.getDataEntityType(number);
        DataEntityPropertyCollection entitySet = objectType.getProperties();
        List<IComplexProperty> complexFields = entitySet.getComplexProperties(false);
        List<Map<String, String>> baseDataResult = new ArrayList<>();
        for (IComplexProperty complexProperty : complexFields) {
            // Flex and item-class fields are skipped outright. Of the remaining complex fields,
            // only BasedataProp fields with a base entity id contribute.
            if (complexProperty instanceof FlexProp || complexProperty instanceof ItemClassProp) {
                continue;
            }
            if (complexProperty instanceof BasedataProp) {
                // 获取基础资料字段
                BasedataProp basedataProp = (BasedataProp) complexProperty;
                // 获取基础资料的简单字段
                String baseEntityId = basedataProp.getBaseEntityId();
                if (baseEntityId != null) {
                    // The base entity id is used as the entity number for the metadata lookup of
                    // the referenced entity, in basedata mode.
                    baseDataResult.addAll(getSimpleProperties(baseEntityId, basedataProp));
                }
            }
        }
        return baseDataResult;
    }

    /**
     * 将已经配置的数据放入动态表单模型
     */
    private void loadConfiguredDate(List<Map<String, String>> propertyList) {
        IDataModel model = this.getModel();
        List<Map<String, String>> conditions = (List<Map<String, String>>)SerializationUtils.fromJsonString(getPageCache().get("conditions"), List.class);

        // No cached condition leaves the form empty apart from objectid.
        if(conditions == null || conditions.size() == 0){
            return;
        }

        for (Map<String, String> condition : conditions) {
            // 检查已配置的字段是否存在
            if(!isExistProperty(propertyList, condition.get(PROPERTY))){
                getView().showErrorNotification(String.format(ResManager.loadKDString("已配置的字段“%s”不存在，请重新配置。", "CodeRuleApplicationConditionEditPlugin_1", "bos-coderule", new Object[0]), condition.get(PROPERTY)));
            }
            // Every condition writes row 0, so a later one overwrites an earlier one. Setting the
            // names before the ids means the clearing done in propertyChanged cannot wipe ids set
            // afterwards.
            model.setValue(PROPERTY, condition.get(PROPERTY) ,0);
            model.setValue(PROPERTY_VALUE, condition.get(PROPERTY_VALUE),0);
            model.setValue(PROPERTY_ID, condition.get(PROPERTY_ID),0);
            model.setValue(PROPERTY_VALUE_ID, condition.get(PROPERTY_VALUE_ID),0);
        }
    }

    private boolean isExistProperty(List<Map<String, String>> propertyList, String property){
        for (Map<String,String> properties : propertyList) {
            // Exact match against combo keys built by getPropertyList.
            if(property.equals(properties.get(PROPERTY))){
                return true;
            }
        }
        return false;
    }

    @Override
    public void click(EventObject evt) {
        IDataModel model = this.getModel();
        Control source = (Control) evt.getSource();
        if ( StringUtils.equals(source.getKey(),BTN_CONFIRM) ) {
            String codeRuleId = (String) getView().getFormShowParameter().getCustomParam("coderuleid");
            String objectId = (String) getView().getFormShowParameter().getCustomParam("dtval");
            // A chosen property takes the save path; a blank one removes the rule's condition
            // instead.
            if(StringUtils.isNotBlank(model.getValue(PROPERTY,0))){
                // The ids must be resolved before dataValidate, which compares ids rather than
                // names.
                if(!validateAndSaveProp()){
                    getView().showErrorNotification(ResManager.loadKDString("保存失败。"
                            , "CodeRuleApplicationConditionEditPlugin_2", "bos-coderule", new Object[0]));
                    return;
                }
                // On a duplicate, dataValidate has already shown the error. The rule is left
                // unchanged and the cache is not cleared, but any property or value record just
                // created stays saved.
                if(dataValidate(codeRuleId, objectId)){
                    return;
                }
                updateAndSaveConditionEntry(codeRuleId);
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。"
                        , "CodeRuleApplicationConditionEditPlugin_3", "bos-coderule", new Object[0]));
            }else {
                deleteEmptyCondition(codeRuleId, objectId);
            }
            // Reached after a successful save and after every blank-property path, including when
            // deleteEmptyCondition only showed a tip. It is not reached if deleteEntry throws.
            String type = CodeRuleCacheMrg.getType4EntityCodeRules();
            CodeRuleCacheMrg.clearCache(type, objectId);
        }
    }

    /**
     * 保存单据头表表达式定义字段
     * @param codeRuleId 编码规则ID
     */
    private void updateAndSaveConditionEntry(String codeRuleId) {
        IDataModel model = this.getModel();
        // Loads the full code rule by primary key, including its condition entries.
        DynamicObject dataInfo = BusinessDataServiceHelper.loadSingle(codeRuleId, "bos_coderule");
        DynamicObjectCollection conditionEntrys = dataInfo.getDynamicObjectCollection("conditionentry");
        //保存之前先清空条件，只支持配置一个条件
        conditionEntrys.clear();
        DynamicObject dynaObj = new DynamicObject(conditionEntrys.getDynamicObjectType());
        dynaObj.set("property", model.getValue(PROPERTY_ID,0));
        dynaObj.set("propertyvalue", model.getValue(PROPERTY_VALUE_ID,0));
        dynaObj.set("id", codeRuleId);
        dynaObj.set("seq", 1);
        conditionEntrys.add(dynaObj);
        SaveServiceHelper.save(new DynamicObject[]{dataInfo});
    }

    /**
     * 属性数据保存与验证
     */
    private boolean validateAndSaveProp() {
        IDataModel model = this.getModel();
        //验证属性并且保存
        if (StringUtils.isBlank(model.getValue(PROPERTY_ID, 0)) || StringUtils.isBlank(model.getValue(PROPERTY_VALUE_ID, 0))) {
            String objectId = (String) getView().getFormShowParameter().getCustomParam("dtval");
            if (objectId != null && !"".equals(objectId)) {
                String propertyId = queryAndSaveProperty(objectId);
                String propertyValueId = queryAndSavePropertyValue(propertyId);
                // A blank id from either lookup, or a missing entity number, makes click show
                // "save failed".
                if (StringUtils.isBlank(propertyId) || StringUtils.isBlank(propertyValueId)) {
                    return false;
                } else {
                    //属性id
                    model.setValue(PROPERTY_ID, propertyId, 0);
                    //属性值id
                    model.setValue(PROPERTY_VALUE_ID, propertyValueId, 0);
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * 保存属性并且查询
     * @param objectId 对象ID
     */
    private String queryAndSaveProperty(String objectId) {
        IDataModel model = getModel();
        // Find-or-create: an existing property record for this entity and field path is reused;
        // otherwise a new one is saved and its primary key from the save result is returned as
        // text.
        String propertyId = "";
        // 查询是否有对象属性了
        QFilter filterObj = new QFilter("bizobjectid", QCP.equals, objectId);
        QFilter filterNum = new QFilter("number", QCP.equals, model.getValue(PROPERTY, 0));
        QFilter[] filters = {filterObj, filterNum};
        DynamicObject propertyObject = BusinessDataServiceHelper.loadSingle(CODE_RULE_APP_COND_PRO, "id", filters);
        if (propertyObject == null) {
            //保存属性
            DynamicObject newProperty = BusinessDataServiceHelper.newDynamicObject(CODE_RULE_APP_COND_PRO);
            newProperty.set("bizobjectid", objectId);
            newProperty.set("number", model.getValue(PROPERTY, 0));
            Object[] propertyResult = SaveServiceHelper.save(new DynamicObject[]{newProperty});
            DynamicObject result = (DynamicObject) propertyResult[0];
            propertyId = String.valueOf(result.getPkValue());
        } else {
            propertyId = propertyObject.getString("id");
        }
        return propertyId;
    }

    private String queryAndSavePropertyValue(String propertyId) {
        IDataModel model = getModel();
        String propertyValueId = "";
        // The value lookup is scoped by property id, so the same value text under two properties
        // gives two separate value records; a new one is saved only when none matches.
        QFilter filterPro = new QFilter("appcondpro", QCP.equals, propertyId);
        QFilter filterVal = new QFilter("value", QCP.equals, model.getValue("propertyvalue"));
        QFilter[] filtersVal = {filterPro, filterVal};
        DynamicObject propertyValObject = BusinessDataServiceHelper.loadSingle(CR_APP_COND_PRO_VALUE, "id", filtersVal);
        if (propertyValObject == null) {
            DynamicObject newPropertyVal = BusinessDataServiceHelper.newDynamicObject(CR_APP_COND_PRO_VALUE);
            newPropertyVal.set("appcondpro", propertyId);
            newPropertyVal.set("value", model.getValue("propertyvalue"));
            Object[] propertyValResult = SaveServiceHelper.save(new DynamicObject[]{newPropertyVal});
            DynamicObject valResult = (DynamicObject) propertyValResult[0];
            propertyValueId = String.valueOf(valResult.getPkValue());
        } else {
            propertyValueId = propertyValObject.getString("id");
        }
        return propertyValueId;
    }

    /**
     * 数据存在验证
     * @param codeRuleId 编码规则ID
     * @param objectId 对象ID
     * @return 存在重复时返回true
     */
    private boolean dataValidate(String codeRuleId, String objectId) {
        Map<String, Object> conditionMap = new HashMap<>();
        // The map uses the PROPERTY and PROPERTY_VALUE keys but holds the resolved ids. A
        // non-blank message from isDuplicateCodeRule means another rule conflicts.
        conditionMap.put(PROPERTY, getModel().getValue(PROPERTY_ID, 0));
        conditionMap.put(PROPERTY_VALUE,  getModel().getValue(PROPERTY_VALUE_ID, 0));
        // 对编码规则进行判重
        String msg = CodeRuleUtils.isDuplicateCodeRule(objectId, codeRuleId, null, conditionMap);
        if (StringUtils.isNotBlank(msg)) {
            getView().showErrorNotification(msg);
            return true;
        }
        return false;
    }

    private void deleteEmptyCondition(String codeRuleId, String objectId) {
        // A null rule id does nothing here, though click still clears the cache afterwards.
        if (codeRuleId != null) {
            // 对编码规则进行判重
            String duplicateMsg = CodeRuleUtils.isDuplicateCodeRule(objectId, codeRuleId, null, new HashMap<>());
            if (StringUtils.isBlank(duplicateMsg)) {
                //删除表达式
                deleteEntry(codeRuleId);
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。"
                        , "CodeRuleApplicationConditionEditPlugin_3", "bos-coderule", new Object[0]));
            } else {
                getView().showTipNotification(duplicateMsg);
            }
        }
    }

    /**
     * 通过SQL删除编码规则的条件分录
     * @param id 编码规则ID
     */
    private void deleteEntry(String id) {
        // The delete joins the current transaction or starts one. Any exception marks it for
        // rollback and is rethrown, so no success is shown and the cache stays.
        TXHandle txHandle = TX.beginRequired();
        try {
            SqlParameter[] params = new SqlParameter[1];

            // The rule id is bound as CHAR to the single positional placeholder.
            params[0] = new SqlParameter(":Fid", Types.CHAR, id);

            // Removes every condition row of this rule from T_CR_AppCondition.
            String SQL = "delete from T_CR_AppCondition where Fid = ?;";
            DB.execute(DBRoute.basedata, SQL, params);
        } catch (Exception ex) {
            txHandle.markRollback();
            throw ex;
        } finally {
            txHandle.close(); // 提交事务
        }

    }


    /**
     * 属性值发生变化后清空数据
     * @param e 属性变化事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String changedName = e.getProperty().getName();

        // Picking another field invalidates the stored property id and the value text, but only
        // when an id was set. Example: a loaded "billno" switched to "customer.number" blanks
        // propertyid and propertyvalue, so confirm resolves them again.
        if (PROPERTY.equals(changedName)) {
            if (StringUtils.isNotBlank(model.getValue(PROPERTY_ID, 0))) {
                model.setValue(PROPERTY_ID, "", 0);
                model.setValue(PROPERTY_VALUE, "", 0);
            }
        }
        // Editing the value text drops the old value id so validateAndSaveProp looks up or creates
        // the matching value record.
        if (PROPERTY_VALUE.equals(changedName)) {
            if (StringUtils.isNotBlank(model.getValue(PROPERTY_VALUE_ID, 0))) {
                model.setValue(PROPERTY_VALUE_ID, "", 0);
            }
        }
    }


}
