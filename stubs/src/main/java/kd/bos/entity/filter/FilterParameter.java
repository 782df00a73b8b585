// Stand-in for the platform's list filter parameter
package kd.bos.entity.filter;

public class FilterParameter {

    private String qFilter;

    /** @param qFilter a QFilter in its serialized form */
    public void setQFilter(String qFilter) {
        this.qFilter = qFilter;
    }

    public String getQFilter() {
        return qFilter;
    }
}
