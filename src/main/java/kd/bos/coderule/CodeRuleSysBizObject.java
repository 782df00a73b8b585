package kd.bos.coderule;

import kd.bos.dataentity.resource.ResManager;

/**
 * The preset system attributes of list-field segments: the org creator and the org city, each
 * with its sub-attributes ("operator.number" is OPERATOR_NUMBER).
 */
public enum CodeRuleSysBizObject {
    OPERATOR("operator", "机构创建人"),
    OPERATOR_NUMBER("operator.number", "编码"),
    OPERATOR_NAME("operator.name", "名称"),
    ORGCITY("orgcity", "机构城市"),
    ORGCITY_NUMBER("orgcity.number", "编码"),
    ORGCITY_NAME("orgcity.name", "名称");

    /**
     * The key is a dotted path: a sub-attribute is its parent's key plus ".number" or ".name".
     */
    private final String key;
    private final String value;

    CodeRuleSysBizObject(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /**
     * The label is looked up under "CodeRuleSysBizObject_" plus the constant name, e.g.
     * CodeRuleSysBizObject_ORGCITY_NAME, so renaming a constant changes its resource key.
     */
    public String getValue() {
        return ResManager.loadKDString(value, "CodeRuleSysBizObject_" + name(), "bos-coderule", new Object[0]);
    }
}
