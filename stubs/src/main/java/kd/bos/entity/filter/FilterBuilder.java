// Stand-in for the platform's filter builder: turns a filter condition into an expression over the bill's field values
package kd.bos.entity.filter;

import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private final FilterObject filterObject = new FilterObject();

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** Resolves the field of every row; a field the entity lacks throws "bos.fieldNotExist". */
    public void buildFilter() {
        for (SimpleFilterRow row : condition.getFilterRow()) {
            DynamicProperty property = property(row.fieldName);
            if (property == null) {
                throw new KDBizException(new ErrorCode("bos.fieldNotExist",
                        String.format("Field %s does not exist on %s", row.fieldName, entityType.getName())));
            }
            String fullName = row.fieldName;
            if (property instanceof BasedataProp && !row.fieldName.contains(".")) {
                // A reference field is compared by the referenced object's primary key.
                fullName += "." + EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId())
                        .getPrimaryKey().getName();
            }
            filterObject.getAllFilterFields().put(variable(row.fieldName), new FilterField(fullName));
        }
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    /** [0]: the expression; its variables are the keys of getFilterObject().getAllFilterFields(). */
    public String[] buildFilterScript() {
        StringBuilder script = new StringBuilder();
        List<SimpleFilterRow> rows = condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            if (i > 0) {
                script.append("or".equalsIgnoreCase(rows.get(i - 1).logic) ? " || " : " && ");
            }
            script.append(brackets(row.leftBracket, "[^(]")).append(compare(row))
                    .append(brackets(row.rightBracket, "[^)]"));
        }
        return new String[] {script.toString()};
    }

    private String compare(SimpleFilterRow row) {
        String var = variable(row.fieldName);
        String value = row.value == null ? "" : row.value;
        String literal = literal(value);
        DynamicProperty property = property(row.fieldName);
        if (property != null && "boolean".equals(property.getKind())) {
            literal = String.valueOf("1".equals(value) || "true".equalsIgnoreCase(value));
        }
        switch (row.compareType) {
            case "like":
                return "(" + var + " =~ " + literal(".*" + Pattern.quote(value) + ".*") + ")";
            case "isnull":
                return "empty(" + var + ")";
            case "notnull":
                return "!empty(" + var + ")";
            case "=":
                return "(" + var + " == " + literal + ")";
            case "!=", ">", ">=", "<", "<=":
                return "(" + var + " " + row.compareType + " " + literal + ")";
            default:
                throw new KDBizException(new ErrorCode("bos.unknownCompareType",
                        "Unknown compare type " + row.compareType + " of field " + row.fieldName));
        }
    }

    private static String brackets(String brackets, String others) {
        return brackets == null ? "" : brackets.replaceAll(others, "");
    }

    private DynamicProperty property(String fieldName) {
        return fieldName == null ? null
                : (DynamicProperty) entityType.getProperties().get(fieldName.split("\\.")[0]);
    }

    private static String variable(String fieldName) {
        return "F_" + fieldName.replace('.', '_');
    }

    private static String literal(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
