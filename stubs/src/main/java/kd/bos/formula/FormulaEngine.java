// Stand-in for the platform's formula engine: evaluates an expression over the given variables with JEXL
package kd.bos.formula;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;

public class FormulaEngine {

    private static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(false).cache(256).create();

    /** Dates take part as "yyyy-MM-dd HH:mm:ss" text, so they compare with date literals. */
    public static Object execExcelFormula(String expression, Map<String, Object> variables) {
        Map<String, Object> values = new HashMap<>(variables);
        values.replaceAll((k, v) -> v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v) : v);
        return JEXL.createExpression(expression).evaluate(new MapContext(values));
    }
}
