// Stand-in for Bukkit's file configuration: typed reads of dotted paths. Not part of the plug-in jar.
package org.bukkit.configuration.file;

import java.util.Map;

public abstract class FileConfiguration {

    Map<?, ?> values = Map.of();

    private Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            // Keys keep the types YAML parsed them as, so numeric keys miss here; Bukkit makes
            // every key a string.
            value = value instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return value;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number value ? value.longValue() : def;
    }
}
