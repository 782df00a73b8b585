// Stand-in for the platform's entity metadata cache (reads metadata/<entity>.json from the class path)
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityMetadataCache {

    private static final Map<String, Optional<MainEntityType>> CACHE = new ConcurrentHashMap<>();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** The entity's type, or null for an unknown entity. */
    public static MainEntityType getDataEntityType(String number) {
        return number == null ? null : CACHE.computeIfAbsent(number, EntityMetadataCache::read).orElse(null);
    }

    /** The stand-in keeps every property of the entity in the sub type. */
    public static DynamicObjectType getSubDataEntityType(String number, Set<String> properties) {
        return getDataEntityType(number);
    }

    private static Optional<MainEntityType> read(String number) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                return Optional.empty();
            }
            JsonNode node = MAPPER.readTree(in);
            String mainOrg = text(node, "mainOrg");
            MainEntityType type = "bill".equals(text(node, "type"))
                    ? new BillEntityType(number, mainOrg, text(node, "billNo")) : new MainEntityType(number, mainOrg);
            fill(type, node, null);
            return Optional.of(type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void fill(DynamicObjectType type, JsonNode node, String parentColumn) {
        JsonNode pk = node.get("pk");
        DynamicProperty key = new DynamicSimpleProperty(text(pk, "name"), "long".equals(text(pk, "type")) ? "long" : "text",
                text(pk, "column"), null);
        type.registerProperty(key);
        type.setDbInfo(text(node, "table"), text(node, "localeTable"), parentColumn, key);
        for (JsonNode f : node.path("fields")) {
            type.registerProperty(field(f));
        }
        for (JsonNode e : node.path("entries")) {
            DynamicObjectType entryType = new DynamicObjectType(text(e, "name"));
            fill(entryType, e, text(e, "parentColumn"));
            type.registerProperty(new EntryProp(entryType.getName(), new LocaleString(entryType.getName()), entryType));
        }
    }

    private static DynamicProperty field(JsonNode f) {
        String name = text(f, "name");
        String kind = text(f, "kind");
        String column = text(f, "column");
        LocaleString displayName = new LocaleString(f.has("displayName") ? text(f, "displayName") : name);
        switch (kind) {
            case "mainorg":
                return new MainOrgProp(name, column, displayName, text(f, "ref"), text(f, "orgFunc"));
            case "basedata":
            case "user":
                return new BasedataProp(name, kind, column, displayName, text(f, "ref"));
            case "mulbasedata":
                return new MulBasedataProp(name, column, displayName, text(f, "ref"));
            case "datetime":
            case "date":
                return new DateTimeProp(name, kind, column, displayName);
            default:
                return new DynamicSimpleProperty(name, kind, column, displayName);
        }
    }

    private static String text(JsonNode node, String field) {
        JsonNode v = node.get(field);
        return v == null || v.isNull() ? null : v.asText();
    }
}
