package kd.bos.coderule.newedit;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

/**
 * Keeps values of a form in its page cache as JSON text: the edited code rule of the rule editor,
 * and the node-id queues and sets of the rule tree.
 */
public class PageCacheUtil {

    private static final String BOS_CODERULE = "bos_coderule";

    /** The bos_coderule object the editor works on, or null before PageShowPlugin.init has stored it. */
    public static DynamicObject getDynamicObjectFromPageCache(AbstractFormPlugin formPlugin) {
        String text = formPlugin.getPageCache().get(BOS_CODERULE);
        if (text == null) {
            return null;
        }
        // The stored text holds an array of one object, so element 0 is the rule.
        return (DynamicObject) DynamicObjectSerializeUtil.deserialize(text, EntityMetadataCache.getDataEntityType(BOS_CODERULE))[0];
    }

    public static void putDynamicObjectToPageCache(AbstractFormPlugin formPlugin, DynamicObject codeRule) {
        // The rule is wrapped in a one-element array to match what the reader unpacks.
        formPlugin.getPageCache().put(BOS_CODERULE,
                DynamicObjectSerializeUtil.serialize(new Object[]{codeRule}, EntityMetadataCache.getDataEntityType(BOS_CODERULE)));
    }

    public static void putQueueToPageCache(IPageCache pageCache, String key, Queue<Object> queue) {
        // The queue is stored as a JSON array in its iteration order.
        pageCache.put(key, SerializationUtils.toJsonString(queue));
    }

    /** The queue in its stored order; empty when nothing is stored. */
    public static Queue<Object> getQueueFromPageCache(IPageCache pageCache, String key) {
        // Every call returns a new mutable queue, so changing it does not change the cache until
        // it is put back.
        return new LinkedList<>(readList(pageCache, key));
    }

    public static void putSetToPageCache(IPageCache pageCache, String key, Set<Object> set) {
        pageCache.put(key, SerializationUtils.toJsonString(set));
    }

    /** Never null: empty when nothing is stored. */
    public static Set<Object> getSetFromPageCache(IPageCache pageCache, String key) {
        // Duplicates in the stored text collapse to one entry. The first occurrence keeps its
        // place.
        return new LinkedHashSet<>(readList(pageCache, key));
    }

    private static List<?> readList(IPageCache pageCache, String key) {
        String text = pageCache.get(key);
        // An absent key gives an immutable empty list. Both callers copy it, so their results are
        // always mutable.
        return text == null ? List.of() : SerializationUtils.fromJsonString(text, List.class);
    }
}
