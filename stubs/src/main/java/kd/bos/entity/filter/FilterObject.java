// Stand-in for the platform's built filter: its fields by the variable names the script uses
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.Map;

public class FilterObject {

    private final Map<String, FilterField> filterFields = new LinkedHashMap<>();

    public Map<String, FilterField> getAllFilterFields() {
        return filterFields;
    }
}
