// Stand-in for Bukkit's plug-in base class: a logger, a data folder, default resources, and the
// enable and disable hooks. Not part of the plug-in jar.
package org.bukkit.plugin.java;

import org.bukkit.plugin.Plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

public abstract class JavaPlugin implements Plugin {

    private final Logger logger = Logger.getLogger(getClass().getSimpleName());
    File dataFolder;

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    /** Copies a classpath resource into the data folder unless it is there and replace is false. */
    public void saveResource(String resourcePath, boolean replace) {
        File out = new File(dataFolder, resourcePath);
        if (out.exists() && !replace) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
