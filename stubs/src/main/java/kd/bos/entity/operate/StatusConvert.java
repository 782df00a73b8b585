// Stand-in for the platform's status-change operation (enable/disable) as an event source
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class StatusConvert {

    private final ListSelectedRowCollection listSelectedData;

    public StatusConvert(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
