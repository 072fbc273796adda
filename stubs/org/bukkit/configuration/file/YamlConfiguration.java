// Stand-in for Bukkit's YAML configuration, read by SnakeYAML. Not part of the plug-in jar.
package org.bukkit.configuration.file;

import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Logger;

public class YamlConfiguration extends FileConfiguration {

    /** An unreadable file is logged and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader in = new FileReader(file, StandardCharsets.UTF_8)) {
            if (new Yaml().load(in) instanceof Map<?, ?> map) {
                config.values = map;
            }
        } catch (IOException | RuntimeException ex) {
            Logger.getLogger("YamlConfiguration").severe("Cannot load " + file + ": " + ex.getMessage());
        }
        return config;
    }
}
