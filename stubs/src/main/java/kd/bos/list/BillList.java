// Stand-in for the platform's list grid control: the rows of a list view, their selection and the grid's own filter
package kd.bos.list;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.mvc.list.ListView;

public class BillList extends AbstractGrid {

    private FilterParameter queryFilterParameter;
    private String orderBy;

    private ListView list() {
        return (ListView) getView();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return list().getFocusRow();
    }

    public MainEntityType getEntityType() {
        return list().getModel().getDataEntityType();
    }

    public void clearSelection() {
        list().selectRows();
    }

    public void refresh() {
        list().refresh();
    }

    public void refreshData() {
        list().refresh();
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    /** A filter of the grid (its QFilter serialized), added to the list's filters. */
    public void setQueryFilterParameter(FilterParameter queryFilterParameter) {
        this.queryFilterParameter = queryFilterParameter;
    }

    /** The grid's quick filter (a serialized QFilter); the rows follow the query filter. */
    public void setListFilter(String listFilter) {
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
