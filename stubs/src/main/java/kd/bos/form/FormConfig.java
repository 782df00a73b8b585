// Stand-in for the platform's form configuration: entity, kind, plug-ins, list plug-ins and controls of a form
package kd.bos.form;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.entity.plugin.Plugin;

public class FormConfig {

    private final String entityId;
    private final String kind;
    private final List<Plugin> plugins;
    private final List<Plugin> listPlugins;
    private final JsonNode controls;

    public FormConfig(String entityId, String kind, List<Plugin> plugins, List<Plugin> listPlugins, JsonNode controls) {
        this.entityId = entityId;
        this.kind = kind;
        this.plugins = plugins;
        this.listPlugins = listPlugins;
        this.controls = controls;
    }

    public String getEntityId() {
        return entityId;
    }

    /** bill, base, form or list. */
    public String getKind() {
        return kind;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }

    public List<Plugin> getListPlugins() {
        return listPlugins;
    }

    /** The "controls" array of the metadata. */
    public JsonNode getControls() {
        return controls;
    }
}
