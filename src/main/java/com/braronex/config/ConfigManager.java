/*
 * Reads config.yml and database.yml once, when the object is constructed, from the plug-in's data
 * folder. When a file is absent, the bundled resource of the same name is copied there first;
 * main() and database() then return these loaded configurations.
 */
package com.braronex.config;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/** Loads config.yml and database.yml from the data folder, writing the defaults first. */
public final class ConfigManager {

    private final FileConfiguration main;
    private final FileConfiguration database;

    public ConfigManager(@NotNull JavaPlugin plugin) {
        main = load(plugin, "config.yml");
        database = load(plugin, "database.yml");
    }

    private static @NotNull FileConfiguration load(@NotNull JavaPlugin plugin, @NotNull String name) {
        File file = new File(plugin.getDataFolder(), name);
        // Only a missing file is written, so edits to an existing settings file survive a restart.
        if (!file.exists()) {
            plugin.saveResource(name, false);
        }
        return YamlConfiguration.loadConfiguration(file);
    }

    public @NotNull FileConfiguration main() {
        return main;
    }

    public @NotNull FileConfiguration database() {
        return database;
    }
}
