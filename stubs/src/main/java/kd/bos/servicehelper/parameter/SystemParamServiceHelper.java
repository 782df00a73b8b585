// Stand-in for the platform's system parameter service over tables T_BAS_CUSTOMPARAM and T_BAS_BILLPARAM
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.CustomParam;

public class SystemParamServiceHelper {

    public static Map<String, Object> loadCustomParameterFromCache(CustomParam param) {
        return load("SELECT FKEY, FVALUE FROM T_BAS_CUSTOMPARAM", new Object[0], false);
    }

    public static Map<String, Object> loadBillParameter(String entityNumber) {
        return load("SELECT FKEY, FVALUE FROM T_BAS_BILLPARAM WHERE FENTITY = ?", new Object[] {entityNumber}, true);
    }

    // Bill parameters are typed: "true"/"false" come back as Boolean; custom parameters stay text.
    private static Map<String, Object> load(String sql, Object[] params, boolean typed) {
        return DB.query(DBRoute.basedata, sql, params, rs -> {
            Map<String, Object> values = new HashMap<>();
            while (rs.next()) {
                String value = rs.getString(2);
                boolean flag = "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
                values.put(rs.getString(1), typed && flag ? (Object) Boolean.valueOf(value) : value);
            }
            return values;
        });
    }
}
