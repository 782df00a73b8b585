/*
 * Lets a user set which organisations a code rule applies to, keeping an entry grid of
 * organisations ("orgentity") and an organisation multi-select ("orgf7") in step with each other.
 * On load the rule id comes from the form's custom parameter, and the rule's stored organisation
 * rows fill both the grid and the multi-select. Picking organisations rebuilds the grid while
 * keeping each organisation's include-sub-organisation flag, and deleting rows resets the
 * multi-select. Saving validates for duplicates, deletes the rule's stored organisation rows,
 * writes the grid back row by row, clears the code rule caches and closes the form.
 */
package kd.bos.coderule;

import java.sql.Types;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.service.cache.CodeRuleCacheMrg;
import kd.bos.coderule.util.AppLogUtil;
import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.coderule.util.CommonUtil;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CoderuleOrgEditPlugin extends AbstractFormPlugin {

    /**
     * Organisation function id used whenever the business object gives no usable main-organisation
     * function.
     */
    private static final String DEFAULT_ORGFUNCID = "15";
    /**
     * Custom parameter key for the rule id; click reads the same literal "codeRuleId" directly.
     */
    public static final String CODE_RULE_ID = "codeRuleId";

    /* (non-Javadoc)
     * @see kd.bos.form.plugin.AbstractFormPlugin#initialize()
     */
    @Override
    public void initialize() {
        // 注册事件监听
        addClickListeners(new String[]{"btnsave"});
        // Toolbar buttons arrive through itemClick, the separate save button through click.
        addItemClickListeners(new String[] { "toolbar" });
    }

    /* (non-Javadoc)
     * @see kd.bos.form.plugin.AbstractFormPlugin#itemClick(kd.bos.form.control.events.ItemClickEvent)
     */
    public void itemClick(ItemClickEvent evt) {
        // Lower-casing lets item keys match whatever case the layout uses.
        String itemKey = evt.getItemKey().toLowerCase();
        switch (itemKey) {
            // 新增分录
            case "btnaddline":
                // Adding does not create a row here; it opens the multi-select, and the resulting
                // selection change rebuilds the grid in refreshOrgEntity.
                openOrgF7();
                break;
            // 删除分录
            case "btndeleteline":
                // Aligns the multi-select with the rows still in the grid, so a later selection
                // does not bring a deleted organisation back.
                refreshOrgf7();
                break;
            default:
                break;
        }
    }

    /**
     * 删除分录行时重置多选框选中组织
     */
    private void refreshOrgf7() {
        DynamicObjectCollection curOrgList = getModel().getEntryEntity("orgentity");
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject orgRow : curOrgList) {
            // Ids are collected in grid row order.
            orgIds.add(orgRow.getDynamicObject("orgid").getLong("id"));
        }
        getModel().setValue("orgf7",orgIds.toArray());
    }

    /**
     * 打开适用组织多选框
     */
    private void openOrgF7() {
        MulBasedataEdit base = (MulBasedataEdit)this.getControl("orgf7");
        // Limits the picker to organisations with the function of the business object's main
        // organisation.
        base.setOrgFuncId(this.getOrgFuncId(this.getModel().getValue("bizobjectid")));
        base.click();

    }

    /**
     * 获取业务对象主组织的职能ID
     * @param bizObject 业务对象
     * @return Function ID
     */
    private String getOrgFuncId(Object bizObject) {
        // Each fallback returns the default: blank business object, unknown entity, no main
        // organisation, missing property or blank function.
        if (StringUtils.isBlank(bizObject)) {
            return DEFAULT_ORGFUNCID;
        } else {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizObject.toString());
            if (dataEntityType == null) {
                return DEFAULT_ORGFUNCID;
            } else {
                String mainOrg = dataEntityType.getMainOrg();
                if (StringUtils.isBlank(mainOrg)) {
                    return DEFAULT_ORGFUNCID;
                } else {
                    // The main organisation property is expected to be a MainOrgProp, which
                    // carries the function id.
                    MainOrgProp org = (MainOrgProp)dataEntityType.getProperty(mainOrg);
                    if (org == null) {
                        return DEFAULT_ORGFUNCID;
                    } else {
                        String orgfuncid = org.getOrgFunc();
                        return StringUtils.isBlank(orgfuncid) ? DEFAULT_ORGFUNCID : orgfuncid;
                    }
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see kd.bos.form.plugin.AbstractFormPlugin#click(java.util.EventObject)
     */
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();

        String itemkey = control.getKey().toLowerCase();
        switch (itemkey) {
            case "btnsave":
                String codeRuleId = (String) getView().getFormShowParameter().getCustomParam("codeRuleId");
                // On failure checkData has already shown the message, and nothing is deleted or
                // saved.
                if(!this.checkData(codeRuleId)){
                    return;
                }

                // 删档前先检索重复
                deleteEntry(codeRuleId);
                // The delete must come first so that the saved rows replace the stored list
                // instead of adding to it.
                saveData();

                String type = CodeRuleCacheMrg.getType4EntityCodeRules();
                String entityId = getModel().getValue("bizobjectid").toString();
                // Drops the cached code rules for this business object so later rule lookups
                // reload the new organisation list.
                CodeRuleCacheMrg.clearCache(type, entityId);

                DataEntityCacheManager cacheManager = new DataEntityCacheManager(EntityMetadataCache.getDataEntityType("bos_coderule"));
                // Also removes cached bos_coderule data entities, which hold the organisation
                // entry too.
                cacheManager.removeByDt();
                getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Returns true unless the rule is enabled and the duplicate check returns a non-blank message.
     * Organisation ids go into a set as strings, so an organisation on two rows counts once, and
     * rows without an organisation are skipped.
     */
    private boolean checkData(String codeRuleId){
        String bizObjectId = CodeRuleUtils.queryBizObjectById(codeRuleId);
        //提取新组织
        DynamicObjectCollection list = this.getModel().getEntryEntity("orgentity");
        Set<String> newOrgSet = new HashSet<>();
        for(int i=0;i<list.size();i++){
            Object org = this.getModel().getValue("orgid",i);
            if(org instanceof DynamicObject){
                Object pkValue = ((DynamicObject) org).getPkValue();
                newOrgSet.add(String.valueOf(pkValue));
            }
        }
        // 校验
        String msg = null;
        // A disabled rule is never checked for duplicates.
        if(CodeRuleUtils.isEnable(codeRuleId)){
            msg = CodeRuleUtils.isDuplicateCodeRule(bizObjectId,codeRuleId,newOrgSet,null);
        }
        if(StringUtils.isNotBlank(msg)){
            getView().showErrorNotification(msg);
            return false;
        }
        return true;
    }

    /**
     * Looks for another enabled rule of the same business object that has no organisation entry,
     * showing an error and returning true if one exists.
     */
    private boolean isHasGlobalOrg(ORM orm, String codeRuleId, String bizNumber) {
        // Matching a null organisation id picks rules whose organisation entry is empty.
        QFilter orgEntryFiler = new QFilter("orgentry.orgid", "is null", null);
        QFilter enableFiler = new QFilter("enable", "=", Character.valueOf('1'));
        QFilter bizFiler = new QFilter("bizobjectid", "=", bizNumber);
        QFilter curRuleFiler = new QFilter("id", "!=", codeRuleId);
        QFilter[] qFilter = new QFilter[]{orgEntryFiler, enableFiler, bizFiler, curRuleFiler};
        DynamicObject org = orm.queryOne("bos_coderule", "id, orgentry.id", qFilter);
        if (org != null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请指定适用组织，该业务对象已存在启用的未指定适用组织的编码规则。", "CoderuleOrgEditPlugin_0", "bos-coderule", new Object[0]));
            return true;
        } else {
            return false;
        }
    }

    /* (non-Javadoc)
     * @see kd.bos.form.plugin.AbstractFormPlugin#afterCreateNewData(java.util.EventObject)
     */
    public void afterCreateNewData(EventObject e) {
        // 清空组织分录
        clearAllEntryRow();
        IDataModel model = getModel();
        // Rule whose organisations are being edited.
        String codeRuleId = (String) getView().getFormShowParameter().getCustomParam(CODE_RULE_ID);
        QFilter cudeRuleFilter = new QFilter("id", "=", codeRuleId);
        QFilter[] filters = new QFilter[] {cudeRuleFilter};
        // Returns one row per organisation entry of the rule, with the rule's own fields repeated
        // on each row.
        DynamicObjectCollection coderuleOrgEntry = QueryServiceHelper.query("bos_coderule",
                "id,enable,ispreset,bizobjectid.number bizobjectid,orgentry.orgid orgid,orgentry.isincludesuborg isincludesuborg,orgentry.orgid.number number,orgentry.orgid.name name",
                filters);

        Set<String> orgSet = new HashSet<>();
        // 查询到编码规则
        if (coderuleOrgEntry != null && coderuleOrgEntry.size() > 0) {
            //启用或预置的编码规则不允许修改适用组织
            Object isPresetObj = coderuleOrgEntry.get(0).get("ispreset");
            // An enabled or preset rule is shown read-only by hiding the add, delete and save
            // buttons. Enable is compared as the string "1", ispreset as a Boolean.
            if ("1".equals(coderuleOrgEntry.get(0).get("enable")) || (isPresetObj instanceof Boolean && (Boolean)isPresetObj)) {
                getView().setVisible(false, "btnaddline", "btndeleteline", "btnsave");
            }

            // The business object is needed later for the picker's organisation function and for
            // the cache clearing on save.
            getModel().setValue("bizobjectid",coderuleOrgEntry.get(0).getString("bizobjectid"));

            for (int i = 0; i < coderuleOrgEntry.size(); i++) {
                DynamicObject orgObj = coderuleOrgEntry.get(i);
                String orgid = orgObj.getString("orgid");
                // The loop stops at the first row without an organisation number, which covers a
                // rule with no organisation entries.
                if (StringUtils.isBlank(orgObj.get("number"))) {
                    break;
                }
                // The grid was cleared at the start, so the new row's index is i.
                model.createNewEntryRow("orgentity");
                model.setValue("orgid", orgObj.get("orgid"), i);
                model.setValue("isincludesuborg", orgObj.get("isincludesuborg"), i);

                orgSet.add(orgid);
            }
        }

        // update selected organization
        Set<Long> orgs = orgSet.stream().map(Long::valueOf).collect(Collectors.toSet());
        getModel().setValue("orgf7", orgs.toArray());
    }


    /* (non-Javadoc)
     * @see kd.bos.form.plugin.AbstractFormPlugin#propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs)
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String proName = e.getProperty().getName();
        // Only a change of the multi-select rebuilds the grid.
        if ("orgf7".equals(proName)) {
            refreshOrgEntity(e);
        }

    }

    /**
     * 选择适用组织，同步组织分录
     * @param e
     */
    private void refreshOrgEntity(PropertyChangedArgs e) {
        // 维护是否包含下级勾选状态
        DynamicObjectCollection curOrgList = getModel().getEntryEntity("orgentity");
        // Each organisation's include-sub-organisation flag is saved before the rows are cleared.
        // With rows 100 (true) and 200 (false), adding 300 gives 100 true, 200 false and 300 at
        // its default.
        Map<Long, Object> subOrgMap = new HashMap<>();
        for (DynamicObject curOrgObj : curOrgList) {
            // A row left without an organisation has no flag to keep.
            if (curOrgObj.getDynamicObject("orgid") != null) {
                subOrgMap.put(curOrgObj.getDynamicObject("orgid").getLong("id"), curOrgObj.get("isincludesuborg"));
            }
        }
        clearAllEntryRow();
        // The new value is the full selection, one entry per chosen organisation, each holding the
        // organisation under fbasedataId.
        DynamicObjectCollection orgCol = (DynamicObjectCollection)e.getChangeSet()[0].getNewValue();
        if (orgCol.size() == 0) {
            // An empty selection leaves the grid empty.
            return;
        }

        // All rows are created at once, so grid row i matches selection entry i.
        getModel().batchCreateNewEntryRow("orgentity", orgCol.size());
        int orgCount = orgCol.size();

        for (int i = 0; i < orgCount; ++i) {
            DynamicObject orgObj = orgCol.get(i);
            DynamicObject org = orgObj.getDynamicObject("fbasedataId");
            // An entry without an organisation leaves its row blank.
            if (org != null) {
                getModel().setValue("orgid", org, i);
                Object isIncludeSubOrg = subOrgMap.get(org.getLong("id"));
                // Newly chosen organisations have no saved flag and keep the default.
                if (isIncludeSubOrg != null) {
                    getModel().setValue("isincludesuborg", isIncludeSubOrg, i);
                }
            }
        }

    }

    /**
     * Builds one bos_coderule_orgentity object per grid row and saves them in one call. If the
     * grid is empty the array is empty, so after deleteEntry the rule has no organisations.
     */
    private void saveData() {
        IDataModel model = getModel();
        String codeRuleId = (String) getView().getFormShowParameter().getCustomParam(CODE_RULE_ID);
        DynamicObjectCollection list = model.getEntryEntity("orgentity");
        DynamicObject[] orgArr = new DynamicObject[list.size()];
        for (int i = 0; i < list.size(); i++) {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bos_coderule_orgentity");
            DynamicObject coderuleOrg = new DynamicObject(dt);
            // Every row carries the rule id as its id, linking it to the rule. The grid index goes
            // into seq so the order is kept.
            coderuleOrg.set("id", codeRuleId);
            coderuleOrg.set("orgid", model.getValue("orgid",i));
            coderuleOrg.set("isincludesuborg", model.getValue("isincludesuborg",i));
            coderuleOrg.set("seq",i);
            orgArr[i] = coderuleOrg;
        }
        SaveServiceHelper.save(orgArr);
        // The message goes to the parent view because this form closes after saving.
        getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CodeRuleConditionEditPlugin_0", "bos-coderule"));

        // 插入审计日志
        DynamicObject codeRuleObj = BusinessDataServiceHelper.loadSingle(codeRuleId, "bos_coderule");
        // Writes an audit log entry with the rule's name.
        AppLogUtil.insertAppLog(this.getView(), codeRuleObj, codeRuleId,
                CommonUtil.getDynamicObjProperties(codeRuleObj, "name").toString(),
                new MultiLangEnumBridge("设置受控组织", "CoderuleOrgEditPlugin_2", "bos-coderule"), "", true);

        // Pushes the pending actions to the parent view.
        getView().sendFormAction(getView().getParentView());

    }

    /**
     * update database，delete table records
     * @param id id of coderule
     */
    private void deleteEntry(String id) {
        // Deleting every stored row for this rule first lets saveData write the whole entry list
        // back. If the delete throws, the transaction is marked for rollback and the exception is
        // rethrown, so the new rows are not saved next to rows that were not removed.
        try (TXHandle handle = TX.beginRequired()) {
            try {
                SqlParameter[] param = new SqlParameter[]{new SqlParameter(":Fid", Types.CHAR, id)};
                // Removes every stored organisation row whose Fid is the rule id.
                String SQL = "delete from t_cr_apporg where Fid = ?;";
                DB.execute(DBRoute.basedata, SQL, param);
            } catch (Exception e) {
                handle.markRollback();
                throw e;
            }
        }

    }

    /**
     * Removes all organisation rows. It is used before the grid is rebuilt on load and on each
     * selection change.
     */
    private void clearAllEntryRow() {
        IDataModel model = getModel();
        model.deleteEntryData("orgentity");
    }


}
