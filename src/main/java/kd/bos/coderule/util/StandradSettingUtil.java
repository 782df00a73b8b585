package kd.bos.coderule.util;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.param.CustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 标准化设置: the apps and entities kept out of the code-rule tree, as comma-separated custom
 * system parameters.
 */
public class StandradSettingUtil {
    private static final String BLACKLIST_APP = "SVC_CODERULE_BLACKLIST_APP";
    /**
     * The app id is appended, so each app has its own entity list.
     */
    private static final String BLACKLIST_ENTITY = "SVC_CODERULE_BLACKLIST_ENTITY_";

    /** The excluded app ids, quoted and comma-joined for an SQL "not in"; blank when none. */
    public static String getBlackListIdsAtApp() {
        return quoted(BLACKLIST_APP);
    }

    /** The excluded entity numbers of the app, quoted and comma-joined; blank when none. */
    public static String getBlackListNumbersAtEntity(String appId) {
        return quoted(BLACKLIST_ENTITY + appId);
    }

    private static String quoted(String key) {
        Map<String, Object> params = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        Object value = params == null ? null : params.get(key);
        if (value == null) {
            return "";
        }
        // Example: " a, b'c ,," gives "'a','b''c'". The quotes bound each entry, so "a" does not
        // match inside "'ab'" in TreeListUtil's contains check.
        return Arrays.stream(value.toString().split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .map(s -> "'" + s.replace("'", "''") + "'").collect(Collectors.joining(","));
    }
}
