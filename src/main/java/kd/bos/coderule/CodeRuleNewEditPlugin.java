/*
 * Drives the code-rule edit form: on open it loads an existing rule, or a copy of one, and then
 * hands field changes, card buttons and child-form results to helper objects built in initialize.
 * Toolbar items such as save, enable, disable, add and copy are dispatched in itemClick. Most
 * handlers first check an "error_tag" page-cache flag, which is set when a loaded rule lacks its
 * business object or its entries, and do nothing while it is set. Card edits, save and close
 * prompts are refused while the stored rule is enabled. Toolbar items that run through the switch
 * end by clearing the business object's entity cache and the rule's number caches.
 */
package kd.bos.coderule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.newedit.PageCacheUtil;
import kd.bos.coderule.newedit.PageChangeEntryPlugin;
import kd.bos.coderule.newedit.PageChangePlugin;
import kd.bos.coderule.newedit.PageDataPlugin;
import kd.bos.coderule.newedit.PageShowEntryPlugin;
import kd.bos.coderule.newedit.PageShowPlugin;
import kd.bos.coderule.service.cache.CodeRuleCacheMrg;
import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.coderule.util.PermUtil;
import kd.bos.coderule.util.TreeListUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Also acts as the F7 listener on the business-object field, so it can narrow the lookup list in
 * beforeF7Select.
 */
public class CodeRuleNewEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Used both as the model property key and as the control key of the business-object field.
     */
    public static final String BIZOBJECTID = "bizobjectid";

    /**
     * Page-cache key that holds "edit" after a successful disable and "view" after an enable or
     * after a preset rule is forced back to view.
     */
    public static final String CODERULEENABLECACHE = "codeRuleEnableCache";

    private static final String BOS_CODERULE = "bos-coderule";
    private static final String FORMNUM_CODERULE_EDIT = "bos_coderule_edit";

    /**
     * The helpers are null until initialize runs, and every later handler calls into them.
     */
    private PageShowPlugin pageShowPlugin;
    private PageShowEntryPlugin pageShowEntryPlugin;
    private PageChangePlugin pageChangePlugin;
    private PageChangeEntryPlugin pageChangeEntryPlugin;
    private PageDataPlugin pageDataPlugin;

    @Override
    public void initialize() {
        // Each helper gets this plugin and the same model, so they all work on one shared data
        // model.
        this.pageShowPlugin = new PageShowPlugin(this, getModel());
        this.pageShowEntryPlugin = new PageShowEntryPlugin(this, getModel());
        this.pageChangePlugin = new PageChangePlugin(this, getModel());
        this.pageChangeEntryPlugin = new PageChangeEntryPlugin(this, getModel());
        this.pageDataPlugin = new PageDataPlugin(this, getModel());

        // Clicks on "toolbarap" items are routed to itemClick.
        super.addItemClickListeners("toolbarap");
        // These controls are routed to click.
        super.addClickListeners("addcard", "delcard", "format", "valueatributeshow", "btnclosetips");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here lets beforeF7Select filter the list that opens for the business-object
        // field.
        BasedataEdit basedataEdit = this.getView().getControl(BIZOBJECTID);
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The "id" custom parameter is present when an existing rule is opened or copied. With a
        // blank id the form is a new rule, loading is skipped and init runs directly.
        String id = (String)this.getView().getFormShowParameter().getCustomParam("id");
        if(StringUtils.isNotBlank(id)) {
            String isCopyStr = (String)this.getView().getFormShowParameter().getCustomParam("iscopy");
            // Only the exact string "true" switches copy mode on; for example "TRUE" or "1" leave
            // it off.
            boolean isCopy = StringUtils.isNotBlank(isCopyStr) && isCopyStr.equals(String.valueOf(true));
            if(isCopy) {
                this.getPageCache().put("isCopy", isCopyStr);
            }

            QFilter[] qfArr = new QFilter[]{new QFilter("id", "=", id)};
            StringBuilder selectFields = new StringBuilder();
            selectFields.append("id, bizobjectid, name, splitsign, appmode, bizobjectid.number");
            // The filter condition and its description are loaded only when copying.
            if(isCopy) {
                selectFields.append(", filtercondition, conditiondesc");
            }
            selectFields.append(", ispreset");
            selectFields.append(", isserialnumber, islog, isapporg, isappcondition, isupdaterecover, ischeckcode");
            selectFields.append(", isaddview, ismatchcoderule, ismodifiable, isnonbreak, isunique, isfast");
            selectFields.append(", ruleentry.id, ruleentry.attributetype");
            selectFields.append(", ruleentry.fixval, ruleentry.format, ruleentry.attusingmode");
            selectFields.append(", ruleentry.length, ruleentry.initial, ruleentry.step");
            selectFields.append(", ruleentry.valueatribute, ruleentry.addchar, ruleentry.addstyle");
            selectFields.append(", ruleentry.cutstyle, ruleentry.issortitem, ruleentry.issplitsign, ruleentry.splitsignentry, ruleentry.isvisable");

            // Only the listed fields are loaded. If no rule matches, nothing is flagged and init
            // still runs.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_coderule", selectFields.toString(), qfArr);
            if (dynamicObject != null) {
                // 打开已有编码规则时，将业务对象置灰，不允许修改
                this.getView().setEnable(false, BIZOBJECTID);
                // The preset flag is kept in the model because the disable and enable branches of
                // itemClick read it to choose view status and tips.
                getModel().setValue("ispreset", dynamicObject.getBoolean("ispreset"));
                // 当业务对象或者规则的分录缺失时，提示用户不能编辑该规则
                Object bizobject = dynamicObject.get(BIZOBJECTID);
                Object ruleentry = dynamicObject.get("ruleentry");
                // Either gap sets error_tag, which makes this method skip init and makes later
                // handlers return early.
                if( bizobject == null ||  ruleentry == null ){
                    this.getPageCache().put("error_tag", String.valueOf(true));
                    this.getView().showErrorNotification(ResManager.loadKDString("当前编码规则数据已损坏，可能是业务对象或卡片被删除，请返回列表删除此编码规则并重新创建。", "CodeRuleNewEditPlugin_4", BOS_CODERULE, new Object[0]));
                }
            }
        }

        if(this.validateErrorTag())
            return;

        pageShowPlugin.init();
    }

    /**
     * A page cache that never had error_tag set yields null here, and "true".equals(null) is
     * false, so the form behaves normally.
     */
    private boolean validateErrorTag(){
        if(String.valueOf(true).equals(this.getPageCache().get("error_tag")))
            return true;
        return false;
    }

    @Override
    public void afterBindData(EventObject e) {
        if(this.validateErrorTag())
            return;

        // The rule data is read back from the page cache, and the toolbar is rebuilt from it.
        DynamicObject dynamicObject = PageCacheUtil.getDynamicObjectFromPageCache(this);
        // 重绘工具栏
        pageChangePlugin.rebuildItem(dynamicObject);
    }

    /**
     * 按钮
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        if(this.validateErrorTag())
            return;
        String key = ((Control)evt.getSource()).getKey();

        // The tips panel can be closed even on an enabled rule, because this check runs before
        // validateEditOperation.
        if("btnclosetips".equals(key)) {
            this.getView().setVisible(false, "flexpaneltips");
            return;
        }else if(this.validateEditOperation()){
            return;
        }

        // These keys match ignoring case, while btnclosetips above must match exactly.
        if ("addcard".equalsIgnoreCase(key)) {
            pageChangeEntryPlugin.addEntry();
        } else if ("delcard".equalsIgnoreCase(key)) {
            pageChangeEntryPlugin.delEntry();
        } else if( "format".equalsIgnoreCase(key) ) {
            pageShowEntryPlugin.showFormByFormat();
        } else if( "valueatributeshow".equalsIgnoreCase(key) ) {
            pageShowEntryPlugin.showFormByValueatribute();
        }
    }

    /**
     * Opens a fresh edit form in a new main tab in ADDNEW status, passing the business object's
     * number as "objNumber". The object must be non-null; itemClick returns before reaching this
     * when it is null.
     */
    private void openAddWindow() {
        Map<String, Object> params = new HashMap<>();
        DynamicObject bizObjectDyn = (DynamicObject) this.getModel().getValue(BIZOBJECTID);
        String number = bizObjectDyn.getString("number");
        params.put("objNumber", number);
        TreeListUtil.showForm(this.getView(), FORMNUM_CODERULE_EDIT, params, null, ShowType.MainNewTabPage, OperationStatus.ADDNEW);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if(this.validateErrorTag())
            return;

        // Results of child forms opened by this plugin or its helpers are handed to the change
        // helper.
        pageChangePlugin.changeByShowForm(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if(this.validateErrorTag())
            return;

        pageChangePlugin.changeByProperty(e);
    }

    /**
     * 工具栏
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if(this.validateErrorTag())
            return;

        // The language name is passed only to the condition form.
        String langName = RequestContext.get().getLang().name();

        DynamicObject bizobject = (DynamicObject) this.getModel().getValue(BIZOBJECTID);
        String codeRuleId = (String) this.getModel().getValue("id");

        // 当业务对象缺失时，提示用户不能编辑该规则
        if(this.getModel().getValue(BIZOBJECTID) == null){
            this.getView().showTipNotification(ResManager.loadKDString("“业务对象”不能为空。", "CodeRuleNewEditPlugin_0", BOS_CODERULE, new Object[0]));
            return;
        }

        // "%s" is filled with the operation name in the disable, enable and add branches.
        String showNotifyDescription = ResManager.loadKDString("无“编码规则”的“%s”权限，请联系管理员。", "CodeRuleNewEditPlugin_5", BOS_CODERULE, new Object[0]);
        // The item key is lower-cased, so every case label must be lower-case.
        switch (evt.getItemKey().toLowerCase()) {
            case "btn_save":
                if(this.validateEditOperation()){
                    return;
                }
                StringBuilder errMsg = new StringBuilder();
                // checkData writes its problems into errMsg. On failure nothing is saved, and the
                // return also skips clearCache.
                boolean success = pageDataPlugin.checkData(errMsg);
                if (!success) {
                    this.getView().showErrorNotification(errMsg.toString());
                    return;
                }
                // For an existing rule, any row in bos_coderule_maxserial for this rule id turns
                // the save into a confirmation. The actual save then happens in confirmCallBack
                // under "coderule_edit", which also clears the caches because this return skips
                // them.
                if (StringUtils.isNotBlank(codeRuleId)) {
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_coderule_maxserial", "id", new QFilter("coderuleid", "=", codeRuleId).toArray());
                    if (dynamicObjects.size() > 0) {
                        this.getView().showConfirm(ResManager.loadKDString("该规则下已有“最大号”数据， 是否确认修改规则？", "CodeRuleNewEditPlugin_1", "bos-coderule", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("coderule_edit", this));
                        return;
                    }
                }
                // codeRuleId is null for a rule that has never been saved.
                pageDataPlugin.save(codeRuleId, bizobject);
                // After a save, the rule-level buttons are revealed and the business object is
                // locked.
                this.getView().setVisible(true, "btn_disable", "btn_enable", "btn_org", "btn_add", "btn_copy");
                this.getView().setEnable(false, BIZOBJECTID);
                pageShowPlugin.setMoreHide();
                break;
            case "btn_org": // 编码规则生效机构
                pageShowPlugin.showFormByOrg(codeRuleId);
                break;
            case "btn_condition": // 编码规则生效条件
                pageShowPlugin.showFormCondition(codeRuleId, bizobject, langName);
                break;
            case "maxserial": // 最大号
                pageShowPlugin.showFormMaxserial(codeRuleId);
                break;
            case "intermitno": // 断号池与补号池
                pageShowPlugin.showFormIntermitno(codeRuleId);
                break;
            case "btn_option": // 规则选项
                pageShowPlugin.showFormOptional(codeRuleId);
                break;
            case "btn_new_condiiton": // 新生效条件
                pageShowPlugin.showFormNewCondition(codeRuleId, bizobject);
                break;
            case "btn_disable": // 禁用
                if(!PermUtil.validateForDisable(RequestContext.get().getCurrUserId())){
                    this.getView().showErrorNotification(String.format(showNotifyDescription, ResManager.loadKDString("禁用", "CodeRuleNewEditPlugin_6", BOS_CODERULE, new Object[0])));
                    break;
                }
                // The returned map holds a success message under the key true, or a failure
                // message under false.
                Map<Boolean, String> disableTipMap = pageDataPlugin.disable(codeRuleId);
                if (disableTipMap.containsKey(true)) {
                    // Without update permission the status is left as it was. break still leads to
                    // clearCache but skips checkFillWithZero and the preset handling below.
                    if(!PermUtil.validateForUpdate(RequestContext.get().getCurrUserId())){
                        this.getView().showTipNotification(ResManager.loadKDString("禁用成功，无“编码规则”的“修改”权限，不能进行编辑，请联系管理员。", "CodeRuleNewEditPlugin_10", BOS_CODERULE, new Object[0]));
                        break;
                    }
                    this.getView().setStatus(OperationStatus.EDIT);
                    this.getView().showSuccessNotification(disableTipMap.get(true));
                    this.getPageCache().put(CODERULEENABLECACHE, "edit");
                } else {
                    this.getView().showTipNotification(disableTipMap.get(false));
                }
                // Runs whether or not the disable succeeded.
                pageShowEntryPlugin.checkFillWithZero();
                Object preset = this.getModel().getValue("ispreset");
                // The flag counts only when it is a Boolean true; null or any other type is
                // treated as not preset.
                boolean isPreset = (preset instanceof Boolean) && (Boolean)preset;
                // A preset rule returns to VIEW even after a successful disable, with the preset
                // tips shown and the enable tip hidden.
                if(isPreset) {
                    this.getView().setStatus(OperationStatus.VIEW);
                    this.getPageCache().put(CODERULEENABLECACHE, "view");
                    this.getView().setVisible(true, "flexpaneltips");
                    this.getView().setVisible(true, "flexpresettips");
                    this.getView().setVisible(false, "flexenabletips");
                }else {
                    this.getView().setVisible(false, "flexpaneltips");
                }
                break;
            case "btn_enable": //启用
                if(!PermUtil.validateForEnable(Long.parseLong(RequestContext.get().getUserId()))){
                    this.getView().showErrorNotification(String.format(showNotifyDescription, ResManager.loadKDString("启用", "CodeRuleNewEditPlugin_7", BOS_CODERULE, new Object[0])));
                    break;
                }
                Map<Boolean, String> enableTipMap = pageDataPlugin.enable(codeRuleId);
                // On success the form goes to VIEW, and the preset flag decides which tip panels
                // appear.
                if(enableTipMap.containsKey(true)) {
                    this.getView().setStatus(OperationStatus.VIEW);
                    this.getView().showSuccessNotification(enableTipMap.get(true));
                    this.getPageCache().put(CODERULEENABLECACHE, "view");
                    this.getView().setVisible(true, "flexpaneltips");
                    Object presetOnEnable = this.getModel().getValue("ispreset");
                    boolean isPresetOnEnable = (presetOnEnable instanceof Boolean) && (Boolean)presetOnEnable;
                    if(isPresetOnEnable) {
                        this.getView().setVisible(true, "flexpresettips");
                        this.getView().setVisible(true, "flexenabletips");
                    }else {
                        this.getView().setVisible(false, "flexpresettips");
                    }
                }else {
                    this.getView().showTipNotification(enableTipMap.get(false));
                }
                break;
            case "btn_add":
                if(!PermUtil.validateForSave(Long.parseLong(RequestContext.get().getUserId()))){
                    this.getView().showErrorNotification(String.format(showNotifyDescription, ResManager.loadKDString("新增", "CodeRuleNewEditPlugin_9", BOS_CODERULE, new Object[0])));
                    // Unlike the denied disable and enable branches, this return also skips
                    // clearCache.
                    return;
                }
                openAddWindow();
                break;
            case "btn_copy": //复制
                // The same edit form is reopened with the id and iscopy "true", which
                // afterCreateNewData reads to load the rule in copy mode. On close, the callback
                // id "refresh" reaches closedCallBack.
                Map<String, Object> params = new HashMap<>();
                params.put("id", this.getModel().getValue("id"));
                params.put("iscopy","true");
                CloseCallBack closeCallBack = new CloseCallBack(this, "refresh");
                TreeListUtil.showForm(this.getView(), FORMNUM_CODERULE_EDIT, params, closeCallBack, ShowType.MainNewTabPage, OperationStatus.EDIT);
                break;
        }

        // Reached for every key, including keys with no matching case, unless an earlier branch
        // returned.
        clearCache(bizobject, codeRuleId);
    }

    /**
     * Reads the enable flag from the stored rule, not from the model. A new rule with a null id,
     * or an id with no stored row, counts as editable. When the rule is enabled it shows a tip and
     * returns true.
     */
    private boolean validateEditOperation(){
        Object codeRuleIdObj = this.getModel().getValue("id");
        if(codeRuleIdObj != null){
            DynamicObjectCollection query = QueryServiceHelper.query("bos_coderule", "enable", new QFilter("id", "=", (String)codeRuleIdObj).toArray());
            if(CollectionUtils.isNotEmpty(query)){
                DynamicObject dynamicObject = query.get(0);
                boolean enable = dynamicObject.getBoolean("enable");
                if(enable){
                    this.getView().showTipNotification(ResManager.loadKDString("启用中的编码规则，不能进行编辑相关操作，请禁用后再操作。",
                        "CodeRuleNewEditPlugin_2", BOS_CODERULE, new Object[0]));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * First drops the business object's entry from the data-entity cache by its primary key, then
     * clears the break-number, serial-number and max-serial caches stored under the rule id
     * prefix. The business object must be non-null.
     */
    private void clearCache(DynamicObject bizobject, String codeRuleId) {
        DynamicObjectType type = CodeRuleUtils.getDynamicObjectType();
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
        String entityId = (String) bizobject.getPkValue();
        cacheManager.removeByPrimaryKey(new Object[]{entityId});
        // A rule saved for the first time has no id here yet, and nothing is cached under it.
        if (codeRuleId == null) {
            return;
        }
        CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4BreakNumber(), codeRuleId);
        CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4SerialNumber(), codeRuleId);
        CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4MaxSerialNumber(), codeRuleId);
    }

    /**
     * 页面关闭处理
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if(this.validateErrorTag())
            return;
        // While the stored rule is enabled, the form closes without asking about unsaved changes.
        if(this.validateEditOperation()){
            return;
        }
        // Unchanged data closes without a prompt. Changed data cancels this close and asks first,
        // unless the "close" flag has already been set.
        if(this.getPageCache().get("close") == null && this.getModel().getDataChanged()) {
            e.setCancel(true);
            this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？", "CodeRuleNewEditPlugin_3", BOS_CODERULE, new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("continue_close", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
        super.confirmCallBack(messageboxclosedevent);
        String callBackId = messageboxclosedevent.getCallBackId();
        // Only Yes acts. On No the form stays open, because the earlier close was cancelled.
        if("continue_close".equals(callBackId) && messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
            // The flag must be set before close(), so that beforeClosed, triggered again by that
            // call, finds it non-null and does not prompt a second time.
            this.getPageCache().put("close", "");
            this.getView().close();
        } else if("coderule_edit".equals(callBackId) && messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
            // Saves the values currently in the model once the user accepts changing a rule that
            // already has max-serial data, and drops the caches as the toolbar save does.
            pageDataPlugin.save((String) this.getModel().getValue("id"), (DynamicObject) this.getModel().getValue(BIZOBJECTID));
            clearCache((DynamicObject) this.getModel().getValue(BIZOBJECTID), (String) this.getModel().getValue("id"));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The F7 field opens a list, so its show parameter is a ListShowParameter.
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // 模型类型为“单据”或“基础资料”的业务对象
        QFilter modelType = new QFilter("modeltype", "in", new String[]{"BaseFormModel", "BillFormModel"});
        // “是模板”为否
        QFilter isTemplate = new QFilter("istemplate", "=", false);
        // “可生成编码”为是
        QFilter supportCodeRule = new QFilter("codenumber", "=", "1");
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(modelType);
        qFilters.add(isTemplate);
        qFilters.add(supportCodeRule);
        // These three conditions are set as the lookup list's filters.
        listShowParameter.getListFilterParameter().setQFilters(qFilters);
    }
}
