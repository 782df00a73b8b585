// Stand-in for the platform's form view: an opened form with its model, page cache, controls and plug-ins from the form's metadata; its public actions let a caller act as the user
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MainOrgEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterChangeMainOrgEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

/**
 * Nothing here reaches a browser client, unlike the platform's view. Notifications, messages,
 * field tips and confirm texts are added to getMessages as "kind: text" and printed to standard
 * output. A confirm box waits until answer is called. Forms opened by showForm, F7 or copy start
 * at once in this JVM and become getShownView.
 */
public class FormView implements IFormView, IClientViewProxy {

    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();
    private static final AtomicLong PAGE_IDS = new AtomicLong();

    private final FormShowParameter showParameter;
    private final FormConfig config;
    private final FormView parent;
    private final String pageId;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> toolbarOfItem = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Boolean> enabled = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Boolean> visible = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<String> messages = new ArrayList<>();
    protected FormDataModel model;
    private DynamicObject copyData;
    private OperationStatus status;
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private FormView shownView;
    private String f7Field;
    private boolean closed;
    private boolean loading;

    protected FormView(FormShowParameter showParameter, FormConfig config, FormView parent) {
        this.showParameter = showParameter;
        this.config = config;
        this.parent = parent;
        this.pageId = showParameter.getPageId() != null ? showParameter.getPageId() : "page" + PAGE_IDS.incrementAndGet();
        this.status = showParameter.getStatus();
        showParameter.setPageId(pageId);
    }

    /** The user opens a form by id: a new bill or form, or a list view for a list form. */
    public static FormView open(String formId) {
        boolean list = "list".equals(FormMetadataCache.getFormConfig(formId).getKind());
        FormShowParameter parameter = list ? new ListShowParameter() : new BillShowParameter();
        parameter.setFormId(formId);
        return open(parameter);
    }

    /** Opens a form with the given show parameter (a ListShowParameter opens a list view; a pk id loads a bill). */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    private static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view = parameter instanceof ListShowParameter ? new ListView((ListShowParameter) parameter, parent)
                : new FormView(parameter, FormMetadataCache.getFormConfig(parameter.getFormId()), parent);
        view.start();
        return view;
    }

    private void start() {
        VIEWS.put(pageId, this);
        MainEntityType type = EntityMetadataCache.getDataEntityType(config.getEntityId());
        Object pk = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        DynamicObject data = copyData != null ? copyData : pk != null ? BusinessDataServiceHelper.loadSingle(pk, type.getName()) : newData(type);
        model = new FormDataModel(this, data);
        buildControls();
        for (Plugin plugin : config.getPlugins()) {
            if (plugin.isEnabled()) {
                AbstractFormPlugin instance = TypesContainer.createInstance(plugin.getClassName());
                instance.setView(this);
                plugins.add(instance);
            }
        }
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        EventObject e = new EventObject(model);
        if (copyData != null) {
            fire(p -> p.afterCopyData(e));
        } else if (data.getDataEntityState().getFromDatabase()) {
            fire(p -> p.afterLoadData(e));
        } else {
            fire(p -> p.afterCreateNewData(e));
        }
        fire(p -> p.afterBindData(e));
        afterOpen();
    }

    /** A new data entity; its main org is the current org, its multi-language texts are empty. */
    private static DynamicObject newData(MainEntityType type) {
        DynamicObject data = new DynamicObject(type);
        type.getProperties().stream().filter(p -> "localetext".equals(((DynamicProperty) p).getKind()))
                .forEach(p -> data.set(p.getName(), new LocaleString()));
        if (type.getMainOrg() != null && RequestContext.get().getOrgId() != 0) {
            data.set(type.getMainOrg(), RequestContext.get().getOrgId());
        }
        return data;
    }

    protected void afterOpen() {
    }

    protected void buildControls() {
        for (JsonNode c : config.getControls()) {
            String key = c.path("key").asText();
            Control control = newControl(c.path("kind").asText(), key);
            List<ComboItem> items = new ArrayList<>();
            for (JsonNode item : c.path("items")) {
                if (item.isTextual()) {
                    toolbarOfItem.put(item.asText(), key);
                } else {
                    items.add(new ComboItem(new LocaleString(item.path("caption").asText()), item.path("value").asText()));
                }
            }
            if (control instanceof ComboEdit) {
                ((ComboEdit) control).setComboItems(items);
            }
            addControl(key, control);
        }
    }

    private Control newControl(String kind, String key) {
        switch (kind) {
            case "tree":
                return new TreeView();
            case "search":
                return new Search();
            case "billlist":
                return new BillList();
            case "entrygrid":
                return new EntryGrid();
            case "combo":
                return new ComboEdit();
            case "field":
                DynamicProperty p = FormDataModel.property(model.getDataEntityType(), key);
                String fieldKind = p == null ? "" : p.getKind();
                return "mainorg".equals(fieldKind) ? new MainOrgEdit()
                        : "basedata".equals(fieldKind) || "user".equals(fieldKind) ? new BasedataEdit()
                        : "mulbasedata".equals(fieldKind) ? new MulBasedataEdit() : new FieldEdit();
            default:
                return new Control();
        }
    }

    protected void addControl(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    /** Fires an event to every plug-in of the form, in order. */
    protected void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    protected void note(String kind, String text) {
        messages.add(kind + ": " + text);
        System.out.println("[" + showParameter.getFormId() + "] " + kind + ": " + text);
    }

    // ---- the user's actions ----

    /** The user types a value into a field; a locked field refuses it. A new main org fires afterChangeMainOrg. */
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    /** The user types a value into a field of an entry row. */
    public void setValue(String key, Object value, int row) {
        if (!isEnable(key) || Boolean.FALSE.equals(enabled.get(key + "#" + row))) {
            throw new IllegalStateException("The field " + key + " is locked");
        }
        Object oldValue = model.getValue(key);
        if (row < 0) {
            model.setValue(key, value);
        } else {
            model.setValue(key, value, row);
        }
        Control control = getControl(key);
        if (control instanceof MainOrgEdit && !Objects.equals(oldValue, model.getValue(key))) {
            ((MainOrgEdit) control).fireAfterChangeMainOrg(new AfterChangeMainOrgEventArgs(control));
        }
    }

    /** The user clicks a control (a button, or a field registered for clicks). */
    public void click(String key) {
        Control control = getControl(key);
        if (control == null) {
            control = new Control();
            addControl(key, control);
        }
        EventObject e = new EventObject(control);
        fire(p -> {
            if (p.getClickListenerKeys().contains(key)) {
                p.click(e);
            }
        });
    }

    /** The user clicks a toolbar item: beforeItemClick, then itemClick unless cancelled. */
    public void itemClick(String itemKey) {
        String toolbar = toolbarOfItem.get(itemKey);
        Object source = toolbar == null ? this : getControl(toolbar);
        List<AbstractFormPlugin> targets = plugins.stream().filter(p -> this instanceof ListView
                || p.getItemClickListenerKeys().contains(itemKey)
                || toolbar != null && p.getItemClickListenerKeys().contains(toolbar)).toList();
        BeforeItemClickEvent before = new BeforeItemClickEvent(source, itemKey);
        targets.forEach(p -> p.beforeItemClick(before));
        if (!before.isCancel()) {
            ItemClickEvent e = new ItemClickEvent(source, itemKey);
            targets.forEach(p -> p.itemClick(e));
        }
    }

    /** The user clicks a cell of an entry row: it becomes the entry's current row and field. */
    public void entryRowClick(String entryKey, int row, String fieldKey) {
        model.setEntryCurrent(entryKey, row, fieldKey);
        Control grid = getControl(entryKey);
        if (grid instanceof EntryGrid) {
            ((EntryGrid) grid).fireRowClick();
        }
    }

    /** The user deletes an entry row. */
    public void deleteEntryRow(String entryKey, int row) {
        model.deleteEntryRow(entryKey, row);
        AfterDeleteRowEventArgs e = new AfterDeleteRowEventArgs();
        fire(p -> p.afterDeleteRow(e));
    }

    /** The user opens the F7 list of a base-data field; picking rows there fills the field. */
    public ListView f7(String key) {
        DynamicProperty p = FormDataModel.property(model.getDataEntityType(), key);
        if (!(p instanceof BasedataProp)) {
            throw new IllegalStateException(key + " is not a base-data field");
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(((BasedataProp) p).getBaseEntityId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Control control = getControl(key);
        if (control instanceof BasedataEdit) {
            ((BasedataEdit) control).fireBeforeF7Select(new BeforeF7SelectEvent(control, p, parameter));
        }
        FormView picker = open(parameter, this);
        picker.f7Field = key;
        shownView = picker;
        return (ListView) picker;
    }

    /** The user copies the bill: a new form with the data copied, its number left empty; afterCopyData fires. */
    public FormView copy() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(showParameter.getFormId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        FormView view = new FormView(parameter, config, this);
        view.copyData = (DynamicObject) new CloneUtils(false, true).clone(model.getDataEntity());
        String numberField = numberField(model.getDataEntityType());
        if (model.getDataEntityType().getProperty(numberField) != null) {
            view.copyData.set(numberField, null);
        }
        view.start();
        shownView = view;
        return view;
    }

    /** The user answers the open confirm box (the OK of an OK/Cancel box is Yes). */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        if (listener == null) {
            throw new IllegalStateException("No confirm box is open");
        }
        pendingConfirm = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    /** The user runs an operation: beforeDoOperation, the operation unless cancelled (then null), afterDoOperation. */
    public OperationResult invokeOperation(String operateKey) {
        ListSelectedRowCollection rows = operationRows();
        AbstractOperate operate = "enable".equals(operateKey) || "disable".equals(operateKey)
                ? new StatusConvert(operateKey, rows) : new AbstractOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, rows);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            note("operation", operateKey + " cancelled");
            return null;
        }
        OperationResult result = new OperationResult();
        try {
            doOperation(operateKey, operate.getOption(), rows, result);
        } catch (KDException e) {
            fail(result, model.getDataEntity().getPkValue(), e.getMessage());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        fire(p -> p.afterDoOperation(after));
        note("operation", operateKey + (result.isSuccess() ? " succeeded" : " failed"));
        return result;
    }

    /** The messages, notifications and confirm texts shown so far, each as "kind: text". */
    public List<String> getMessages() {
        return messages;
    }

    /** The form this view opened last (showForm, F7 or copy). */
    public FormView getShownView() {
        return shownView;
    }

    public boolean isEnable(String key) {
        return !Boolean.FALSE.equals(enabled.get(key));
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    public boolean isClosed() {
        return closed;
    }

    /** Whether a loading overlay is shown (showLoading, until hideLoading). */
    public boolean isLoading() {
        return loading;
    }

    public OperationStatus getStatus() {
        return status;
    }

    // ---- operations ----

    protected ListSelectedRowCollection operationRows() {
        DynamicObject data = model.getDataEntity();
        String numberField = numberField(model.getDataEntityType());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(data.getPkValue(),
                model.getDataEntityType().getProperty(numberField) == null ? null : data.getString(numberField), null));
        return rows;
    }

    /** Runs the operation on the form's data; a form-only model (no table) stores nothing. */
    protected void doOperation(String operateKey, OperateOption option, ListSelectedRowCollection rows, OperationResult result) {
        MainEntityType type = model.getDataEntityType();
        DynamicObject data = model.getDataEntity();
        if (type.getAlias() == null) {
            return;
        }
        switch (operateKey) {
            case "save":
            case "submit":
                save(type, data, option, result);
                break;
            case "delete":
                DeleteServiceHelper.delete(type, new Object[] {data.getPkValue()});
                break;
            case "enable":
            case "disable":
                data.set("enable", "enable".equals(operateKey));
                SaveServiceHelper.save(new DynamicObject[] {data});
                break;
            default:
                break;
        }
    }

    protected static String numberField(MainEntityType type) {
        return type instanceof BillEntityType ? ((BillEntityType) type).getBillNo() : "number";
    }

    /**
     * Saves the data. An empty number gets the number of the code rule that applies, if any. A bill's
     * number may only stay empty with the option "skipbillnovalidator". Numbers the bill gave up (the
     * "..._recyclenumber_<pk>" option variables) go back to the rule's break numbers; with update
     * recovery, a bill that still carries the number it gave up gets a new one.
     */
    private void save(MainEntityType type, DynamicObject data, OperateOption option, OperationResult result) {
        String numberField = numberField(type);
        String recycleSuffix = "_recyclenumber_" + data.getPkValue();
        CodeRuleServiceImp service = new CodeRuleServiceImp();
        if (type.getProperty(numberField) != null) {
            CodeRuleInfo rule = service.getCodeRule(type.getName(), data, null);
            boolean recover = rule != null && rule.isUpdateRecover() && option.getVariables().entrySet().stream()
                    .anyMatch(v -> v.getKey().endsWith(recycleSuffix) && v.getValue().equals(data.getString(numberField)));
            if (rule != null && (StringUtils.isBlank(data.getString(numberField)) || recover)) {
                data.set(numberField, service.getNumber(rule, data));
            }
            if (StringUtils.isBlank(data.getString(numberField)) && type instanceof BillEntityType
                    && !"true".equals(option.getVariableValue("skipbillnovalidator"))) {
                fail(result, data.getPkValue(), type.getProperty(numberField).getDisplayName().getLocaleValue() + " must not be empty");
                return;
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {data});
        model.setDataChanged(false);
        for (Map.Entry<String, String> variable : option.getVariables().entrySet()) {
            if (variable.getKey().endsWith(recycleSuffix) && !variable.getValue().equals(data.getString(numberField))) {
                String given = option.getVariableValue(variable.getKey().replace("_recyclenumber_", "_recycledata_"));
                service.recycleNumber(type.getName(), (DynamicObject) DynamicObjectSerializeUtil.deserialize(given, type)[0], null,
                        variable.getValue());
            }
        }
    }

    private static void fail(OperationResult result, Object pk, String message) {
        result.setSuccess(false);
        result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(pk, message));
    }

    // ---- IFormView ----

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return SessionManager.getCurrent().getPageCache(pageId);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return key == null ? null : (T) controls.get(key);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.isInstance(this) ? serviceClass.cast(this) : null;
    }

    @Override
    public void setEntryFieldValue(AbstractGrid grid, String fieldKey, int row, Object value) {
        model.setValue(fieldKey, value, row);
    }

    @Override
    public void activate() {
        // one window: nothing to bring forward
    }

    @Override
    public void sendFormAction(IFormView view) {
        // no client: actions take effect at once
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownView = open(parameter, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes the form unless a plug-in cancels beforeClosed; the parent gets its closedCallBack. */
    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        closed = true;
        VIEWS.remove(pageId);
        if (parent != null) {
            parent.childClosed(this);
        }
    }

    private void childClosed(FormView child) {
        if (child.f7Field != null && child.returnData instanceof ListSelectedRowCollection
                && !((ListSelectedRowCollection) child.returnData).isEmpty()) {
            ListSelectedRowCollection picked = (ListSelectedRowCollection) child.returnData;
            boolean multi = FormDataModel.property(model.getDataEntityType(), child.f7Field) instanceof MulBasedataProp;
            setValue(child.f7Field, multi ? picked.getPrimaryKeyValues() : picked.get(0).getPrimaryKeyValue());
        }
        CloseCallBack callBack = child.showParameter.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), child.returnData));
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public void updateView() {
        // nothing is drawn: the model is the view's state
    }

    @Override
    public void updateView(String key) {
        // nothing is drawn: the model is the view's state
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    /** Locks or unlocks fields in one entry row. */
    public void setEnable(boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        // what the metadata changes (e.g. a field's empty-value tip) is only drawn by a client
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        note("fieldtip", fieldTip.getFieldKey() + " " + fieldTip.getTip());
    }

    @Override
    public void showTipNotification(String message) {
        note("tip", message);
    }

    /**
     * The display time in millis is ignored here; the platform keeps the notification up for that
     * long.
     */
    @Override
    public void showTipNotification(String message, Integer millis) {
        note("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        note("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        note("success", message);
    }

    /**
     * The display time in millis is ignored here, as in the tip notification above.
     */
    @Override
    public void showSuccessNotification(String message, Integer millis) {
        note("success", message);
    }

    /**
     * The title is ignored here, while the platform shows it on the message box.
     */
    @Override
    public void showErrMessage(String message, String title) {
        note("error", message);
    }

    /**
     * The message type, which sets the box's style in the platform, is ignored here.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        note("message", message + (StringUtils.isBlank(detail) ? "" : " (" + detail + ")"));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // Only one listener is kept, so an unanswered earlier confirm is replaced. Its callback
        // runs only when answer is called, not when a client closes a box.
        pendingConfirm = listener;
        note("confirm", message);
    }

    /**
     * The confirm type and the button names are dropped here, while the platform uses them for the
     * box's buttons.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message + (StringUtils.isBlank(detail) ? "" : " (" + detail + ")"), options, listener);
    }

    @Override
    public void showLoading(LocaleString text) {
        note("loading", text.getLocaleValue());
        loading = true;
    }

    @Override
    public void hideLoading() {
        loading = false;
    }
}
