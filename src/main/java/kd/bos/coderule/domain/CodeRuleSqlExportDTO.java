package kd.bos.coderule.domain;

import java.util.List;

/**
 * The export statements of one code rule, with the rule and its business object.
 */
public class CodeRuleSqlExportDTO {

    private final List<String> codeRuleSqls;
    private final String codeRuleId;
    private final String entityId;

    /**
     * Keeps the list passed in, not a copy, so later changes by the caller show through
     * getCodeRuleSqls.
     */
    public CodeRuleSqlExportDTO(List<String> codeRuleSqls, String codeRuleId, String entityId) {
        this.codeRuleSqls = codeRuleSqls;
        this.codeRuleId = codeRuleId;
        this.entityId = entityId;
    }

    public List<String> getCodeRuleSqls() {
        return codeRuleSqls;
    }

    public String getCodeRuleId() {
        return codeRuleId;
    }

    public String getEntityId() {
        return entityId;
    }
}
