/*
 * Builds the plug-in's parts in a fixed order on enable. The settings come first, then the
 * datastore that database.yml picks, then the tables, and then a snapshot store and a sync service
 * that share the same Database, after which sync is started. If table creation fails, the error is
 * logged and databaseReady stays false, but startup goes on, so the accessors still return a
 * snapshot store and a sync service. Every accessor returns null until onEnable has run.
 */
package com.braronex;

import com.braronex.config.ConfigManager;
import com.braronex.database.DatabaseManager;
import com.braronex.storage.SnapshotDao;
import com.braronex.storage.SyncDao;
import com.braronex.sync.SyncService;
import com.braronex.util.Tasks;

import java.sql.SQLException;

import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/** Plug-in entry point: loads the settings, opens the datastore and starts cross-server sync. */
public final class BraroNexPlugin extends JavaPlugin {

    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private boolean databaseReady;
    private Tasks tasks;
    private SnapshotDao snapshotDao;
    private SyncService syncService;

    @Override
    public void onEnable() {
        configManager = new ConfigManager(this);
        tasks = new Tasks(this);
        // Must come after the ConfigManager, because the database section it loaded chooses
        // between SQLite and MySQL.
        databaseManager = new DatabaseManager(configManager.database(), getDataFolder());
        // databaseReady becomes true only once createTables returns. An unreachable server or a
        // failed CREATE TABLE leaves it false, which the start test with MySQL on port 1 expects.
        try {
            databaseManager.createTables();
            databaseReady = true;
        } catch (SQLException ex) {
            getLogger().severe("Could not open the datastore: " + ex.getMessage());
        }
        snapshotDao = new SnapshotDao(databaseManager.database());
        syncService = new SyncService(this, new SyncDao(databaseManager.database()));
        syncService.start();
    }

    @Override
    public void onDisable() {
        // Only the sync service is stopped. The datastore has nothing to close because each
        // Database connection is opened per use and closed by its caller.
        syncService.shutdown();
    }

    /** Logs only when {@code debug} is true in config.yml. */
    public void debug(@NotNull String message) {
        // Reads the configuration loaded at enable, so a missing or non-boolean debug entry counts
        // as off.
        if (configManager.main().getBoolean("debug", false)) {
            getLogger().info("[debug] " + message);
        }
    }

    public @NotNull ConfigManager configManager() {
        return configManager;
    }

    public @NotNull DatabaseManager databaseManager() {
        return databaseManager;
    }

    public boolean isDatabaseReady() {
        return databaseReady;
    }

    public @NotNull Tasks tasks() {
        return tasks;
    }

    public @NotNull SnapshotDao snapshotDao() {
        return snapshotDao;
    }

    public @NotNull SyncService syncService() {
        return syncService;
    }
}
