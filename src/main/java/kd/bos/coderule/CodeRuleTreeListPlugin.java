/*
 * Drives the code-rule list page. It handles toolbar clicks, double clicks and hyperlinks on the
 * "billlistap" list, opens the rule edit form read-only or editable depending on the enable and
 * preset flags, and performs enable, delete, cache clearing and the switch of rules to
 * high-reliability ("isfast") mode. Delete and upgrade run in two steps: beforeItemClick shows a
 * confirm box with a callback id, and confirmCallBack re-reads the current selection and does the
 * work. Forms opened with the "refresh" close callback make closedCallBack reload the list. A
 * nested data provider prefixes the names of fast rules on each page of list data, and
 * afterDoOperation post-processes the break-number check and disable operations.
 */
package kd.bos.coderule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.adaptor.CodeRuleSigner;
import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.coderule.service.cache.CodeRuleCacheMrg;
import kd.bos.coderule.util.AppLogUtil;
import kd.bos.coderule.util.CodeRuleFastUtil;
import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.coderule.util.CommonUtil;
import kd.bos.coderule.util.PermUtil;
import kd.bos.coderule.util.TreeListUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 *
 * 编码规则主页面插件
 *
 */
public class CodeRuleTreeListPlugin extends AbstractCodeRuleTreeListPlugin {
    /**
     * Form id of the rule edit page. It is opened in VIEW, EDIT or ADDNEW status by double click,
     * hyperlink, copy and add, always as a new main tab.
     */
    private static final String FORMNUM_CODERULE_EDIT = "bos_coderule_edit";
    /**断号检测util页面*/
    private static final String INTERMITNO_UTIL = "bos_intermitno_util";
    /**
     * Column that links the segment, break-number and max-serial records to a rule id; it is used
     * in every filter that selects those records for one or more rules.
     */
    private static final String SQL_FIELD_CODERULEID = "coderuleid";
    /**
     * Entity holding max-serial records. The "maxserial" button lists it, and deleteMaxserial
     * reads its sortitemvalue column before deleting the rows.
     */
    private static final String TABLE_BOS_CODERULE_MAXSERIAL = "bos_coderule_maxserial";
    private static final String FIELD_PROPERTY_ENABLE = "enable";
    private static final String FIELD_PROPERTY_PRESET = "ispreset";
    /**
     * Comma-joined field list, so that one query returns both flags used to choose between view
     * and edit status.
     */
    private static final String FIELD_PROPERTY_ENABLE_PRESET = "enable,ispreset";
    //资源id
    private static final String BOS_CODERULE = "bos-coderule";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

    }

    // 双击事件
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Cancels the default double-click handling so that the only form opened is the one chosen
        // below.
        evt.setCancel(true);
        Map<String, Object> params = new HashMap<>();
        BillList billList = (BillList) this.getControl("billlistap");
        // The focused row's primary key is cast to String. Rule ids are handled as strings
        // throughout this class, including in the QFilters and in the id arrays built from
        // selected rows.
        String id = (String) billList.getFocusRowPkId();
        // The flags are read again from the database instead of the list row, so a rule deleted
        // since the list loaded gives null and only a refresh hint is shown.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(billList.getEntityType().getName(), FIELD_PROPERTY_ENABLE_PRESET, new QFilter("id", "=", id).toArray());
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CodeRuleTreeListPlugin_40", BOS_CODERULE));
            return;
        }
        boolean enable = dynamicObject.getBoolean(FIELD_PROPERTY_ENABLE);
        boolean preset = dynamicObject.getBoolean(FIELD_PROPERTY_PRESET);

        // The "refresh" action id makes closedCallBack reload the list when the edit tab closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "refresh");
        params.put("id", id);
        // 预置规则不能修改
        if (enable || preset) {
            // An enabled or preset rule opens read-only. Only a rule that is both disabled and not
            // preset opens in EDIT, e.g. enable=false and preset=true still gives VIEW.
            TreeListUtil.showForm(this.getView(), FORMNUM_CODERULE_EDIT, params, closeCallBack,
                ShowType.MainNewTabPage, OperationStatus.VIEW);
        } else {
            TreeListUtil.showForm(this.getView(), FORMNUM_CODERULE_EDIT, params, closeCallBack,
                ShowType.MainNewTabPage, OperationStatus.EDIT);
        }

    }

    /**
     * 列表工具栏按钮点击前
     */
    public void beforeItemClick(BeforeItemClickEvent beforeitemclickevent) {
        // Checks the selection size for each button, collects the selected ids, then dispatches on
        // the item key. Some branches cancel the event so the platform's default handling does not
        // also run.
        String itemkey = beforeitemclickevent.getItemKey();
        BillList billList = getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        TreeView systeTtree = (TreeView)this.getControl("subsystemtree");
        systeTtree.getTreeState().getFocusNode();
        // With nothing selected, every button except add, refresh and exit stops here. Only the
        // listed keys show the "select data" tip; any other key returns silently, and the event is
        // not cancelled.
        if (!"btn_add".equals(itemkey) && !"btn_reflesh".equals(itemkey) && !"btn_exit".equals(itemkey)
                && rows.size() == 0) {
            if ("btn_delete".equals(itemkey)
                    || "btn_org".equals(itemkey)
                    || "baritem_clearcache".equals(itemkey)
                    || "log".equals(itemkey)
                    || "maxserial".equals(itemkey)
                    || "intermitno".equals(itemkey)
                    || "growup".equals(itemkey)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要执行的数据。", "CodeRuleTreeListPlugin_0", BOS_CODERULE));
            }
            return;
        }
        // These four actions read only ids[0], so a multi-row selection is refused. Delete is not
        // in this list and accepts many rows.
        if (("btn_org".equals(itemkey) || "btn_seqsegment".equals(itemkey) || "btn_enable".equals(itemkey) || "btn_copy".equals(itemkey))
                && rows.size() > 1) {
            this.getView().showTipNotification(
                ResManager.loadKDString("只能选择一条编码规则。", "CodeRuleTreeListPlugin_1", BOS_CODERULE));
            return;
        }
        Map<String, Object> params = new HashMap<>();

        // ids follows the iteration order of the selected rows, so for single-record actions
        // ids[0] is the only selected row.
        String[] ids = new String[rows.size()];
        int i = 0;
        for (ListSelectedRow row : rows) {
            ids[i++] = (String)row.getPrimaryKeyValue();
        }

        // Shared permission-error template; its %s receives the localized action name (add, delete
        // or enable) in the branches below.
        String showNotifyDescription = ResManager.loadKDString("无“编码规则”的“%s”权限，请联系管理员。", "CodeRuleNewEditPlugin_5", BOS_CODERULE);
        switch (itemkey) {
            case "btn_reflesh":
                // The default refresh is cancelled and the list data is reloaded by
                // simulateTreeNodeClick instead.
                beforeitemclickevent.setCancel(true);
                simulateTreeNodeClick(billList, systeTtree);
                break;
            case "btn_add":
                // Permission checks use the current user's id from RequestContext parsed as a
                // long. A failed check shows an error and leaves the switch without opening
                // anything.
                if (!PermUtil.validateForSave(Long.parseLong(RequestContext.get().getUserId()))) {
                    this.getView().showErrorNotification(
                            String.format(showNotifyDescription, ResManager.loadKDString("新增", "CodeRuleNewEditPlugin_9", BOS_CODERULE)));
                    break;
                }
                openAddWindow();
                break;
            case "btn_delete":
                if (!PermUtil.validateForDelete(Long.parseLong(RequestContext.get().getUserId()))) {
                    this.getView().showErrorNotification(
                            String.format(showNotifyDescription, ResManager.loadKDString("删除", "CodeRuleNewEditPlugin_8", BOS_CODERULE)));
                    break;
                }
                // Delete only asks for confirmation here. The rows are re-read and deleted in
                // confirmCallBack when "delete_confirm" returns Yes. The count placeholder gets
                // the selection size, e.g. 3 selected rows show 3.
                this.getView().showConfirm(
                        String.format(ResManager.loadKDString("删除选中的%1$s条记录后将无法恢复\r\n确定要删除该记录吗？", "CodeRuleTreeListPlugin_30", BOS_CODERULE, new Object[0]), rows.size()),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_confirm", this));
                break;
            case "btn_enable":
                if (!PermUtil.validateForEnable(Long.parseLong(RequestContext.get().getUserId()))) {
                    this.getView().showErrorNotification(
                            String.format(showNotifyDescription, ResManager.loadKDString("启用", "CodeRuleNewEditPlugin_7", BOS_CODERULE)));
                    break;
                }
                // Enable runs at once, without a confirm box, and the list is reloaded afterwards
                // so the new status shows.
                beforeitemclickevent.setCancel(true);
                enable(ids);// 启用
                simulateTreeNodeClick(billList, systeTtree);
                break;
            case "baritem_clearcache":// 清理缓存
                clearCache(ids);
                break;
            case "btn_org":// 组织范围
                params.put("codeRuleId", ids[0]);
                TreeListUtil.showForm(this.getView(), "bos_coderule_org", params, null,
                    ShowType.Modal, OperationStatus.VIEW);
                break;
            case "btn_seqsegment":// "顺序号段"
                // The full rule is loaded only to reach its business object, whose number is
                // passed to the segment form as dynamicObjectType.
                DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(ids[0], "bos_coderule");
                DynamicObject bizobject = (DynamicObject)codeRule.get("bizObjectId");
                params.put("dynamicObjectType", bizobject.getString("number"));
                params.put("coderuleId", ids[0]);
                // A null close callback means the list is not reloaded when the segment form
                // closes.
                showSeqsegmentForm("bos_coderuleseqsegment", params, null, ShowType.Modal, ids[0]);
                break;
            case "btn_copy":// 复制
                params.put("id", ids[0]);
                // The edit form receives the source rule's id together with the flag "true" as a
                // string, and opens in EDIT status.
                params.put("iscopy", "true");
                CloseCallBack closeCallBack = new CloseCallBack(this, "refresh");
                TreeListUtil.showForm(getView(), FORMNUM_CODERULE_EDIT, params, closeCallBack,
                    ShowType.MainNewTabPage, OperationStatus.EDIT);
                break;
            case "maxserial":// "最大号"
                // These keys are not in the single-record check above, so checkSelected refuses
                // more than one row here. On refusal the event is cancelled.
                if (checkSelected(ids)) {
                    QFilter qFilter = new QFilter("coderuleid", "=", ids[0]);
                    Map<String, Object> customParams = new HashMap<>(1);
                    customParams.put("coderuleid", ids[0]);
                    // The page id, button key and rule id are concatenated into one identifier,
                    // e.g. page "p1" and rule "42" give "p1maxserial42".
                    String unionId = this.getView().getPageId() + "maxserial" + ids[0];
                    CodeRuleUtils.openBillFormListSingle(this, TABLE_BOS_CODERULE_MAXSERIAL,
                            Collections.singletonList(qFilter), unionId, customParams, ResManager.loadKDString("最大号", "CodeRuleTreeListPlugin_38", BOS_CODERULE));
                } else {
                    beforeitemclickevent.setCancel(true);
                }
                break;
            case "intermitno": // "断号"
                if (checkSelected(ids)) {
                    QFilter qFilter = new QFilter("coderuleid", "=", ids[0]);
                    Map<String, Object> customParams = new HashMap<>(1);
                    customParams.put("coderuleid", ids[0]);
                    String unionId = this.getView().getPageId() + "intermitno" + ids[0];
                    CodeRuleUtils.openBillFormListSingle(this, "bos_coderule_intermitno",
                            Collections.singletonList(qFilter), unionId, customParams,
                            ResManager.loadKDString("断号", "CodeRuleTreeListPlugin_39", BOS_CODERULE));
                } else {
                    beforeitemclickevent.setCancel(true);
                }
                break;
            case "log":
                if (checkSelected(ids)) {
                    // Filters the operation log to entries for bos_coderule whose description
                    // contains the localized "rule ID:<id>" text, matched with like and % on both
                    // sides.
                    QFilter qFilter = new QFilter("bizobj", "=", "bos_coderule").and(
                            new QFilter("opdescriptione", "like", "%" + String.format(
                                    ResManager.loadKDString("编码规则ID:%s", "CodeRuleTreeListPlugin_8", BOS_CODERULE), ids[0]) + "%"));
                    CodeRuleUtils.openBillFormList(this, "bos_log_operation_web", Arrays.asList(qFilter.toArray()));
                } else {
                    beforeitemclickevent.setCancel(true);
                }
                break;
            case "growup":
                // 高可靠模式切换
                if (ArrayUtils.isEmpty(ids)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择要执行的数据。", "CodeRuleTreeListPlugin_0", BOS_CODERULE));
                    beforeitemclickevent.setCancel(true);
                    break;
                }
                // 是否已经是高可靠模式，已经是的话，提示
                if (isFast(ids)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前已是高可靠模式，无需再次变更。", "CodeRuleUpgradeTreeListPlugin_11", BOS_CODERULE));
                    beforeitemclickevent.setCancel(true);
                    break;
                }
                // growup only shows the confirm box; the switch itself runs in confirmCallBack
                // under "upgrade_comfirm".
                this.growup();
                break;
            default:
                break;
        }
    }

    /**
     * Loads the rules from the cache by id and returns false at the first one whose isfast is
     * false; otherwise returns true, which also happens when the cache returns no rules.
     */
    private boolean isFast(String[] ids) {
        Map<Object, DynamicObject> codeRuleMap =
                BusinessDataServiceHelper.loadFromCache(ids, "bos_coderule");
        for (DynamicObject codeRule : codeRuleMap.values()) {
            if (!codeRule.getBoolean("isfast")) {
                return false;
            }
        }
        return true;
    }

    /**
     * 切高可靠规则
     */
    private void growup() {
        // Reads the selection again; with nothing selected it returns without showing any prompt.
        ListSelectedRowCollection rows = this.getSelectedRows();
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        // 提示作用
        String updateTips = ResManager.loadKDString("编码规则将变更为高可靠模式，请确认是否变更。\r\n说明：高可靠模式是牺牲一定的性能，将发号记录磁盘，在存储节点宕机恢复后，能还原宕机前的发号信息，依次做到连续性发号。"
                , "CodeRuleUpgradeTreeListPlugin_10", BOS_CODERULE);
        // 自定义按钮显示文字
        Map<Integer, String> btnNamesMaps = new HashMap<>(2);
        // 取消
        btnNamesMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "CodeRuleUpgradeTreeListPlugin_2", "bos-coderule"));
        // 下一步
        btnNamesMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("下一步",
                "CodeRuleUpgradeTreeListPlugin_3", "bos-coderule"));


        // This callback id must match, character for character, the string compared in
        // confirmCallBack, or the upgrade never runs.
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("upgrade_comfirm",this);
        this.getView().showConfirm(updateTips, this.getModel().getChangeDesc(), MessageBoxOptions.OKCancel,
                ConfirmTypes.Save, confirmCallBackListener, btnNamesMaps);
    }

    /**
     * 模仿光标点击
     *
     * @param billList     billList
     * @param systeTtree   systeTtree
     */
    protected void simulateTreeNodeClick(BillList billList, TreeView systeTtree) {
        // Both parameters are ignored here; the method only reloads the list data. It is
        // protected, so subclasses can override it.
        billList.refreshData();
    }

    /**
     * 检测选择的规则中是否有未开启断号补偿的
     *
     * @param ids
     * @return 如果有未开启断号补偿的，返回true
     */
    private boolean checkIntermitNoDetectUtil(String[] ids) {
        // Each id is loaded on its own. Rules that are disabled (enable 0) or lack isnonbreak are
        // collected by name, and any such rule shows one tip and returns true, which stops the
        // detection page from opening.
        List<String> strs = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(id, "bos_coderule");
            // 禁用或者不支持断号补偿，
            if (codeRule.getInt("enable") == 0 || !codeRule.getBoolean("isnonbreak")) {
                strs.add(codeRule.getString("name"));
            }
        }
        if (strs.isEmpty()) {
            return false;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "“断号补偿”为“启用”，且“使用状态”为“可用”的编码规则，才允许“断号检测”。",
                    "CodeRuleTreeListPlugin_10", BOS_CODERULE));
            return true;
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink navigation so that only the form chosen below opens.
        args.setCancel(true);
        BillList billList = this.getControl("billlistap");
        Map<String, Object> params = new HashMap<>();
        params.put("id", billList.getFocusRowPkId());
        // 无编辑权限，打开详情界面
        if (!PermUtil.validateForUpdate(Long.parseLong(RequestContext.get().getUserId()))) {
            TreeListUtil.showForm(this.getView(), FORMNUM_CODERULE_EDIT, params, null,
                    ShowType.MainNewTabPage, OperationStatus.VIEW);
            return;
        }
        // The key for the flag query comes from the current selected row info, while the form
        // parameter above uses the focused row key.
        Object primaryKeyValue = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(billList.getEntityType().getName(),
                FIELD_PROPERTY_ENABLE_PRESET,new QFilter("id","=",primaryKeyValue.toString()).toArray());
        // An empty result means the rule was deleted after the list loaded, so a refresh hint is
        // shown instead of a form.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CodeRuleTreeListPlugin_40", BOS_CODERULE));
            return;
        }
        boolean enable = dynamicObjects.get(0).getBoolean(FIELD_PROPERTY_ENABLE);
        boolean preset = dynamicObjects.get(0).getBoolean(FIELD_PROPERTY_PRESET);
        CloseCallBack closeCallBack = new CloseCallBack(this, "refresh");
        // 预置规则不能修改
        if (enable || preset) {
            TreeListUtil.showForm(this.getView(), FORMNUM_CODERULE_EDIT, params, closeCallBack,
                    ShowType.MainNewTabPage, OperationStatus.VIEW);
        } else {
            TreeListUtil.showForm(this.getView(), FORMNUM_CODERULE_EDIT, params, closeCallBack,
                    ShowType.MainNewTabPage, OperationStatus.EDIT);
        }
    }

    /**
     * 操作后事件：清除选择、打开断号检测、替换禁用错误信息中的编码
     *
     * @param evet 操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evet) {
        String operateKey = evet.getOperateKey();
        // The "donothing" operation only clears the list selection; no other handling follows.
        if ("donothing".equals(operateKey)) {
            BillList billList = this.getView().getControl("billlistap");
            billList.clearSelection();
            return;
        }
        // After a successful interno_check, the selected ids are joined with commas, e.g. "11,12",
        // and passed to the break-number detection page. This happens only when
        // checkIntermitNoDetectUtil finds no disabled rule and no rule without break-number
        // compensation.
        if ("interno_check".equals(operateKey)) {
            if (evet.getOperationResult().isSuccess()) {
                BillList billList = getView().getControl("billlistap");
                ListSelectedRowCollection rows = billList.getSelectedRows();
                Map<String, Object> params = new HashMap<>();

                String[] ids = new String[rows.size()];
                int i = 0;
                for (ListSelectedRow row : rows) {
                    ids[i++] = (String)row.getPrimaryKeyValue();
                }
                // 检测是否开启断号补偿，没有则提示
                if (!checkIntermitNoDetectUtil(ids)) {
                    params.put("selectedCodeRuleIds", StringUtils.join(ids, ","));
                    CodeRuleUtils.showForm(this, INTERMITNO_UTIL, ResManager.loadKDString("断号检测", "CodeRuleTreeListPlugin_11",
                            "bos-coderule"), params, null);
                }
            }
        } else if (StringUtils.equals("disable", operateKey)) {
            // 主要为了对禁用操作中错误信息中编码替换为名称
            OperationResult operationResult = evet.getOperationResult();
            // For disable, the errors and validation infos are gathered; with none, nothing is
            // rewritten.
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            if (CollectionUtils.isEmpty(operateInfos)) {
                return;
            }
            // The event source is cast to StatusConvert to get the rows the operation actually ran
            // on.
            StatusConvert source = (StatusConvert)evet.getSource();
            ListSelectedRowCollection listSelectedData = source.getListSelectedData();
            if (CollectionUtils.isEmpty(listSelectedData)) {
                return;
            }
            // nameMap maps each primary key to [number, name] for rewriting messages.
            // replaceNameMap maps the key to the name and keeps selection order for the result's
            // bill numbers.
            Map<Object, List<String>> nameMap = new HashMap<>(listSelectedData.size());
            // 结果中的单据号以名称显示
            Map<Object, String> replaceNameMap = new LinkedHashMap<>(listSelectedData.size());
            for (ListSelectedRow selectedRow : listSelectedData) {
                List<String> numberAndName = new ArrayList<>(2);
                numberAndName.add(selectedRow.getNumber());
                numberAndName.add(selectedRow.getName());
                nameMap.put(selectedRow.getPrimaryKeyValue(), numberAndName);
                replaceNameMap.put(selectedRow.getPrimaryKeyValue(), selectedRow.getName());
            }
            for (IOperateInfo operateInfo : operateInfos) {
                // OperateErrorInfo才能set值
                if (!(operateInfo instanceof OperateErrorInfo)) {
                    continue;
                }
                // Infos whose key is not among the selected rows get no list back and are left as
                // they are.
                List<String> numberAndName = nameMap.get(operateInfo.getPkValue());
                if (CollectionUtils.isEmpty(numberAndName) || numberAndName.size() < 2) {
                    continue;
                }
                String message = operateInfo.getMessage();
                // Blank numbers or names are skipped, so the message is changed only when both
                // values are present.
                if (StringUtils.isBlank(numberAndName.get(0)) || StringUtils.isBlank(numberAndName.get(1))) {
                    continue;
                }
                // Every occurrence of the number is replaced by the name, e.g. "R001 is in use"
                // with name "Sales" becomes "Sales is in use".
                String replaceMessage = message.replace(numberAndName.get(0), numberAndName.get(1));
                ((OperateErrorInfo) operateInfo).setMessage(replaceMessage);
            }
            // The result's bill numbers become rule names, so the result display lists names
            // instead of numbers.
            operationResult.setBillNos(replaceNameMap);
        }
    }

    /**
     * 顺序号段
     *
     * @param formId formId
     * @param params params
     * @param closeCallBack closeCallBack
     * @param showType showType
     * @param coderuleId coderuleId
    */
    private void showSeqsegmentForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack,
                                    ShowType showType, String coderuleId) {
        // Builds the show parameter for the segment form; the custom parameters are attached only
        // when non-null.
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        if (params != null) {
            param.setCustomParams(params);
        }
        QFilter[] qfArr = new QFilter[1];
        qfArr[0] = new QFilter(SQL_FIELD_CODERULEID, "=", coderuleId);
        // Looks up existing segment records for this rule. When one exists, the form opens that
        // record (the first found) in EDIT; otherwise the parameter keeps its default status and
        // no pk.
        DynamicObject[] coderuleSeqsegment = BusinessDataServiceHelper.load("bos_coderuleseqsegment", "id,", qfArr);
        if (coderuleSeqsegment != null && coderuleSeqsegment.length > 0) {
            //顺序号段信息已存在
            param.setPkId(coderuleSeqsegment[0].get("id"));
            param.setStatus(OperationStatus.EDIT);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);

    }

    /**
     * Deletes the rules through the bos_coderule entity type. The success tip appears only for a
     * full delete, since a partial delete has already shown the count summary in confirmCallBack.
     */
    private void delete(String[] ids, boolean allDelete) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("bos_coderule");
        DeleteServiceHelper.delete(type, ids);
        if (allDelete) {
            this.getView().showSuccessNotification(
                ResManager.loadKDString("删除成功。", "CodeRuleTreeListPlugin_12", BOS_CODERULE));
        }
    }


    /**
     * 启用
     *
     * @param ids ids
     */
    private void enable(String[] ids) {
        // Only the first id is used; beforeItemClick lets enable through only with exactly one
        // selected row.
        String codeRuleId = ids[0];

        // The enable field is compared as the string "1" through equals on the raw field value.
        String enable_status = "1";

        QFilter curRuleFiler = new QFilter("id", "=", codeRuleId);
        QFilter[] qFilter = new QFilter[] {curRuleFiler};
        DynamicObject[] col =
            BusinessDataServiceHelper.load("bos_coderule", "id, bizobjectid, enable,name", qFilter);
        if (col == null || col.length == 0) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("当前数据已不存在。", "CodeRuleTreeListPlugin_13", BOS_CODERULE));
            return;
        }
        DynamicObject coderule = col[0];
        // Joins the ids of the loaded rows with "、"; the filter selects one id, so this is that
        // rule's id, used as the key in the application log.
        String coderuleIds = Arrays.stream(col).map(x -> x.getString("id")).collect(Collectors.joining("、"));

        // An already enabled rule gets a tip and a log entry, and nothing is updated.
        if (enable_status.equals(coderule.get(FIELD_PROPERTY_ENABLE))) {
            this.getView().showTipNotification(
                ResManager.loadKDString("数据已为可用状态。", "CodeRuleTreeListPlugin_37", BOS_CODERULE));
            // 添加应用日志
            AppLogUtil.insertAppLog(this.getView(), coderule, coderuleIds,
                CommonUtil.getDynamicObjProperties(coderule, "name").toString(),
                new MultiLangEnumBridge("启用规则", "CodeRuleTreeListPlugin_15", BOS_CODERULE),
                ResManager.loadKDString("数据未禁用，不能启用", "CodeRuleTreeListPlugin_16", BOS_CODERULE));
            return;
        }

        DynamicObject bizobject = (DynamicObject)coderule.get("bizobjectid");
        String bizObjectId = bizobject.getString("id");
        // isDuplicateCodeRule returns a message when another rule conflicts for the same business
        // object; a non-blank message blocks enabling.
        String msg = CodeRuleUtils.isDuplicateCodeRule(bizObjectId, codeRuleId, null, null);
        if (StringUtils.isNotBlank(msg)) {
            this.getView().showErrorNotification(msg);
            return;
        }
        // The flag is set with a direct SQL update on the rule table by fid, through DB.update on
        // the basedata route, rather than by saving the entity.
        String sql = String.format("update %s set fenable = '1' where fid = ? ", "t_cr_coderule");
        // If the update throws, the transaction is marked for rollback and the exception is
        // rethrown, so the success message, log and cache clearing below do not run.
        try (TXHandle h = TX.required()) {
            try {
                DB.update(DBRoute.basedata, sql, new Object[] {codeRuleId});
            } catch (Exception ex) {
                h.markRollback();
                throw ex;
            }
        }
        // The success message is wrapped in a LocaleString and shown in the current locale.
        LocaleString msgLocale =
            new LocaleString(ResManager.loadKDString("启用成功。", "CodeRuleTreeListPlugin_17", BOS_CODERULE));
        // 启用成功
        this.getView().showSuccessNotification(msgLocale.getLocaleValue());
        AppLogUtil.insertAppLog(this.getView(), coderule, coderuleIds,
            CommonUtil.getDynamicObjProperties(coderule, "name").toString(),
            new MultiLangEnumBridge("启用规则", "CodeRuleTreeListPlugin_15", BOS_CODERULE),
            ResManager.loadKDString("启用成功", "CodeRuleTreeListPlugin_18", BOS_CODERULE));

        // 启用状态清缓存
        DynamicObjectType type = CodeRuleUtils.getDynamicObjectType();
        // The rule-type entity cache entry keyed by the business object id is removed, and the
        // break-number, serial and max-serial caches are cleared by the rule id prefix, so cached
        // values for this rule are dropped after enabling.
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
        cacheManager.removeByPrimaryKey(new Object[] {bizObjectId});
        CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4BreakNumber(),codeRuleId);
        CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4SerialNumber(),codeRuleId);
        CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4MaxSerialNumber(),codeRuleId);
    }



    /**
     * 清缓存
     */
    private void clearCache(String[] ids) {
        // 清理编码规则缓存
        CodeRuleUtils.clearCache(ids);
        // All selected ids are passed to CodeRuleUtils.clearCache, and the success tip is shown
        // right after that call returns.
        this.getView().showSuccessNotification(
            ResManager.loadKDString("清理编码规则缓存成功。", "CodeRuleTreeListPlugin_19", BOS_CODERULE));
    }

    /** 
     * 弹出新增界面
     */
    private void openAddWindow() {
        // Reads the focused tree node to preset the business object on the new rule.
        TreeView systeTtree =  (TreeView)this.getControl("subsystemtree");
        Map<String, Object> map = systeTtree.getTreeState().getFocusNode();
        Map<String, Object> params = new HashMap<>();
        if (null != map) {
            // Only a node id whose part before "_split_" is "3" passes an objId, e.g.
            // "3_split_abc" gives objId "abc". Any other node, or no focus, opens the add form
            // without it.
            if (null != map.get("id") && "3".equals(String.valueOf(map.get("id")).split("_split_")[0])) {
                String objId = String.valueOf(map.get("id")).split("_split_")[1];
                params.put("objId", objId);
            }
        }

        CloseCallBack closeCallBack = new CloseCallBack(this, "refresh");
        TreeListUtil.showForm(getView(), FORMNUM_CODERULE_EDIT, params, closeCallBack, ShowType.MainNewTabPage,
                OperationStatus.ADDNEW);

    }

    /** 
     * 动态表单--关闭动态表单后(刷新列表数据)
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only the "refresh" action id reloads the list; other close callbacks are ignored here.
        if ("refresh".equals(e.getActionId())) {
            BillList billList = (BillList)this.getView().getControl("billlistap");
            billList.refresh();
        }
    }

    /**
     * 弹出信息框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        // The base class handles the event first; then both callback ids are checked
        // independently.
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // The delete path re-reads the current selection rather than the rows seen when the
        // confirm box was opened.
        if (callBackId.equals("delete_confirm") && mbce.getResult().equals(MessageBoxResult.Yes)) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            String[] ids = new String[rows.size()];
            int i = 0;
            for (ListSelectedRow row : rows) {
                ids[i++] = (String) row.getPrimaryKeyValue();
            }
            String selectFields = "id,bizobjectid,name,ispreset";
            // 筛选条件
            QFilter[] filters = {new QFilter("id", "in", ids)};
            // Only rules that still exist are processed; if none remain, nothing is deleted and no
            // message is shown.
            DynamicObjectCollection bizCol = QueryServiceHelper.query("bos_coderule", selectFields, filters);
            if (bizCol == null || bizCol.size() == 0) {
                return;
            }
            List<String> notPresetIds = new ArrayList<>();
            StringBuilder presetTips = new StringBuilder();
            String type = CodeRuleCacheMrg.getType4EntityCodeRules();
            StringBuilder sbRuleNames = new StringBuilder() ;
            for (DynamicObject biz : bizCol) {
                String id = biz.getString("id");
                // Caches are cleared for every selected rule, including preset ones that are not
                // deleted below.
                CodeRuleCacheMrg.clearCache(type, biz.getString("bizobjectid"));
                CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4BreakNumber(),id);
                CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4SerialNumber(),id);
                // Preset rules each add a failure line to the tips; the others go to notPresetIds
                // and to the comma-separated name list used in the log.
                if (biz.getBoolean(FIELD_PROPERTY_PRESET)) {
                    presetTips.append(biz.getString("name"))
                        .append(ResManager.loadKDString("编码规则删除失败：", "CodeRuleTreeListPlugin_43", BOS_CODERULE))
                        .append(ResManager.loadKDString("预置规则禁止删除。", "CodeRuleTreeListPlugin_41", BOS_CODERULE))
                        .append(System.getProperty("line.separator"));
                } else {
                    notPresetIds.add(id);
                    if(sbRuleNames.length() > 0){
                        sbRuleNames.append(',');
                    }
                    sbRuleNames.append(biz.getString("name"));
                }
            }
            String ruleNames = sbRuleNames.toString();
            boolean allDelete = true;
            // A single preset rule gets only a tip and nothing is deleted. With several rules and
            // some preset, a summary is shown and allDelete becomes false, e.g. 5 selected and 2
            // preset give total 5, success 3, failed 2.
            if (ids.length == 1 && notPresetIds.size() == 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("预置规则禁止删除。", "CodeRuleTreeListPlugin_41", BOS_CODERULE));
                return;
            } else if (ids.length > 1 && ids.length > notPresetIds.size()) {
                allDelete = false;
                int total = ids.length;
                int success = notPresetIds.size();
                int failed = total - success;
                String tips =
                    String.format(ResManager.loadKDString("共%1s个规则，删除成功%2s个，失败%3s个", "CodeRuleTreeListPlugin_42", BOS_CODERULE, new Object[0]),
                        total, success, failed);
                this.getView().showMessage(tips, presetTips.toString(), MessageTypes.Default);
            }
            // 删除规则有关系的数据
            ids = notPresetIds.toArray(new String[0]);
            // From here on, ids holds only the non-preset rules. Their break-number rows, then
            // max-serial data, then the rules themselves are deleted in that order.
            QFilter codeRuleFilter = new QFilter(SQL_FIELD_CODERULEID, "in", ids);
            filters = new QFilter[] {codeRuleFilter};
            // 删除断号表数据
            DeleteServiceHelper.delete("bos_coderule_intermitno", filters);
            // 删除最大号
            deleteMaxserial(filters, ids);
            // 删除规则
            delete(ids, allDelete);
            // The operation log records the names of the deleted rules joined with commas.
            OpLogAppInfo appLogInfo = new OpLogAppInfo();
            appLogInfo.setOpName("ruleCodeOp", new MultiLangEnumBridge("删除", "CodeRuleTreeListPlugin_26", BOS_CODERULE));
            // 删除%s成功。
            appLogInfo.setOpDesc(new MultiLangEnumBridge("删除%s成功", "CodeRuleTreeListPlugin_36", BOS_CODERULE),new String[] {ruleNames});
            CodeRuleUtils.waitLog(appLogInfo);
            // 清除选择项
            billList.clearSelection();
            // The selection is cleared before the reload so that deleted rows are not left
            // selected.
            billList.refresh();
        }

        if (callBackId.equals("upgrade_comfirm") && mbce.getResult().equals(MessageBoxResult.Yes)) {
            // The selection is read again when the user confirms the upgrade.
            List<String> codeRuleIds = getUpgradeCodeRuleId();
            boolean isSuccess = true;
            try {
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("编码规则模式切换中", "CodeRuleUpgradeConfirmPlugin_5", "bos-coderule")));
                // Loading is shown around the upgrade; any exception hides it and shows the
                // failure form instead of the success form.
                upgrade(codeRuleIds);
                this.getView().hideLoading();
                showFormForUpgradeComplete(true, ResManager.loadKDString("编码规则已变更为高可靠模式，请到相应业务模块体验新的编码效果。", "CodeRuleUpgradeConfirmPlugin_6", "bos-coderule"),
                        ResManager.loadKDString("编码规则-高可靠变更完成", "CodeRuleTreeListPlugin_34", "bos-coderule"));
            } catch (Exception e) {
                isSuccess = false;
                this.getView().hideLoading();
                showFormForUpgradeComplete(false, ResManager.loadKDString("编码规则模式切换失败，请稍后再次尝试。", "CodeRuleUpgradeConfirmPlugin_10", "bos-coderule"),
                        ResManager.loadKDString("编码规则-高可靠变更失败", "CodeRuleTreeListPlugin_35", "bos-coderule"));
            } finally {
                // The log entry is written in finally, so it exists for success and failure alike.
                OpLogAppInfo appLogInfo = new OpLogAppInfo();
                appLogInfo.setOpName("ruleCodeOp",
                        new MultiLangEnumBridge("高可靠模式变更","CodeRuleTreeListPlugin_31", "bos-coderule"));
                String arg = ResManager.loadKDString("失败", "CodeRuleTreeListPlugin_32", "bos-coderule");
                if (isSuccess) {
                    arg = ResManager.loadKDString("成功", "CodeRuleTreeListPlugin_27", "bos-coderule");
                }
                appLogInfo.setOpDesc(new MultiLangEnumBridge("编码规则：%s，高可靠模式变更。", "CodeRuleTreeListPlugin_33", "bos-coderule"),
                        new String[]{StringUtils.join(codeRuleIds.toArray(), ",") + arg});
                CodeRuleUtils.waitLog(appLogInfo);
            }
        }
    }

    /**
     * 变为高可靠模式
     * @param codeRuleIds 选择的规则
     */
    public void upgrade(List<String> codeRuleIds) {
        // A new fast signer is created for each rule. An exception stops the loop at that rule,
        // and the rules already upgraded stay upgraded.
        for (String codeRuleId : codeRuleIds) {
            CodeRuleSigner codeRuleSigner = CodeRuleSignerFactory.newInstanceFast();
            codeRuleSigner.growup(codeRuleId);
        }
    }

    /**
     * 弹出高可靠模式切换完成界面
     * @param status status
     * @param msg msg
     * @param caption caption
     */
    public void showFormForUpgradeComplete(boolean status, String msg, String caption) {
        // Opens the result page as a modal in VIEW status; the status and message travel in the
        // msg_data custom parameter.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bos_coderule_upgrade_ok");
        param.setCustomParam("msg_data", buildMsgData(status, msg));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCaption(caption);
        param.setStatus(OperationStatus.VIEW);
        this.getView().showForm(param);
    }

    private Map<String, String> buildMsgData(boolean status, String msg) {
        Map<String,String> map = new HashMap<>(2);
        // The status is stored as the string "true" or "false", so both values in the map are
        // strings.
        map.put("status", String.valueOf(status));
        map.put("msg", msg);
        return map;
    }


    /** 
     * 获取选中的编码规则
     */
    private List<String> getUpgradeCodeRuleId() {
        // Reads the primary keys of the selected rows in iteration order; an empty selection gives
        // an empty list.
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        List<String> list = new ArrayList<>(rows.size());
        for (ListSelectedRow row : rows) {
            list.add((String) row.getPrimaryKeyValue());
        }
        return list;
    }

    /** 
     * 删除最大号表
     * @param filters 过滤条件
     * @param ids 删除的是id
     */
    public void deleteMaxserial(QFilter[] filters, String[] ids) {
        // 数组长度为0时直接返回
        if (ids.length == 0) {
            return;
        }
        // For each rule whose signer does not use the database, every stored sortitemvalue is
        // cleaned from the signer. These values must be read before the table rows are deleted
        // below; the rows of all given ids are deleted either way.
        for (String id : ids) {
            CodeRuleSigner codeRuleSigner = CodeRuleSignerFactory.newInstance(id);
            if (codeRuleSigner.isUseDB()) {
                continue;
            }
            DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load(TABLE_BOS_CODERULE_MAXSERIAL, "sortitemvalue", new QFilter(SQL_FIELD_CODERULEID,"=",id).toArray());
            // 清理发号器中的最大号
            for (DynamicObject dynamicObject : dynamicObjects) {
                codeRuleSigner.clean(id,dynamicObject.getString("sortitemvalue"));
            }
        }
        // 删除最大号表
        DeleteServiceHelper.delete(TABLE_BOS_CODERULE_MAXSERIAL, filters);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Delegates unchanged to the base class.
        super.filterContainerSearchClick(args);
    }

    /**
     * 单条记录操作信息判空
     * @param ids id
     * @return true false
     */
    private boolean checkSelected(String[] ids) {
        // Accepts exactly one id: an empty array or more than one id shows a tip and returns
        // false.
        if (ArrayUtils.isEmpty(ids)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "CodeRuleTreeListPlugin_0", "bos-coderule"));
            return false;
        }
        if (ids.length > 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只能选择一条编码规则。", "CodeRuleTreeListPlugin_1", "bos-coderule"));
            return false;
        }
        return true;
    }

    /**
     * 使用自定义数据提供器，为高可靠规则的名称添加前缀
     * @param args {@link BeforeCreateListDataProviderArgs}
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Each list load uses the provider below, so fast rules are marked on every page.
        args.setListDataProvider(new MyListDataProvider());
    }

    /**
     * 自定义的数据提供器
     */
    private static class MyListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Fetches the requested page first; an empty page is returned as it is.
            DynamicObjectCollection rows = super.getData(start, limit);
            if (rows.isEmpty()) {
                return rows;
            }
            // 高可靠名字前面添加前缀
            List<String> codeRuleIds = rows.stream().map(dynamicRow -> (String) dynamicRow.getPkValue()).collect(Collectors.toList());
            String[] codeRuleIdArr = new String[codeRuleIds.size()];
            codeRuleIds.toArray(codeRuleIdArr);
            // Reloads the rule info for this page's ids only. Each fast rule with a non-blank name
            // gets the tag from CodeRuleFastUtil prepended in the returned rows, e.g. name "Sales"
            // becomes tag + "Sales".
            Map<String, CodeRuleInfo> codeRuleInfoMap = CodeRuleCache.reloadCodeRuleByIds(codeRuleIdArr);
            for (DynamicObject row : rows) {
                String coderuleid = (String) row.getPkValue();
                CodeRuleInfo codeRuleInfo = codeRuleInfoMap.get(coderuleid);
                String name = row.getString("name");
                if (codeRuleInfo.isFast() && StringUtils.isNotBlank(name)) {
                    row.set("name", CodeRuleFastUtil.getTagName() + name);
                }
            }
            return rows;
        }
    }
}
