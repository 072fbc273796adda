/*
 * Sends events between servers through a shared SQL feed and passes events written by other
 * servers to handlers registered by type id. start checks the config, whether a datastore is ready
 * and the SQL dialect, and only after all three pass does it set enabled and schedule the
 * repeating poll and prune tasks. publish appends this server's events off the main thread. poll
 * reads events above a cursor, which start seeds with the feed's current maximum id, and
 * dispatches them in id order. shutdown cancels whatever tasks were scheduled.
 */
package com.braronex.sync;

import com.braronex.BraroNexPlugin;
import com.braronex.database.SqlDialect;
import com.braronex.storage.SyncDao;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;

/**
 * Cross-server sync over a shared SQL datastore. Each server appends events to a shared feed
 * table and polls for events authored by other servers, dispatching them to registered handlers.
 */
public final class SyncService {

    private final BraroNexPlugin plugin;
    private final SyncDao dao;
    /**
     * Keyed by the type string stored in each event, so registering the same id a second time
     * replaces the earlier handler.
     */
    private final Map<String, SyncHandler> handlers = new ConcurrentHashMap<>();
    /**
     * Holds the highest event id already dispatched, so each poll asks only for newer events.
     */
    private final AtomicLong cursor = new AtomicLong(0);

    private volatile boolean enabled;
    private String serverId = "server";
    /**
     * A value of -1 means no task is scheduled, and shutdown checks for it before cancelling.
     */
    private int pollTaskId = -1;
    private int pruneTaskId = -1;

    public SyncService(@NotNull BraroNexPlugin plugin, @NotNull SyncDao dao) {
        this.plugin = plugin;
        this.dao = dao;
    }

    /** Registers a handler for events of the given type, replacing any previous one. */
    public void register(@NotNull SyncType type, @NotNull SyncHandler handler) {
        handlers.put(type.id(), handler);
    }

    /** Registers a handler for a non-stock event type. */
    public void register(@NotNull String typeId, @NotNull SyncHandler handler) {
        handlers.put(typeId, handler);
    }

    /** Reads configuration and begins the poll and prune tasks (no-op when sync is disabled). */
    public void start() {
        FileConfiguration config = plugin.configManager().main();
        // Any early return below leaves enabled false, which turns publish and poll into no-ops.
        enabled = config.getBoolean("sync.enabled", false);
        if (!enabled) {
            return;
        }
        serverId = config.getString("sync.server-id", "server");
        if (!plugin.isDatabaseReady()) {
            plugin.getLogger().warning("Cross-server sync is enabled but no datastore is available; disabling sync.");
            enabled = false;
            return;
        }
        if (plugin.databaseManager().database().dialect() == SqlDialect.SQLITE) {
            plugin.getLogger().warning("Cross-server sync requires a shared MySQL/MariaDB datastore; "
                    + "it has no effect on SQLite and has been disabled. Configure database.yml for MySQL to use sync.");
            enabled = false;
            return;
        }
        // The interval has a floor of 20 ticks, so a configured value of 5 becomes 20.
        long intervalTicks = Math.max(20L, config.getLong("sync.poll-interval-ticks", 40L));

        // Seed the cursor off the main thread, then schedule recurring work once it is known.
        plugin.tasks().async(() -> {
            try {
                // Starting from the current maximum id skips every event written before this
                // server started. If this call fails, the cursor stays 0, and the first poll
                // returns every retained event from other servers.
                cursor.set(dao.maxId());
            } catch (Exception ex) {
                plugin.getLogger().warning("Failed to initialise sync cursor: " + ex.getMessage());
            }
            plugin.tasks().sync(() -> {
                pollTaskId = plugin.tasks().asyncTimer(this::poll, intervalTicks, intervalTicks);
                // Prune first runs after 1200 ticks and then repeats every 72000 ticks.
                pruneTaskId = plugin.tasks().asyncTimer(this::prune, 1200L, 72000L);
            });
        });
        plugin.getLogger().info("Cross-server sync enabled (server-id: " + serverId + ").");
    }

    private void poll() {
        if (!enabled) {
            return;
        }
        try {
            // A configured batch of 0 or less is raised to 1, so each poll asks for at least one
            // event.
            int batch = Math.max(1, plugin.configManager().main().getInt("sync.max-batch", 100));
            List<SyncEvent> events = dao.pollAfter(cursor.get(), serverId, batch);
            for (SyncEvent event : events) {
                dispatch(event);
                // The cursor moves forward after each dispatch, even when a handler throws,
                // because dispatch catches that error, so a failing event is not retried. Math.max
                // keeps the cursor from going backwards. If pollAfter itself throws, the cursor
                // does not move and the next poll asks again.
                cursor.set(Math.max(cursor.get(), event.id()));
            }
        } catch (Exception ex) {
            plugin.debug("Sync poll failed: " + ex.getMessage());
        }
    }

    private void dispatch(@NotNull SyncEvent event) {
        SyncHandler handler = handlers.get(event.type());
        if (handler == null) {
            plugin.debug("No sync handler registered for type '" + event.type() + "'.");
            return;
        }
        try {
            handler.handle(event);
        } catch (Exception ex) {
            plugin.getLogger().warning("Sync handler for '" + event.type() + "' failed: " + ex.getMessage());
        }
    }

    private void prune() {
        try {
            int retentionHours = Math.max(1, plugin.configManager().main().getInt("sync.retention-hours", 24));
            // The multiplication is done in long because of the 60L factor, which avoids int
            // overflow. For example, 24 hours gives 24 × 3,600,000 = 86,400,000 ms before now.
            long cutoff = System.currentTimeMillis() - retentionHours * 60L * 60L * 1000L;
            dao.deleteOlderThan(cutoff);
        } catch (Exception ex) {
            plugin.debug("Sync prune failed: " + ex.getMessage());
        }
    }

    /** Publishes a stock-type event to all other servers. */
    public void publish(@NotNull SyncType type, @NotNull String payload) {
        publish(type.id(), payload);
    }

    /** Publishes an event of any type; persistence runs async. */
    public void publish(@NotNull String typeId, @NotNull String payload) {
        if (!enabled) {
            return;
        }
        // The write runs off the calling thread. If it fails, the error is only logged and the
        // event is not retried.
        plugin.tasks().async(() -> {
            try {
                dao.append(serverId, typeId, payload);
            } catch (Exception ex) {
                plugin.getLogger().warning("Failed to publish sync event '" + typeId + "': " + ex.getMessage());
            }
        });
    }

    public boolean isEnabled() {
        return enabled;
    }

    public @NotNull String serverId() {
        return serverId;
    }

    public void shutdown() {
        // Resetting the id to -1 means a second call to shutdown does not cancel the same task
        // again.
        if (pollTaskId != -1) {
            plugin.tasks().cancel(pollTaskId);
            pollTaskId = -1;
        }
        if (pruneTaskId != -1) {
            plugin.tasks().cancel(pruneTaskId);
            pruneTaskId = -1;
        }
    }
}
