// Stand-in for the platform's list view: an entity's rows read through a ListDataProvider, with selection, focus row and refresh
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import com.fasterxml.jackson.databind.node.MissingNode;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ListView extends FormView {

    private ListDataProvider provider = new ListDataProvider();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<Object> selectedPks = new ArrayList<>();
    private int focusRow = -1;

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, listConfig(parameter), parent);
    }

    /**
     * The metadata of the list form, or of the bill or base form listed ("bos_list" with a bill form id): its
     * entity, controls and "listPlugins" (a list form without them: its "plugins"). A form without metadata
     * lists the entity of that name.
     */
    private static FormConfig listConfig(ListShowParameter parameter) {
        String formId = parameter.getBillFormId() != null ? parameter.getBillFormId() : parameter.getFormId();
        FormConfig config = FormMetadataCache.findFormConfig(formId);
        if (config == null) {
            return new FormConfig(formId, "list", List.of(), List.of(), MissingNode.getInstance());
        }
        List<Plugin> plugins = "list".equals(config.getKind()) && config.getListPlugins().isEmpty() ? config.getPlugins()
                : config.getListPlugins();
        return new FormConfig(config.getEntityId(), "list", plugins, plugins, config.getControls());
    }

    @Override
    protected void buildControls() {
        super.buildControls();
        if (getControl("billlistap") == null) {
            addControl("billlistap", new BillList());
        }
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** After the open events: a plug-in's own data provider, the rows shown selected, and the first read. */
    @Override
    protected void afterOpen() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(args));
        if (args.getListDataProvider() != null) {
            provider = args.getListDataProvider();
        }
        Object[] selected = getListShowParameter().getSelectedRows();
        if (selected != null) {
            selectedPks.addAll(Arrays.asList(selected));
        }
        refresh();
    }

    private ListShowParameter getListShowParameter() {
        return (ListShowParameter) getFormShowParameter();
    }

    /** Reads the rows again: the list's filters, the grid's filters and the plug-ins' setFilter. */
    public void refresh() {
        ListShowParameter parameter = getListShowParameter();
        List<QFilter> filters = new ArrayList<>();
        if (parameter.getListFilterParameter().getQFilters() != null) {
            filters.addAll(parameter.getListFilterParameter().getQFilters());
        }
        if (parameter.getListFilterParameter().getFilter() != null) {
            filters.add(parameter.getListFilterParameter().getFilter());
        }
        BillList grid = getControl("billlistap");
        addSerialized(filters, grid.getQueryFilterParameter() == null ? null : grid.getQueryFilterParameter().getQFilter());
        fireList(p -> p.setFilter(new SetFilterEvent(this, filters)));
        provider.setQuery(model.getDataEntityType(), filters,
                grid.getOrderBy() != null ? grid.getOrderBy() : parameter.getListFilterParameter().getOrderBy());
        DynamicObjectCollection page = provider.getData(0, Integer.MAX_VALUE);
        fireList(p -> p.beforePackageData(new BeforePackageDataEvent(this, page)));
        rows = page;
        selectedPks.removeIf(pk -> page.stream().noneMatch(r -> pk.equals(r.getPkValue())));
        if (focusRow >= rows.size()) {
            focusRow = -1;
        }
    }

    private static void addSerialized(List<QFilter> filters, String filter) {
        if (filter != null && !filter.isBlank()) {
            filters.add(QFilter.fromSerializedString(filter));
        }
    }

    /** The rows shown. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    private ListSelectedRow row(int index) {
        DynamicObject row = rows.get(index);
        return new ListSelectedRow(row.getPkValue(), text(row, "number"), text(row, "name"));
    }

    private static String text(DynamicObject row, String field) {
        return row.getDataEntityType().getProperties().containsKey(field) ? row.getString(field) : null;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            if (selectedPks.contains(rows.get(i).getPkValue())) {
                selected.add(row(i));
            }
        }
        return selected;
    }

    /** The focused row, or null. */
    public ListSelectedRow getFocusRow() {
        return focusRow < 0 ? null : row(focusRow);
    }

    /** The user selects these rows (none clears the selection); the last one gets the focus. */
    public void selectRows(int... indexes) {
        selectedPks.clear();
        for (int index : indexes) {
            selectedPks.add(rows.get(index).getPkValue());
        }
        focusRow = indexes.length == 0 ? -1 : indexes[indexes.length - 1];
    }

    /** The user clicks a row. */
    public void listRowClick(int index) {
        selectRows(index);
        ListRowClickEvent e = new ListRowClickEvent(this, row(index));
        fireList(p -> p.listRowClick(e));
    }

    /** The user double-clicks a row: its form opens unless a plug-in cancels. */
    public void listRowDoubleClick(int index) {
        selectRows(index);
        ListRowClickEvent e = new ListRowClickEvent(this, row(index));
        fireList(p -> p.listRowDoubleClick(e));
        if (!e.isCancel()) {
            showBill(index);
        }
    }

    /** The user clicks the hyperlink of a row: its form opens unless a plug-in cancels. */
    public void hyperLinkClick(int index) {
        selectRows(index);
        HyperLinkClickArgs args = new HyperLinkClickArgs(this, index);
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(index);
        }
    }

    private void showBill(int index) {
        BillShowParameter parameter = new BillShowParameter();
        String billFormId = getListShowParameter().getBillFormId();
        parameter.setFormId(billFormId != null ? billFormId : model.getDataEntityType().getName());
        parameter.setPkId(rows.get(index).getPkValue());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, parameter);
        fireList(p -> p.beforeShowBill(e));
        showForm(parameter);
    }

    /** In an F7 list: the user picks the selected rows for the field that opened it. */
    public void pick() {
        returnDataToParent(getSelectedRows());
        close();
    }

    @Override
    protected ListSelectedRowCollection operationRows() {
        return getSelectedRows();
    }

    /** Deletes, enables or disables the selected rows; other operations change no data. */
    @Override
    protected void doOperation(String operateKey, OperateOption option, ListSelectedRowCollection selected, OperationResult result) {
        MainEntityType type = model.getDataEntityType();
        Object[] pks = selected.getPrimaryKeyValues();
        if ("delete".equals(operateKey)) {
            DeleteServiceHelper.delete(type, pks);
        } else if (("enable".equals(operateKey) || "disable".equals(operateKey)) && type.getProperty("enable") != null) {
            DynamicObject[] objects = BusinessDataServiceHelper.loadFromCache(pks, type.getName()).values().toArray(new DynamicObject[0]);
            for (DynamicObject object : objects) {
                object.set("enable", "enable".equals(operateKey));
            }
            SaveServiceHelper.save(objects);
        } else {
            return;
        }
        refresh();
    }

    /** A value shown in a cell of the list. */
    @Override
    public void setEntryFieldValue(AbstractGrid grid, String fieldKey, int row, Object value) {
        rows.get(row).set(fieldKey, value);
    }
}
