package com.braronex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.bukkit.plugin.java.JavaPluginLoader;

/** Starts the plug-in on the stand-in server with the given settings files. */
final class TestServers {

    /** The database and user that .ci/run creates. */
    static final String MARIADB = "{type: mysql, mysql: {host: localhost, port: 3306, database: braronex_test, "
            + "user: braronex, password: braronex}}";

    private TestServers() {
    }

    /** A null file keeps the plug-in's default. */
    static BraroNexPlugin start(Path folder, String config, String database) throws Exception {
        Files.createDirectories(folder);
        if (config != null) {
            Files.writeString(folder.resolve("config.yml"), config);
        }
        if (database != null) {
            Files.writeString(folder.resolve("database.yml"), database);
        }
        return (BraroNexPlugin) JavaPluginLoader.enable(folder.toFile());
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "condition not met in time");
            Thread.sleep(50);
        }
    }
}
