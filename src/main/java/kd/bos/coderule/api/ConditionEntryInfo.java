package kd.bos.coderule.api;

import java.io.Serializable;

/**
 * An application condition of a code rule: the bill property (by number) and the value it must have.
 */
public class ConditionEntryInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both values are null until set.
     */
    private String property;
    private String propertyValue;

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }
}
