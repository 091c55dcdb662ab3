// Stand-in (stubs/) for the Bukkit/Paper API: only the members that TorvaVex calls; not the real API.
package org.bukkit.configuration.file;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A YAML file's values, read by dotted paths; getStringList falls back to the defaults. */
public class FileConfiguration {

    private final Object root;
    private final FileConfiguration defaults;

    public FileConfiguration(Reader yaml, FileConfiguration defaults) {
        this.root = new Yaml().load(yaml);
        this.defaults = defaults;
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    public List<String> getStringList(String path) {
        Object value = get(path);
        if (value == null && defaults != null) return defaults.getStringList(path);
        List<String> list = new ArrayList<>();
        if (value instanceof List) {
            // Every item becomes a string here, maps and nulls included; Bukkit's getStringList
            // keeps only strings and primitive wrappers and skips the rest.
            for (Object item : (List<?>) value) list.add(String.valueOf(item));
        }
        return list;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public double getDouble(String path, double def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }
}
