package kd.bos.coderule.enums;

/**
 * Segment types of a code rule, with the code stored in the segment's attribute type.
 */
public enum CodeRuleEntryTypeEnum {
    /**
     * The codes are stored in segment attribute types, so after a change existing segments would
     * no longer match.
     */
    TYPE_FIX_TEXT("1"),
    TYPE_DATE_FIELD("2"),
    TYPE_ITEM_FIELD("8"),
    TYPE_SYSTEM_TIME_FIELD("9"),
    TYPE_RANDOM_NUMBER("10"),
    TYPE_SEQ("16"),
    TYPE_LIST_FIELD("64"),
    CHECK_CODE("128");

    private final String typeStr;

    CodeRuleEntryTypeEnum(String typeStr) {
        this.typeStr = typeStr;
    }

    public String getTypeStr() {
        return typeStr;
    }

    /**
     * Returns the type with the given code, or null for an unknown code.
     */
    public static CodeRuleEntryTypeEnum getEnums(String typeStr) {
        // A null code also returns null, since equals(null) is false.
        for (CodeRuleEntryTypeEnum type : values()) {
            if (type.typeStr.equals(typeStr)) {
                return type;
            }
        }
        return null;
    }
}
