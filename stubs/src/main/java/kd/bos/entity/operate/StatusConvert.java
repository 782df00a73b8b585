// Stand-in for the platform's status-change operation (enable/disable) as an event source
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.AbstractOperate;

public class StatusConvert extends AbstractOperate {

    private final ListSelectedRowCollection listSelectedData;

    public StatusConvert(String operateKey, ListSelectedRowCollection listSelectedData) {
        super(operateKey);
        this.listSelectedData = listSelectedData;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
