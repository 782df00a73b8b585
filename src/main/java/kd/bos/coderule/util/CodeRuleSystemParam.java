package kd.bos.coderule.util;

import java.util.Map;
import java.util.Optional;

import kd.bos.entity.param.CustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Switches and parameters that steer the code rule module.
 */
public class CodeRuleSystemParam {

    /**
     * A deployment switch, read from the system property of the same name; unset means false.
     */
    public static boolean getMcParam(String key) {
        // True only for the text "true" in any case; any other value, or none, gives false.
        return Boolean.getBoolean(key);
    }

    public static boolean getCustomParameter(String key, boolean defaultValue) {
        Map<String, Object> params = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        Object value = params == null ? null : params.get(key);
        // An unset key or a missing map gives the default. A value that is present but not "true"
        // in any case gives false, never the default.
        return value == null ? defaultValue : Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * One value of the bill parameters of an entity; empty when it is not set.
     */
    public static Optional<Object> getBillParam(String entityNumber, String paramKey) {
        return Optional.ofNullable(SystemParamServiceHelper.loadBillParameter(entityNumber)).map(p -> p.get(paramKey));
    }
}
