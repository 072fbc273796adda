// Stand-in for the Minecraft server that loads the plug-in: reads plugin.yml from the classpath,
// enables its main class on the data folder given, and disables it on "stop" or end of input.
// Not part of the plug-in jar.
package org.bukkit.plugin.java;

import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;

public final class JavaPluginLoader {

    private JavaPluginLoader() {
    }

    public static JavaPlugin enable(File dataFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = JavaPluginLoader.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        dataFolder.mkdirs();
        plugin.dataFolder = dataFolder;
        plugin.onEnable();
        return plugin;
    }

    public static void main(String[] args) throws Exception {
        JavaPlugin plugin = enable(new File(args[0]));
        Scanner console = new Scanner(System.in);
        while (console.hasNextLine() && !console.nextLine().trim().equals("stop")) {
            System.out.println("Only 'stop' is understood.");
        }
        plugin.onDisable();
    }
}
