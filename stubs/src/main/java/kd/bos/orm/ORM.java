// Stand-in for the platform's ORM: load, query, save and delete entities through their metadata and the database
package kd.bos.orm;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

public class ORM {

    private static final Set<String> OPERATORS = Set.of("=", "!=", "<>", ">", ">=", "<", "<=", "like", "not like", "in",
            "not in", "is null", "is not null");

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Flat rows of the selected fields ("path" or "path alias"; a path runs through references and entries, one row
     * per entry row); a reference gives its key, a multi-language text the current language's text.
     */
    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType type = type(entity);
        Sql sql = new Sql(type);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<String> columns = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Object[] column = parts[0].isEmpty() ? null : sql.column(parts[0]);
            String name = parts[parts.length - 1];
            if (column == null || rowType.getProperties().containsKey(name)) {
                continue;
            }
            DynamicProperty p = new DynamicSimpleProperty(name, rowKind((DynamicProperty) column[1]), null, null);
            rowType.registerProperty(p);
            if (parts.length == 1 && name.equalsIgnoreCase(type.getPrimaryKey().getName())) {
                rowType.setDbInfo(null, null, null, p);
            }
            columns.add((String) column[0]);
        }
        List<Object> params = new ArrayList<>();
        String where = where(sql, filters, params);
        StringBuilder order = new StringBuilder();
        for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Object[] column = sql.column(parts[0]);
            if (column != null) {
                order.append(order.length() == 0 ? " order by " : ", ").append(column[0])
                        .append(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " desc" : "");
            }
        }
        String text = "select " + (columns.isEmpty() ? "1" : String.join(", ", columns)) + " from " + sql.from + where + order;
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        // Every statement here goes to DBRoute.basedata, whatever the entity. The platform's ORM
        // takes the route from the entity's metadata.
        DB.query(DBRoute.basedata, text, sql.params(params), rs -> {
            while (rs.next()) {
                DynamicObject row = new DynamicObject(rowType);
                for (int i = 0; i < columns.size(); i++) {
                    row.set(rowType.getProperties().get(i).getName(), read(rs, i + 1));
                }
                rows.add(row);
            }
            return null;
        });
        return rows;
    }

    /** The keys of the entity's objects that pass the filters. */
    public List<Object> pks(String entity, QFilter[] filters) {
        DynamicObjectType type = type(entity);
        Sql sql = new Sql(type);
        List<Object> params = new ArrayList<>();
        String where = where(sql, filters, params);
        String pk = "t0." + type.getPrimaryKey().getAlias();
        return DB.query(DBRoute.basedata, "select distinct " + pk + " from " + sql.from + where + " order by " + pk,
                sql.params(params), rs -> {
                    List<Object> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getObject(1));
                    }
                    return list;
                });
    }

    /** Whole objects: fields, multi-language texts, entries and referenced objects. Missing keys are left out. */
    public DynamicObject[] load(DynamicObjectType type, Object[] pks) {
        Map<String, DynamicObject> loaded = new HashMap<>();
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject object = loadOne(type, pk, loaded);
            if (object != null) {
                list.add(object);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** Inserts new objects and updates loaded ones, with their texts and entries (entry rows are replaced); sets new keys. */
    public Object[] save(DynamicObject[] objects) {
        return inTx(() -> {
            for (DynamicObject object : objects) {
                saveRow(object, null);
            }
            return objects;
        });
    }

    public int delete(DynamicObjectType type, Object[] pks) {
        return inTx(() -> {
            int count = 0;
            for (Object pk : pks) {
                for (IDataEntityProperty p : type.getProperties()) {
                    if (p instanceof EntryProp) {
                        DynamicObjectType entryType = ((EntryProp) p).getItemType();
                        deleteRows(entryType.getAlias(), entryType.getParentColumn(), pk);
                    }
                }
                if (type.getLocaleTable() != null) {
                    deleteRows(type.getLocaleTable(), "fid", pk);
                }
                count += deleteRows(type.getAlias(), type.getPrimaryKey().getAlias(), pk);
            }
            return count;
        });
    }

    private static int deleteRows(String table, String column, Object value) {
        return DB.update(DBRoute.basedata, "delete from " + table + " where " + column + " = ?", new Object[] {value});
    }

    /** "?, ?, ?" for n values. */
    private static String marks(int n) {
        return "?, ".repeat(n - 1) + "?";
    }

    /** A key not set yet (blank or 0). */
    private static boolean noKey(Object pk) {
        return StringUtils.isBlank(pk) || "0".equals(pk.toString());
    }

    private static DynamicObjectType type(String entity) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null) {
            throw new IllegalArgumentException("Unknown entity " + entity);
        }
        return type;
    }

    private static <T> T inTx(Supplier<T> work) {
        try (TXHandle tx = TX.required()) {
            try {
                return work.get();
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private DynamicObject loadOne(DynamicObjectType type, Object pk, Map<String, DynamicObject> loaded) {
        String key = type.getName() + "#" + pk;
        if (!loaded.containsKey(key)) {
            List<DynamicObject> rows = rows(type, type.getPrimaryKey().getAlias(), param(type.getPrimaryKey(), pk), loaded);
            loaded.putIfAbsent(key, rows.isEmpty() ? null : rows.get(0));
        }
        return loaded.get(key);
    }

    /** A column value; CHAR values come back without their padding, as blank-insensitive CHAR columns compare. */
    private static Object read(ResultSet rs, int column) throws SQLException {
        Object value = rs.getObject(column);
        return value instanceof String && rs.getMetaData().getColumnType(column) == Types.CHAR ? ((String) value).stripTrailing() : value;
    }

    private List<DynamicObject> rows(DynamicObjectType type, String column, Object value, Map<String, DynamicObject> loaded) {
        List<DynamicProperty> props = new ArrayList<>();
        type.getProperties().forEach(p -> props.add((DynamicProperty) p));
        DynamicProperty seq = (DynamicProperty) type.getProperties().get("seq");
        String order = seq != null && seq.getAlias() != null ? seq.getAlias() : type.getPrimaryKey().getAlias();
        List<Object[]> raws = DB.query(DBRoute.basedata, "select * from " + type.getAlias() + " where " + column
                + " = ? order by " + order, new Object[] {value}, rs -> {
                    List<Object[]> list = new ArrayList<>();
                    while (rs.next()) {
                        Object[] raw = new Object[props.size()];
                        for (DynamicProperty p : props) {
                            raw[p.getOrdinal()] = p.getAlias() == null || "localetext".equals(p.getKind()) ? null : read(rs, rs.findColumn(p.getAlias()));
                        }
                        list.add(raw);
                    }
                    return list;
                });
        List<DynamicObject> objects = new ArrayList<>();
        for (Object[] raw : raws) {
            DynamicObject object = new DynamicObject(type);
            Object pk = raw[type.getPrimaryKey().getOrdinal()];
            loaded.put(type.getName() + "#" + pk, object);
            for (DynamicProperty p : props) {
                if (p instanceof EntryProp) {
                    DynamicObjectType entryType = ((EntryProp) p).getItemType();
                    object.getDynamicObjectCollection(p.getName()).addAll(rows(entryType, entryType.getParentColumn(), pk, loaded));
                } else if (p instanceof BasedataProp) {
                    object.set(p.getName(), reference((BasedataProp) p, raw[p.getOrdinal()], loaded));
                } else if (raw[p.getOrdinal()] != null) {
                    object.set(p.getName(), raw[p.getOrdinal()]);
                }
            }
            readTexts(object, props, pk);
            object.getDataEntityState().setFromDatabase(true);
            object.getDataEntityState().setBizChangeFlags(null);
            objects.add(object);
        }
        return objects;
    }

    private Object reference(BasedataProp p, Object pk, Map<String, DynamicObject> loaded) {
        DynamicObjectType refType = EntityMetadataCache.getDataEntityType(p.getBaseEntityId());
        if (refType == null || noKey(pk)) {
            return refType == null ? pk : null;
        }
        return loadOne(refType, pk, loaded);
    }

    private static void readTexts(DynamicObject object, List<DynamicProperty> props, Object pk) {
        String table = object.getDataEntityType().getLocaleTable();
        if (table == null || props.stream().noneMatch(p -> "localetext".equals(p.getKind()))) {
            return;
        }
        DB.query(DBRoute.basedata, "select * from " + table + " where fid = ?", new Object[] {pk}, rs -> {
            while (rs.next()) {
                for (DynamicProperty p : props) {
                    if ("localetext".equals(p.getKind())) {
                        LocaleString text = (LocaleString) object.get(p.getName());
                        if (text == null) {
                            object.set(p.getName(), text = new LocaleString());
                        }
                        text.put(rs.getString("flocaleid"), rs.getString(p.getAlias()));
                    }
                }
            }
            return null;
        });
    }

    private static void saveRow(DynamicObject object, Object parentPk) {
        DynamicObjectType type = object.getDataEntityType();
        DynamicProperty pk = type.getPrimaryKey();
        if (noKey(object.getPkValue())) {
            object.set(pk.getName(), "long".equals(pk.getKind()) ? DBServiceHelper.genGlobalLongId() : DBServiceHelper.genStringId());
        }
        Object pkValue = param(pk, object.getPkValue());
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        List<DynamicProperty> texts = new ArrayList<>();
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if ("localetext".equals(p.getKind())) {
                texts.add(p);
            } else if (p != pk && p.getAlias() != null) {
                columns.add(p.getAlias());
                values.add(param(p, object.get(p.getName())));
            }
        }
        if (parentPk != null) {
            columns.add(type.getParentColumn());
            values.add(parentPk);
        }
        int updated = 0;
        if (parentPk == null && object.getDataEntityState().getFromDatabase()) {
            values.add(pkValue);
            updated = DB.update(DBRoute.basedata, "update " + type.getAlias() + " set " + String.join(" = ?, ", columns)
                    + " = ? where " + pk.getAlias() + " = ?", values.toArray());
            values.remove(values.size() - 1);
        }
        if (updated == 0) {
            columns.add(0, pk.getAlias());
            values.add(0, pkValue);
            DB.update(DBRoute.basedata, "insert into " + type.getAlias() + " (" + String.join(", ", columns) + ") values ("
                    + marks(columns.size()) + ")", values.toArray());
        }
        saveTexts(object, texts, pkValue);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType entryType = ((EntryProp) p).getItemType();
                deleteRows(entryType.getAlias(), entryType.getParentColumn(), pkValue);
                for (DynamicObject row : object.getDynamicObjectCollection(p.getName())) {
                    saveRow(row, pkValue);
                }
            }
        }
        object.getDataEntityState().setFromDatabase(true);
    }

    private static void saveTexts(DynamicObject object, List<DynamicProperty> texts, Object pk) {
        String table = object.getDataEntityType().getLocaleTable();
        if (table == null || texts.isEmpty()) {
            return;
        }
        deleteRows(table, "fid", pk);
        Set<String> locales = new LinkedHashSet<>();
        texts.forEach(p -> {
            Object text = object.get(p.getName());
            if (text instanceof Map) {
                ((Map<?, ?>) text).keySet().forEach(k -> locales.add(k.toString()));
            }
        });
        for (String locale : locales) {
            List<Object> values = new ArrayList<>(List.of(DBServiceHelper.genStringId(), pk, locale));
            StringBuilder columns = new StringBuilder("fpkid, fid, flocaleid");
            for (DynamicProperty p : texts) {
                ILocaleString text = (ILocaleString) object.get(p.getName());
                columns.append(", ").append(p.getAlias());
                values.add(text == null ? null : text.get(locale));
            }
            DB.update(DBRoute.basedata, "insert into " + table + " (" + columns + ") values (" + marks(values.size()) + ")",
                    values.toArray());
        }
    }

    private static String where(Sql sql, QFilter[] filters, List<Object> params) {
        List<String> conditions = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                conditions.add(condition(sql, filter, params));
            }
        }
        return conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions);
    }

    private static String condition(Sql sql, QFilter filter, List<Object> params) {
        Object[] column = sql.column(filter.getProperty());
        String cp = filter.getCP().trim().toLowerCase(Locale.ROOT);
        if (column == null || !OPERATORS.contains(cp)) {
            throw new IllegalArgumentException("Cannot filter " + sql.main.getName() + " by " + filter);
        }
        DynamicProperty p = (DynamicProperty) column[1];
        String expression;
        if (cp.endsWith("null") || filter.getValue() == null && (cp.equals("=") || cp.endsWith("<>") || cp.equals("!="))) {
            expression = column[0] + (cp.endsWith("null") ? " " + cp : cp.equals("=") ? " is null" : " is not null");
        } else if (cp.endsWith("in")) {
            List<Object> values = QFilter.values(filter.getValue());
            values.forEach(v -> params.add(param(p, v)));
            expression = values.isEmpty() ? (cp.equals("in") ? "1 = 0" : "1 = 1")
                    : column[0] + " " + cp + " (" + marks(values.size()) + ")";
        } else {
            params.add(param(p, filter.getValue()));
            expression = column[0] + " " + (cp.equals("!=") ? "<>" : cp) + " ?";
        }
        for (QFilter nest : filter.getNests()) {
            expression = "(" + expression + " and " + condition(sql, nest, params) + ")";
        }
        return expression;
    }

    /** A value as the database holds it for the property. */
    private static Object param(DynamicProperty p, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return null;
        }
        switch (p.getKind()) {
            case "boolean":
                String s = v.toString().trim();
                boolean b = v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(s) || "true".equalsIgnoreCase(s);
                return b ? "1" : "0";
            case "text":
            case "combo":
            case "localetext":
                return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
            case "long":
                return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
            case "basedata":
            case "mainorg":
            case "user":
                DynamicObjectType refType = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                return refType == null ? v : param(refType.getPrimaryKey(), v);
            default:
                return v;
        }
    }

    /** The kind of a query column: a reference gives its key, a multi-language text plain text. */
    private static String rowKind(DynamicProperty p) {
        if (p instanceof BasedataProp) {
            DynamicObjectType refType = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
            return refType == null ? "text" : refType.getPrimaryKey().getKind();
        }
        return "localetext".equals(p.getKind()) ? "text" : p.getKind();
    }

    /** The FROM clause of a query, with a left join for every reference, entry and text table a path passes through. */
    private static final class Sql {

        final DynamicObjectType main;
        final StringBuilder from = new StringBuilder();
        final List<Object> joinParams = new ArrayList<>();
        final Map<String, String> aliases = new HashMap<>();

        Sql(DynamicObjectType main) {
            this.main = main;
            from.append(main.getAlias()).append(" t0");
        }

        Object[] params(List<Object> whereParams) {
            List<Object> all = new ArrayList<>(joinParams);
            all.addAll(whereParams);
            return all.toArray();
        }

        /** {column expression, property} of a dotted path, or null if the path names no column. */
        Object[] column(String path) {
            DynamicObjectType type = main;
            String alias = "t0";
            String[] names = path.trim().split("\\.");
            String key = "";
            for (int i = 0; i < names.length; i++) {
                DynamicProperty p = (DynamicProperty) type.getProperties().get(names[i]);
                if (p == null) {
                    return null;
                }
                key += "." + p.getName();
                boolean last = i == names.length - 1;
                boolean idNext = i == names.length - 2 && "id".equalsIgnoreCase(names[i + 1]);
                if (p instanceof EntryProp) {
                    DynamicObjectType entryType = ((EntryProp) p).getItemType();
                    alias = join(key, entryType.getAlias(), entryType.getParentColumn(), alias + "." + type.getPrimaryKey().getAlias(), null);
                    type = entryType;
                } else if (p instanceof BasedataProp && !last) {
                    DynamicObjectType refType = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                    if (refType == null) {
                        return null;
                    }
                    if (idNext || i == names.length - 2 && refType.getPrimaryKey().getName().equalsIgnoreCase(names[i + 1])) {
                        return new Object[] {alias + "." + p.getAlias(), p};
                    }
                    alias = join(key, refType.getAlias(), refType.getPrimaryKey().getAlias(), alias + "." + p.getAlias(), null);
                    type = refType;
                } else if (last || idNext) {
                    if ("localetext".equals(p.getKind())) {
                        alias = join(key, type.getLocaleTable(), "fid", alias + "." + type.getPrimaryKey().getAlias(), Lang.get().name());
                    }
                    return new Object[] {alias + "." + p.getAlias(), p};
                } else {
                    return null;
                }
            }
            return null;
        }

        private String join(String key, String table, String column, String on, String locale) {
            String alias = aliases.get(key);
            if (alias == null) {
                alias = "t" + (aliases.size() + 1);
                aliases.put(key, alias);
                from.append(" left join ").append(table).append(' ').append(alias).append(" on ").append(alias).append('.')
                        .append(column).append(" = ").append(on);
                if (locale != null) {
                    from.append(" and ").append(alias).append(".flocaleid = ?");
                    joinParams.add(locale);
                }
            }
            return alias;
        }
    }
}
