/*
 * Builds code-rule objects from the bos_coderule entity and keeps per-key number queues in the
 * distributed cache that CodeRuleCacheMrg wraps. Rule lookups go through
 * BusinessDataServiceHelper.loadFromCache with one shared field list. Each DynamicObject they
 * return is turned into a CodeRuleInfo by CodeRuleInfoBuilder. Break numbers are read from the
 * cache first; on a miss they are queried from T_cr_IntermitNo and written back. Serial and max
 * serial numbers are only read and written through the cache. An empty or blank result is stored
 * as the LOADED marker, so a later read can tell "looked up, nothing there" from "never looked
 * up".
 */
package kd.bos.coderule.service.cache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.util.CodeRuleInfoBuilder;
import kd.bos.coderule.util.Util;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CodeRuleCache {
    
    public static final String ENTITYID_CODERULE = "bos_coderule";

    /**
     * 加载一个实体下的编码规则列表
     */
    public static List<CodeRuleInfo> getAllCodeRuleByEntity(String entityID) {
        // There is no local copy here; every call runs the filtered load again.
        return reloadAllCodeRuleByEntity(entityID);
    }
    
    /**
     * One field list is shared by all three rule loaders, so a field added here reaches every
     * CodeRuleInfo they build. It covers the header as well as the org, condition and rule
     * entries.
     */
    private static String getSelectFields(){
        return "id, splitsign, appmode, isupdaterecover,orgentry.id, orgentry.orgid, isaddview, ismatchcoderule, " +
                "ischecknumber, isfillwithzero, isautoincrlength, ismodifiable, isnonbreak, isunique, isfast, " +
                "filtercondition, orgentry.isincludesuborg, conditionentry.id, conditionentry.property, " +
                "conditionentry.propertyvalue, ruleentry.id, ruleentry.seq,ruleentry.attributeType," +
                "ruleentry.valueAtribute,ruleentry.attusingmode,ruleentry.length,ruleentry.cutstyle," +
                "ruleentry.format,ruleentry.addchar,ruleentry.addstyle,ruleentry.initial,ruleentry.step," +
                "ruleentry.isSortItem,ruleentry.issplit,sign,ruleentry.issplitsign,ruleentry.splitsignentry," +
                "ruleentry.isvisable,name,useinterruption,updatemaxnumber";
    }

    
    /**
     * 加载一个实体下的编码规则列表
     */
    private static List<CodeRuleInfo> reloadAllCodeRuleByEntity(String entityID) {
        
        String selectFields = getSelectFields();
        
         
        // Both filters must match: the rule belongs to the entity and its enable flag is the
        // character '1'.
        QFilter entityFiler = new QFilter("bizobjectid", "=", entityID);
        QFilter enableFiler = new QFilter("enable", "=", '1');
        QFilter[] filters = {entityFiler, enableFiler};
        
        Map<Object, DynamicObject> codeRuleCollection = BusinessDataServiceHelper.loadFromCache(ENTITYID_CODERULE,
            selectFields, filters);
        
        List<CodeRuleInfo> codeRuleList = null;
        
        // A null or empty load gives a new empty list, never null.
        if (codeRuleCollection == null || codeRuleCollection.size() == 0) {
            return new ArrayList<CodeRuleInfo>();
        } else {
            // The list follows the iteration order of the returned map's values.
            codeRuleList = new ArrayList<CodeRuleInfo>(codeRuleCollection.size());
            for (DynamicObject codeRule : codeRuleCollection.values()) {
                codeRuleList.add(CodeRuleInfoBuilder.buildCodeRuleInfo(codeRule));
            }

            return codeRuleList;
        }

    }

    /**
     * 加载一个编码规则
     */
    public static CodeRuleInfo reloadCodeRuleById(String id) {
        String selectFields = getSelectFields();

        QFilter entityFiler = new QFilter("id", "=", id);

        Map<Object, DynamicObject> codeRuleCollection = BusinessDataServiceHelper.loadFromCache(ENTITYID_CODERULE,
            selectFields, entityFiler.toArray());
        // Only the first built rule is kept; null is returned when no row matches the id.
        CodeRuleInfo codeRuleInfo=null;
        if (codeRuleCollection != null && codeRuleCollection.size() > 0) {
            for (DynamicObject codeRule : codeRuleCollection.values()) {
                codeRuleInfo = CodeRuleInfoBuilder.buildCodeRuleInfo(codeRule);
                break;
            }
        }

        return codeRuleInfo;
    }
    

    /**
     * 加载编码规则
     */
    public static Map<String, CodeRuleInfo> reloadCodeRuleByIds(String[] ids) {
        String selectFields = getSelectFields();

        // All ids are fetched in one load through an "in" filter.
        QFilter entityFiler = new QFilter("id", "in", ids);

        Map<Object, DynamicObject> codeRuleCollection = BusinessDataServiceHelper.loadFromCache(ENTITYID_CODERULE,
            selectFields, entityFiler.toArray());
        Map<String, CodeRuleInfo> codeRuleInfoMap = new HashMap<String, CodeRuleInfo>(codeRuleCollection.size());
        if (codeRuleCollection.size() > 0) {
            for (DynamicObject codeRule : codeRuleCollection.values()) {
                CodeRuleInfo codeRuleInfo = CodeRuleInfoBuilder.buildCodeRuleInfo(codeRule);
                // The map is keyed by each built rule's own id, so ids that match no rule are
                // simply absent from it.
                codeRuleInfoMap.put(codeRuleInfo.getId(), codeRuleInfo);
            }
        }

        return codeRuleInfoMap;
    }

    /**
     * Returns the break number queue for one rule, sequence segment entry and sort item, loading
     * it from the database when the cache has nothing for that key.
     */
    public static String getBreakNumberQueue(CodeRuleInfo codeRuleInfo, String seqSegmentEntryID, String sortItem) {
        return loadBreakNumberCache(codeRuleInfo, seqSegmentEntryID, sortItem);
    }

    private static String loadBreakNumberCache(CodeRuleInfo codeRuleInfo, String seqSegmentEntryID, String sortItem) {
        String breakNumberQueue = null;

        String type = CodeRuleCacheMrg.getType4BreakNumber();
        // The key is the plain concatenation; for example, rule "R1", entry "E2" and sort item "A"
        // give "R1E2A". It must match the key that reloadBreakNumber writes.
        String key = codeRuleInfo.getId() + seqSegmentEntryID + sortItem;
        breakNumberQueue = CodeRuleCacheMrg.getCache(type,key);

        // isLoaded is true for any non-empty value, the LOADED marker included, so a marker skips
        // the database read and the marker string itself is returned.
        if (!CodeRuleCacheMrg.isLoaded(breakNumberQueue)) {
            breakNumberQueue = reloadBreakNumber(codeRuleInfo, seqSegmentEntryID, sortItem);
        }

        return breakNumberQueue;
    }

    private static String reloadBreakNumber(CodeRuleInfo codeRuleInfo, String seqSegmentEntryID, String sortItem) {
        String breakNumberQueue = null;
        // The cache key keeps the sort item as given, the key loadBreakNumberCache reads.
        String key = codeRuleInfo.getId() + seqSegmentEntryID + sortItem;
        // Blank sort items are looked up in the table under "_split_", so only the query uses that
        // value.
        if (StringUtils.isBlank(sortItem)) {
           sortItem = "_split_";
        }

        // Rows are sorted by FSERIAL, so the queue is built in that order.
        String sql = "select FSERIAL from T_cr_IntermitNo where FCODERULEID = ? and FSEQSEGMENTENTRYID = ? and FSORTITEMVALUE = ? order by FSERIAL";
        // Parameters bind by position, so their order must follow the three placeholders: rule id,
        // segment entry id, then sort item.
        SqlParameter[] params = new SqlParameter[] {
                new SqlParameter(":FCODERULEID", Types.VARCHAR, codeRuleInfo.getId()),
                new SqlParameter(":FSEQSEGMENTENTRYID", Types.VARCHAR, seqSegmentEntryID),
                new SqlParameter(":FSORTITEMVALUE", Types.VARCHAR, sortItem)};

        List<String> breakNumberList = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<List<String>>() {

            @Override
            public List<String> handle(ResultSet rs) {
                List<String> list = new ArrayList<String>();
                try {
                    while (rs.next()) {
                        list.add(rs.getString("FSERIAL"));
                    }
                } catch (SQLException e) {
                    // A read failure is rethrown as a KDException with the SQL error code and the
                    // driver message.
                    throw new KDException(e, BosErrorCode.sQL,
                        new Object[] {String.format("Error:%s", e.getMessage())});
                }
                return list;
            }
        });

        String type = CodeRuleCacheMrg.getType4BreakNumber();
        // A non-empty list is joined by Util.list2Str and cached. An empty one stores the LOADED
        // marker and null is returned, so the next lookup for this key skips the database.
        if (breakNumberList.size() > 0) {
            breakNumberQueue = Util.list2Str(breakNumberList);
            CodeRuleCacheMrg.putCache(type, key, breakNumberQueue);
        } else {
            CodeRuleCacheMrg.putLoaded(type, key);
        }

        return breakNumberQueue;
    }

    /**
     * This is a cache-only read, with no database fallback.
     */
    public static String getSerialNumberQueue(String key) {
        return loadSerialNumberCache(key);
    }

    private static String loadSerialNumberCache(String key) {
        String serialNumberQueue = null;

        String type = CodeRuleCacheMrg.getType4SerialNumber();

        serialNumberQueue = CodeRuleCacheMrg.getCache(type,key);

        // Returns the queue only when it is real data; a missing entry and the LOADED marker both
        // give null.
        if (CodeRuleCacheMrg.isLoaded(serialNumberQueue) && CodeRuleCacheMrg.isData(serialNumberQueue)) {
            return serialNumberQueue;
        } else {
            return null;
        }
    }
    
    /**
     * A blank queue is recorded as the LOADED marker rather than removed, so readers see the key
     * as loaded but empty.
     */
    public static void updateeBreakNumberCache(String key, String breakNumberQueue) {
        String type = CodeRuleCacheMrg.getType4BreakNumber();
        if (StringUtils.isBlank(breakNumberQueue)) {
            CodeRuleCacheMrg.putLoaded(type, key);
        } else {
            CodeRuleCacheMrg.putCache(type, key, breakNumberQueue);
        }
    }

    /**
     * Same rule as for break numbers: a blank queue becomes the LOADED marker.
     */
    public static void updateSerialNumberCache(String key, String serialNumberQueue) {
        String type = CodeRuleCacheMrg.getType4SerialNumber();
        if (StringUtils.isBlank(serialNumberQueue)) {
            CodeRuleCacheMrg.putLoaded(type, key);
        } else {
            CodeRuleCacheMrg.putCache(type, key, serialNumberQueue);
        }
        
    }

    /**
     * Unlike getSerialNumberQueue, both paths return the cached value as it is. A caller can
     * therefore get null or the LOADED marker and must check with isData.
     */
    public static String getMaxSerialNumber(String key) {
        String type = CodeRuleCacheMrg.getType4MaxSerialNumber();
        String maxSerialNumber = CodeRuleCacheMrg.getCache(type,key);
        if (CodeRuleCacheMrg.isLoaded(maxSerialNumber) && CodeRuleCacheMrg.isData(maxSerialNumber)) {
            return maxSerialNumber;
        }
        return maxSerialNumber;
    }

    /**
     * A blank value stores the LOADED marker; any other value replaces the cached one.
     */
    public static void updateMaxSerialNumber(String key, String maxSerialNumber) {
        String type = CodeRuleCacheMrg.getType4MaxSerialNumber();
        if (StringUtils.isBlank(maxSerialNumber)) {
            CodeRuleCacheMrg.putLoaded(type, key);
        } else {
            CodeRuleCacheMrg.putCache(type, key, maxSerialNumber);
        }
    }
}
