// Stand-in for the platform's form metadata cache: reads forms/<formId>.json from the class path
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.entity.plugin.Plugin;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class FormMetadataCache {

    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    public static FormConfig getFormConfig(String formId) {
        FormConfig config = findFormConfig(formId);
        if (config == null) {
            throw new KDException(new ErrorCode("bos.formNotExist", "No form metadata for " + formId));
        }
        return config;
    }

    /** The form's configuration, or null when the form has no metadata. */
    public static FormConfig findFormConfig(String formId) {
        return CONFIGS.computeIfAbsent(formId, FormMetadataCache::load);
    }

    private static FormConfig load(String formId) {
        try (InputStream in = FormMetadataCache.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                return null;
            }
            JsonNode form = new ObjectMapper().readTree(in);
            return new FormConfig(form.path("entity").asText(null), form.path("kind").asText("form"),
                    plugins(form.path("plugins")), plugins(form.path("listPlugins")), form.path("controls"));
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("bos.formNotExist", "Unreadable form metadata for " + formId));
        }
    }

    /** [{"className": "...", "enabled": true}, ...]; enabled defaults to true. */
    private static List<Plugin> plugins(JsonNode nodes) {
        List<Plugin> plugins = new ArrayList<>();
        for (JsonNode plugin : nodes) {
            plugins.add(new Plugin(plugin.path("className").asText(), plugin.path("enabled").asBoolean(true)));
        }
        return plugins;
    }
}
