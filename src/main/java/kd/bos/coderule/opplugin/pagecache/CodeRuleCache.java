/*
 * Holds page-wide code rule data of a bill form: how many rules apply and which fields each rule
 * depends on. Both are stored as text under the pk "", so one value serves the whole page rather
 * than one bill.
 */
package kd.bos.coderule.opplugin.pagecache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;

/**
 * 单据页面的编码规则缓存：规则数量与规则相关字段
 */
public class CodeRuleCache extends AbstractPageCache {

    private static final String CODERULE_NUM = "coderulenum";
    private static final String RELATE_FIELDS = "relatefields";

    public CodeRuleCache(IPageCache pageCache, String className) {
        super(pageCache, className);
    }

    public void saveCodeRuleNum(String count) {
        put(CODERULE_NUM, "", count);
    }

    public boolean isHave() {
        String count = get(CODERULE_NUM, "");
        // A blank count means no rule, and "0" also reads as false; any other stored count must be
        // a decimal integer, or Integer.parseInt throws.
        return StringUtils.isNotBlank(count) && Integer.parseInt(count) > 0;
    }

    public void saveRelateFields(Map<String, Set<String>> relateFields) {
        put(RELATE_FIELDS, "", SerializationUtils.toJsonString(relateFields));
    }

    /**
     * @return Map<编码规则ID,相关字段>，JSON 中的列表还原为 Set
     */
    @SuppressWarnings("unchecked")
    public Map<String, Set<String>> getRelateFields() {
        // A new map is built on each call and is empty when nothing was saved, so changing it does
        // not change the cache until saveRelateFields is called again.
        Map<String, Set<String>> relateFields = new HashMap<>();
        String json = get(RELATE_FIELDS, "");
        if (StringUtils.isNotBlank(json)) {
            Map<String, List<String>> map = SerializationUtils.fromJsonString(json, Map.class);
            // JSON arrays come back as lists, so each list is turned into a set, and duplicate
            // field names collapse.
            map.forEach((id, fields) -> relateFields.put(id, new HashSet<>(fields)));
        }
        return relateFields;
    }
}
