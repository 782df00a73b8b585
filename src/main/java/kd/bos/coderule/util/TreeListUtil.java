package kd.bos.coderule.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.newedit.PageCacheUtil;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;

/**
 * The cloud / app / form tree of the code-rule list, and the form opener of the list and the
 * editor. Node ids are "0" for the root, then "1_split_<cloud>", "2_split_<app or its master app>"
 * and "3_split_<entity design id>".
 */
public class TreeListUtil {
    /** Page-cache key of the ids of the nodes already added to the tree. */
    private static final String TREE_NODES = "coderule_tree_nodes";
    /**
     * Separates the level from the raw id in node ids; trueId splits on it.
     */
    private static final String SPLIT = "_split_";

    public static void showForm(IFormView view, String formId, Map<String, Object> customParams, CloseCallBack closeCallBack,
                                ShowType showType, OperationStatus status) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        // A null argument leaves the parameter's default in place.
        if (customParams != null) {
            param.setCustomParams(customParams);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        param.getOpenStyle().setShowType(showType);
        param.setStatus(status);
        view.showForm(param);
    }

    /** The clouds that hold a visible app outside the app blacklist. */
    public static List<TreeNode> getAllCloudNodes(IPageCache pageCache) {
        // There is one row per visible app, so a cloud appears once any of its apps passes the app
        // blacklist; the first row that passes names it.
        String sql = "select c.fid, cl.fname, a.fid from t_meta_bizcloud c inner join t_meta_bizapp a on a.fbizcloudid = c.fid"
                + " left join t_meta_bizcloud_l cl on cl.fid = c.fid and cl.flocaleid = ? where a.fvisible = '1' order by c.fid";
        return query(sql, new Object[] {locale()}, "1", StandradSettingUtil.getBlackListIdsAtApp());
    }

    /** The visible apps of a cloud node ("1_split_..."), one node per master app. */
    public static List<TreeNode> getAppNodesByCloudId(IPageCache pageCache, String cloudNodeId) {
        // Extension apps map to their master's id, so each app family becomes one node, and the
        // master's own row gives its name.
        String sql = "select coalesce(nullif(a.fmasterid, ''), a.fid), al.fname, a.fid from t_meta_bizapp a"
                + " left join t_meta_bizapp_l al on al.fid = a.fid and al.flocaleid = ?"
                + " where a.fbizcloudid = ? and a.fvisible = '1' order by a.fid";
        return query(sql, new Object[] {locale(), trueId(cloudNodeId)}, "2", StandradSettingUtil.getBlackListIdsAtApp());
    }

    /** The non-template forms of an app node ("2_split_...") and of its extension apps. */
    public static List<TreeNode> getFormNodesByAppId(IPageCache pageCache, String appNodeId) {
        String appId = trueId(appNodeId);
        List<Object> params = new ArrayList<>();
        params.add(locale());
        params.add(appId);
        params.addAll(getAllExtAppId(appId));
        // The first parameter is the locale, hence size - 1 placeholders: an app with two
        // extension apps gives "?,?,?".
        String sql = "select d.fid, ml.fname, d.fnumber from t_meta_entitydesign d"
                + " inner join t_meta_bizunitrelform b on b.fformid = d.fid"
                + " left join t_meta_mainentityinfo m on m.fdentityid = d.fid"
                + " left join t_meta_mainentityinfo_l ml on ml.fid = m.fid and ml.flocaleid = ?"
                + " where d.fistemplate = '0' and b.fbizappid in (" + String.join(",", Collections.nCopies(params.size() - 1, "?"))
                + ") order by d.fnumber";
        // Forms are dropped by entity number, using the blacklist of the app node only, not those
        // of its extension apps.
        return query(sql, params.toArray(), "3", StandradSettingUtil.getBlackListNumbersAtEntity(appId));
    }

    /** The ids of the extension apps of an app, without the app itself. */
    public static List<String> getAllExtAppId(String appId) {
        // The fid check keeps out an app that names itself as its own master.
        return DB.query(DBRoute.meta, "select fid from t_meta_bizapp where fmasterid = ? and fid <> ? order by fid",
                new Object[] {appId, appId}, rs -> {
                    List<String> ids = new ArrayList<>();
                    while (rs.next()) {
                        ids.add(rs.getString(1));
                    }
                    return ids;
                });
    }

    /** The business object of a form node's id: its "id" and "number". Empty when unknown. */
    public static Map<String, String> getBizObjectById(String formId) {
        return DB.query(DBRoute.meta, "select m.fid, d.fnumber from t_meta_entitydesign d"
                + " left join t_meta_mainentityinfo m on m.fdentityid = d.fid where d.fid = ?", new Object[] {formId}, rs -> {
                    Map<String, String> map = new HashMap<>(2);
                    // Only the first row is read.
                    if (rs.next()) {
                        map.put("id", rs.getString(1));
                        map.put("number", rs.getString(2));
                    }
                    return map;
                });
    }

    public static void addNodes(IPageCache pageCache, TreeView treeView, List<TreeNode> nodes) {
        addNodes(pageCache, treeView, nodes, "0");
    }

    /** Adds the nodes not yet in the tree under parentId and records their ids; a null list adds nothing. */
    public static void addNodes(IPageCache pageCache, TreeView treeView, List<TreeNode> nodes, String parentId) {
        if (nodes == null) {
            return;
        }
        // The set is kept in the page cache, so expanding a node again in a later request adds no
        // duplicate nodes.
        Set<Object> loaded = PageCacheUtil.getSetFromPageCache(pageCache, TREE_NODES);
        for (TreeNode node : nodes) {
            // A node id already added anywhere in the tree is skipped, even under another parent.
            if (loaded.add(node.getId())) {
                node.setParentid(parentId);
                treeView.addNode(node);
            }
        }
        // The set is written back once, after the loop.
        PageCacheUtil.putSetToPageCache(pageCache, TREE_NODES, loaded);
    }

    /**
     * Nodes of one level from rows (id, name, blacklist key); a key in the quoted blacklist drops
     * its row. Rows of one id give one node, named by the row whose key is that id (the master app).
     */
    private static List<TreeNode> query(String sql, Object[] params, String level, String blacklist) {
        Map<String, TreeNode> nodes = DB.query(DBRoute.meta, sql, params, rs -> {
            Map<String, TreeNode> result = new LinkedHashMap<>();
            while (rs.next()) {
                String id = rs.getString(1);
                String key = rs.getString(3);
                // Uses the same quoting as StandradSettingUtil, so a key must match a whole entry.
                // Later rows of a known id are skipped unless the row is the master app's own;
                // that row replaces the name but keeps the first position.
                if (blacklist.contains("'" + key.replace("'", "''") + "'")
                        || result.containsKey(level + SPLIT + id) && !id.equals(key)) {
                    continue;
                }
                TreeNode node = new TreeNode();
                node.setId(level + SPLIT + id);
                // A missing translation falls back to the raw id.
                node.setText(rs.getString(2) == null ? id : rs.getString(2));
                result.put(node.getId(), node);
            }
            return result;
        });
        return new ArrayList<>(nodes.values());
    }

    private static String trueId(String nodeId) {
        // "2_split_abc" gives "abc"; an id without the separator throws
        // ArrayIndexOutOfBoundsException.
        return nodeId.split(SPLIT)[1];
    }

    private static String locale() {
        // The language's enum name is matched against flocaleid.
        return RequestContext.get().getLang().name();
    }
}
