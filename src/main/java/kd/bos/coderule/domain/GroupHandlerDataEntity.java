package kd.bos.coderule.domain;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A bill in a batch, with its index in the input list and the number it was given.
 */
public class GroupHandlerDataEntity {

    private final DynamicObject dynamicObject;
    private final int rowIndex;
    /**
     * Null until setBillNo. The bill and its row index are fixed at construction.
     */
    private String billNo;

    public GroupHandlerDataEntity(DynamicObject dynamicObject, int rowIndex) {
        this.dynamicObject = dynamicObject;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
