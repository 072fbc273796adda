package com.braronex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class PluginStartTest {

    @Test
    void startWritesDefaultsAndTablesWithSyncOff(@TempDir Path dir) throws Exception {
        BraroNexPlugin plugin = TestServers.start(dir, null, null);
        assertTrue(Files.exists(dir.resolve("config.yml")) && Files.exists(dir.resolve("database.yml")));
        assertTrue(plugin.isDatabaseReady());
        // Counts the tables matching braronex_%, where _ is itself a one-character LIKE wildcard;
        // the two tables created by createTables are the expected matches.
        int tables = 0;
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("braronex.db"));
             ResultSet rs = c.getMetaData().getTables(null, null, "braronex_%", null)) {
            while (rs.next()) {
                tables++;
            }
        }
        assertEquals(2, tables);
        assertFalse(plugin.syncService().isEnabled());
        plugin.onDisable();
    }

    @ParameterizedTest
    @ValueSource(strings = {"{type: mysql, mysql: {host: localhost, port: 1}}", "{type: sqlite}"})
    void syncTurnsItselfOffWithoutSharedDatastore(String database, @TempDir Path dir) throws Exception {
        BraroNexPlugin plugin = TestServers.start(dir, "{sync: {enabled: true}}", database);
        // The MySQL case points at port 1, where no server is expected, so createTables fails and
        // readiness stays false. In both cases sync must still report that it is disabled.
        assertEquals(database.contains("sqlite"), plugin.isDatabaseReady());
        assertFalse(plugin.syncService().isEnabled());
        plugin.onDisable();
    }
}
