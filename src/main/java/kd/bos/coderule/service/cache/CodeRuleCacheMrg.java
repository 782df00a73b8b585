/*
 * Wraps one distributed sessionless cache region, CODE_RULE, in static helpers keyed by a type
 * string and an entry key. Each type name joins a fixed prefix with the current account id, so
 * every data center works in its own types. Any call that builds a type fails when no account id
 * is set. Values are strings. The LOADED marker stands for an entry that was looked up and found
 * empty, and isLoaded and isData let callers tell it apart from real data and from a missing
 * entry.
 */
package kd.bos.coderule.service.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;

import org.apache.commons.collections4.CollectionUtils;

public class CodeRuleCacheMrg {
    private static final String BS_CODE_RULE_REGION = "CODE_RULE";
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
        .getDistributeSessionlessCache(BS_CODE_RULE_REGION, new DistributeCacheHAPolicy(true, true));
    
    private static final String BS_CODE_RULE = "BS_CODE_RULE_";
    
    public static final String DATA_CODE_RULE_BREAK_NUMBER = BS_CODE_RULE + "BREAK_NUMBER";
    public static final String DATA_CODE_RULE_SERIAL_NUMBER = BS_CODE_RULE + "SERIAL_NUMBER";
    public static final String DATA_CODE_RULE_MAX_SERIAL_NUMBER = BS_CODE_RULE + "MAX_SERIAL_NUMBER";
    public static final String DATA_CODE_RULE_ENITY_ALL = BS_CODE_RULE + "ENITY_ALL";
    
    public static final String LOADED = "DATA_LOADED";    

    /**
     * Throws a RuntimeException with a localized message when the account id is null or empty, so
     * no type name is built without one.
     */
    private static String getAcctId(){
        String acctId = CacheKeyUtil.getAcctId();
        if(acctId==null||acctId.length()==0){
            throw new RuntimeException(ResManager.loadKDString("当前数据中心为空。","CodeRuleCacheMrg_0","bos-coderule",new Object[0]));
        }
        return acctId;
    }
    
    public static String getType4BreakNumber() {
        return DATA_CODE_RULE_BREAK_NUMBER + "_"+CodeRuleCacheMrg.getAcctId();
    }

    public static String getType4SerialNumber() {
        return DATA_CODE_RULE_SERIAL_NUMBER+"_"+CodeRuleCacheMrg.getAcctId();
    }

    public static String getType4MaxSerialNumber() {
        return DATA_CODE_RULE_MAX_SERIAL_NUMBER+"_"+CodeRuleCacheMrg.getAcctId();
    }

    
    public static String getType4EntityCodeRules() {
        return DATA_CODE_RULE_ENITY_ALL+ "_"+CodeRuleCacheMrg.getAcctId();
    }

    /**
     * Clears only the break number and serial number types of the current account; the max serial
     * number and entity rule types stay.
     */
    public static void clearAllCache() {
        
        cache.removeType(getType4BreakNumber());
        cache.removeType(getType4SerialNumber());
        
    }

    public static void clearCache(String type) {

        cache.removeType(type);
    }

    public static void clearCache(String type, String key) {

        cache.remove(type, key);
    }

    /**
     * Fetches every entry of the type, collects the keys that start with the prefix and removes
     * them in one call. With CodeRuleCache keys such as "R1E2A", the prefix "R1" clears every
     * break number queue of rule R1. Nothing happens when the type is empty or no key matches.
     */
    public static void clearCacheWithPrefix(String type, String keyPrefix) {
        Map<String, String> kvs = cache.getAll(type);

        List<String> keys = new ArrayList<String>(8);
        if (kvs != null && kvs.size() > 0)

        {
            for (String key : kvs.keySet())

            {

                if (key.startsWith(keyPrefix))

                {

                    keys.add(key);

                }

            }

            if (CollectionUtils.isNotEmpty(keys))

            {
                cache.remove(type, keys.toArray(new String[keys.size()]));
            }

        }
    }

    public static String getCache(String type, String key) {
        
        return (String) cache.get(type, key);
    }

    public static void putCache(String type, String key, String value) {
        
        cache.put(type, key, value);
    }

    public static void putCache(String type, Map<String, String> values) {
        
        cache.put(type, values);
    }

    /**
     * 从缓存中获取一组数据，一般是根据type查询出所属的一组数据
     */
    public static Map<String, String> getCache(String type) {
        return cache.getAll(type);
    }

    public static void putLoaded(String type, String key) {

        cache.put(type, key, LOADED);
    }
    
    /**
     * True only for a non-empty value other than LOADED.
     */
    public static boolean isData(String value) {
        if (value == null || value.length() == 0) {
            return false;
        } else {
            return !value.equals(LOADED);
        }
    }


    /**
     * True for any non-empty value, the LOADED marker included; only null or empty counts as not
     * loaded.
     */
    public static boolean isLoaded(String value) {
        if (value == null || value.length() == 0) {
            return false;
        } else {
            return true;
        }
    }
}
