// Stand-in for the platform's filter row: (brackets) field compareType value, joined to the next row by logic
package kd.bos.entity.filter;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class SimpleFilterRow {

    String leftBracket;
    String fieldName;
    /** =, !=, >, >=, <, <=, like (contains), isnull, notnull */
    String compareType;
    String value;
    String rightBracket;
    /** and / or: how this row joins the next one; and when empty */
    String logic;

    public String getFieldName() {
        return fieldName;
    }
}
