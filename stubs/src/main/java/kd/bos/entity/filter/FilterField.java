// Stand-in for the platform's filter field (the field path a condition reads on the bill)
package kd.bos.entity.filter;

public class FilterField {

    private final String fullFieldName;

    FilterField(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    /** The dotted path of the value, e.g. "org.id" for a reference field "org". */
    public String getFullFieldName() {
        return fullFieldName;
    }
}
