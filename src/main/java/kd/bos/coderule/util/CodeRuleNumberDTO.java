package kd.bos.coderule.util;

/**
 * The serial number read back from a bill number ("-1" when the number does not fit the rule)
 * and the sort item it belongs to.
 */
public class CodeRuleNumberDTO {

    private final String serialNumber;
    private final String sortItemValue;

    /**
     * Both fields are final, so a result cannot change after it is built.
     */
    public CodeRuleNumberDTO(String serialNumber, String sortItemValue) {
        this.serialNumber = serialNumber;
        this.sortItemValue = sortItemValue;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getSortItemValue() {
        return sortItemValue;
    }
}
