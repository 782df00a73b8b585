/*
 * Turns a node chosen in a cloud/app/form tree into a list filter on the bizobjectid column, and
 * resolves node searches and parent lookups. Each getFilterBy* method builds a serialized QFilter
 * on that column, installs it as the bill list's base filter and returns it. afterTreeNodeClick
 * then caches that string and applies it as the query filter before refreshing. The search methods
 * run localized name LIKE queries against the metadata route and return node keys prefixed
 * "1_split_", "2_split_" or "3_split_". searchCloudIdByAppId and searchAppIdByEntityId map an id
 * upward to its parent in the same prefixed form.
 */
package kd.bos.coderule.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.IPageCache;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.svc.util.TreeNodeFilter;

/**
 *
 * 查询单据信息
 */
public class TreeListQueryUtil {
    /**
     * Column name shared by all three getFilterBy* methods, so every filter they build targets the
     * same list field.
     */
    private static final String SQL_FIELD_BIZOBJECTID = "bizobjectid";

    /**
     * Expects filterString to be the serialized QFilter returned by one of the getFilterBy*
     * methods; it is cached under "curbizobjectid" and then set as the query filter.
     */
    public static void afterTreeNodeClick(IPageCache pageCache,
                                             BillList billList,  String filterString) {
        pageCache.put("curbizobjectid", filterString);
        FilterParameter fParameter = new FilterParameter();
		fParameter.setQFilter(filterString);
        billList.setQueryFilterParameter(fParameter);
        // Any non-null value under "able" keeps the current selection; without it the selection is
        // cleared, since the new filter may hide the selected rows.
        if(pageCache.get("able")== null) {
            billList.clearSelection();
        }
        // Ordering is set before refresh so the reloaded rows come back sorted by id.
        billList.setOrderBy("id");
        billList.refresh();
    }

    /**
     * 通过云树节点获取筛选条件
     * @param trueId 该节点在云树中的id
     * @return 该节点的筛选条件
     */
    public static String getFilterByCloud(BillList billList,  String trueId) {

        // Collects the fnumber of each non-template entity design linked through
        // t_meta_bizunitrelform to a visible app of the cloud bound to the single placeholder.
        String sql = "select a.fnumber from t_meta_entitydesign a left join t_meta_bizunitrelform b on a.fid = b.fformid  left join t_meta_bizapp c on b.fbizappid = c.fid where c.fbizcloudid = ?\t"
                + "and  c.fvisible = '1' and a.fistemplate = '0' ";
        //取黑名单信息
        String appBlacklist = StandradSettingUtil.getBlackListIdsAtApp();
        // A non-blank blacklist rebuilds the whole statement with an app-id exclusion, and the
        // value is spliced in as-is, so it must already be SQL-ready list text.
        if (StringUtils.isNotBlank(appBlacklist)) {
            sql = "select a.fnumber from t_meta_entitydesign a left join t_meta_bizunitrelform b on a.fid = b.fformid  left join t_meta_bizapp c on b.fbizappid = c.fid where c.fbizcloudid = ?\t"
                    + "and  c.fvisible = '1' and a.fistemplate = '0' and c.fid not in ("+appBlacklist +")";
        }


        // One bind value for the one placeholder; the blacklist and app filter add no
        // placeholders.
        String[] filters = new String[]{trueId};
        //附加可编号应用ID的SQL条件
        TreeNodeFilter treeNodeFilter = new TreeNodeFilter(TreeNodeFilter.FilterTypeEnum.ONLY_APP);
        // The app filter is rendered against alias c.fid and is appended only when its text is
        // non-blank, after any blacklist clause.
        QFilter appFilter = treeNodeFilter.getAppFilter("c.fid");
        if (appFilter != null && StringUtils.isNotBlank(appFilter.toString())) {
            sql = sql + " and " + appFilter.toString();
        }

        // The handler gathers fnumber from every row; no matching rows yields an empty list.
        List<String> formIdList = DB.query(DBRoute.meta, sql, filters,
                new ResultSetHandler<List<String>>() {
                    @Override
                    public List<String> handle(ResultSet rs) throws SQLException {
                        List<String> result = new ArrayList<>(10000);
                        while (rs.next()) {
                            result.add(rs.getString("fnumber"));
                        }
                        return result;
                    }
                });

        // The same serialized string is installed as the list filter and returned, so the caller
        // can pass it on to afterTreeNodeClick.
        QFilter f1 = new QFilter(SQL_FIELD_BIZOBJECTID, "in", formIdList);
        String filterString =f1.toSerializedString();
        billList.setListFilter(f1.toSerializedString());
       return filterString;

    }

    /**
     * 通过应用节点获取筛选条件
     * @param trueId 该节点在云树中的id
     * @return 该应用下的筛选条件
     */
    public static String getFilterByApp(BillList billList,  String trueId) {
        // The IN list opens with one placeholder for trueId, and the loop adds one more per
        // extension app id. With two ids the SQL ends "in (? ,?  ,? )" and filters holds [trueId,
        // ext1, ext2].
        StringBuilder sql = new StringBuilder(
                "select a.fnumber from t_meta_entitydesign a left join t_meta_bizunitrelform b on a.fid = b.fformid where a.fistemplate = '0' "
                        + "and b.fbizappid in (?");
        List<String> allExtAppId = TreeListUtil.getAllExtAppId(trueId);
        String[] filters = new String[allExtAppId.size()+1];
        for (int i = 0; i < allExtAppId.size() +1; i++) {
            // Index 0 only fills the value, because its placeholder is already in the opening SQL
            // text.
            if(i == 0){
                filters[0] = trueId;
            }else {
                sql.append(" ,? ");
                filters[i] = allExtAppId.get(i-1);
            }
        }
        sql.append(" ) ");
        //取实体黑名单信息
        String entityNumBlacklist = StandradSettingUtil.getBlackListNumbersAtEntity(trueId);
        if (StringUtils.isNotBlank(entityNumBlacklist)) {
            sql.append(" and a.fnumber not in (").append(entityNumBlacklist).append(')');
        }
        List<String> formIdList = DB.query(DBRoute.meta, sql.toString(), filters,
                new ResultSetHandler<List<String>>() {
                    @Override
                    public List<String> handle(ResultSet rs) throws SQLException {
                        List<String> result = new ArrayList<>(10000);
                        while (rs.next()) {
                            result.add(rs.getString("fnumber"));
                        }
                        return result;
                    }
                });


        QFilter f1 = new QFilter(SQL_FIELD_BIZOBJECTID, "in", formIdList);
        String filterString =f1.toSerializedString();
        billList.setListFilter(f1.toSerializedString());
        return filterString;
    }

    /**
     * 通过单据节点获取筛选条件
     * @param trueId 该节点在云树中的id
     * @return 该单据的筛选条件
     */
    public static String getFilterByForm(BillList billList,  String trueId) {

        // The "number" entry of the looked-up map becomes the single value of an equality filter,
        // so only that one form's rows remain.
        Map<String, String> map = TreeListUtil.getBizObjectById(trueId);
        QFilter f1 = new QFilter(SQL_FIELD_BIZOBJECTID, "=", map.get("number"));
        String filterString =f1.toSerializedString();
        billList.setListFilter(f1.toSerializedString());
        return filterString;
    }


    /**
     * 根据名称查询云
     */
    public static List<String> searchCloudByName(String name) {
        // A blank name returns an empty mutable list without touching the database.
        if (StringUtils.isBlank(name)) {
            return new ArrayList<>(0);
        }

        // LIKE treats "_" and "%" as wildcards, so each one, and the escape character "/" itself,
        // is prefixed with "/" to match it literally. This relies on the "escape '/'" clause in
        // the SQL below.
        name = name.replaceAll("[/_%]", "/$0");

        // The current request's language name selects which localized name row is matched, and it
        // is written into the SQL text rather than bound.
        String localeid  = RequestContext.get().getLang().name();

        StringBuilder sql = new StringBuilder();
        sql.append("select a.fid, al.fname ");
        sql.append(" from t_meta_bizcloud a ");
        sql.append(" inner join t_meta_bizcloud_l al ");
        sql.append(" on a.fid = al.fid ");
        sql.append(" where al.flocaleid = '").append(localeid).append("' ");
        sql.append(" and al.fname like ? escape '/'");
        sql.append(" order by a.fid asc");

        SqlParameter[] params = new SqlParameter[1];
        // The named parameter fills the single ? in order. Wrapping in % makes it a contains
        // match: input "a_b" becomes "%a/_b%".
        params[0] = new SqlParameter(":fname", Types.VARCHAR, '%' + name + '%');

        // Rows with a blank fid are skipped, and results keep the fid ascending order of the
        // query.
        List<String> fullpath = DB.query(DBRoute.meta,sql.toString() , params, rs -> {
            List<String> result = new ArrayList<>(8);
            while (rs.next()) {
                String id = rs.getString(1);
                if (StringUtils.isBlank(id)) {
                    continue;
                }
                result.add("1_split_" + id);
            }
            return result;
        });
        return fullpath;
    }

    /**
     * 根据名称查询应用
     */
    public static List<String> searchBizappByName(String name) {
        if (StringUtils.isBlank(name)) {
            return new ArrayList<>(0);
        }

        // Same LIKE escaping as searchCloudByName, relying on the same escape clause.
        name = name.replaceAll("[/_%]", "/$0");

        String localeid  = RequestContext.get().getLang().name();

        StringBuilder sql = new StringBuilder();
        sql.append("select a.fid, A.FMASTERID, al.fname ");
        sql.append(" from t_meta_bizapp a ");
        sql.append(" inner join t_meta_bizapp_l al ");
        sql.append(" on a.fid = al.fid ");
        sql.append(" where al.flocaleid = '").append(localeid).append("' ");
        sql.append(" and al.fname like ? escape '/'");
        sql.append(" order by a.fbizcloudid, a.fid asc");

        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fname", Types.VARCHAR, '%' + name + '%');

        // A LinkedHashSet drops duplicate keys while keeping query order.
        List<String> fullpath = DB.query(DBRoute.meta,sql.toString() , params, rs -> {
            Set<String> result = new LinkedHashSet<>(8);
            while (rs.next()) {
                String id = rs.getString(1);
                if (StringUtils.isBlank(id)) {
                    continue;
                }
                String masterid = rs.getString(2);

                // The master id is preferred over the app's own id, so apps sharing master M
                // collapse into a single "2_split_M" entry.
                if (StringUtils.isNotBlank(masterid)) {
                    result.add("2_split_" + masterid);
                } else {
                    result.add("2_split_" + id);
                }
            }
            return new ArrayList<>(result);
        });
        return fullpath;
    }

    /**
     * 根据名称查询单据
     */
    public static List<String> searchEntityByName(String name) {
        if (StringUtils.isBlank(name)) {
            return new ArrayList<>(0);
        }

        // Same LIKE escaping as searchCloudByName.
        name = name.replaceAll("[/_%]", "/$0");

        String localeid  = RequestContext.get().getLang().name();

        StringBuilder sql = new StringBuilder();
        // The key is built from fdentityid (column 2), not from fid.
        sql.append("select a.fid, a.fdentityid, al.fname ");
        sql.append(" from t_meta_mainentityinfo a ");
        sql.append(" inner join t_meta_mainentityinfo_l al ");
        sql.append(" on a.fid = al.fid ");
        sql.append(" where al.flocaleid = '").append(localeid).append("' ");
        sql.append(" and al.fname like ? escape '/'");
        sql.append(" order by a.fbizappid, a.fid asc");

        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fname", Types.VARCHAR, '%' + name + '%');

        // Rows whose fdentityid is blank are skipped even if fid is set.
        List<String> fullpath = DB.query(DBRoute.meta,sql.toString() , params, rs -> {
            List<String> result = new ArrayList<>(8);
            while (rs.next()) {
                String id = rs.getString(2);
                if (StringUtils.isBlank(id)) {
                    continue;
                }
                result.add("3_split_" + id);
            }
            return result;
        });
        return fullpath;
    }

    /**
     * 根据应用ID查询所属云
     */
    public static String searchCloudIdByAppId(String appId) {
        // A blank id returns an empty string without querying.
        if (StringUtils.isBlank(appId)) {
            return "";
        }
        StringBuilder sql = new StringBuilder();
        sql.append("select fid, fbizcloudid");
        sql.append(" from t_meta_bizapp");
        sql.append(" where fid = ?");

        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fid", Types.VARCHAR, appId);

        // The loop keeps the last non-blank cloud id. No matching row, or only blank ones, leaves
        // "".
        String fullpath = DB.query(DBRoute.meta,sql.toString() , params, rs -> {
            String result = "";
            while (rs.next()) {
                String id = rs.getString(2);
                if (StringUtils.isBlank(id)) {
                    continue;
                }
                result = "1_split_" + id;
            }
            return result;
        });



        return fullpath;
    }

    /**
     * Finds the owning app through t_meta_bizunitrelform, then turns it into a prefixed
     * master-or-own key through searchAppIdOriginal. Returns "" when either step finds nothing.
     */
    public static String searchAppIdByEntityId(String entityId) {
        if (StringUtils.isBlank(entityId)) {
            return "";
        }
        StringBuilder sql = new StringBuilder();
        sql.append("select fformid, fbizappid");
        sql.append(" from t_meta_bizunitrelform");
        sql.append(" where fformid = ?");

        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fformid", Types.VARCHAR, entityId);

        // If several relation rows exist, the last non-blank fbizappid wins.
        String appId = DB.query(DBRoute.meta, sql.toString(), params, rs -> {
            String result = "";
            while (rs.next()) {
                String id = rs.getString(2);
                if (StringUtils.isBlank(id)) {
                    continue;
                }
                 result = id;
            }
            return result;
        });

        if (StringUtils.isNotBlank(appId)) {
            // 返回主版本ID
            return TreeListQueryUtil.searchAppIdOriginal(appId);
        }

        return "";
    }

    /**
     * 根据应用ID查询应用的主版本ID
     */
    private static String searchAppIdOriginal(String appId) {
        // Uses the same master-or-own rule as searchBizappByName, but returns a single key where
        // the last non-blank row wins. A missing app yields "".
        StringBuilder sql = new StringBuilder();
        sql.append("select a.fid, A.FMASTERID ");
        sql.append(" from t_meta_bizapp a ");
        sql.append(" where a.fid = ?");


        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fid", Types.VARCHAR, appId);

        String fullpath = DB.query(DBRoute.meta,sql.toString() , params, rs -> {
            String result = "";
            while (rs.next()) {
                String id = rs.getString(1);
                if (StringUtils.isBlank(id)) {
                    continue;
                }
                String masterid = rs.getString(2);

                if (StringUtils.isNotBlank(masterid)) {
                    result = "2_split_" + masterid;
                } else {
                    result = "2_split_" + id;
                }
            }
            return result;
        });
        return fullpath;
    }


}
