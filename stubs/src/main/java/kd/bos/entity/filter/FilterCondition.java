// Stand-in for the platform's filter condition; JSON: {"filterRow":[{"leftBracket":"(","fieldName":"billstatus","compareType":"=","value":"A","rightBracket":")","logic":"and"}]}
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
