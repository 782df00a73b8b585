// Stand-in for the platform's bill entity type (a main entity with a bill-number field)
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BillEntityType extends MainEntityType {

    private final String billNo;

    public BillEntityType(String name, String mainOrg, String billNo) {
        super(name, mainOrg);
        this.billNo = billNo;
    }

    public String getBillNo() {
        return billNo;
    }

    public IDataEntityProperty getMainOrgProperty() {
        return getMainOrg() == null ? null : getProperty(getMainOrg());
    }
}
