package com.braronex.storage;

import com.braronex.database.Database;
import com.braronex.sync.SyncEvent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Append-only event feed backing cross-server sync. Every server appends events tagged with its
 * own id and polls for events authored by other servers beyond its cursor.
 */
public final class SyncDao {

    private final Database database;

    public SyncDao(@NotNull Database database) {
        this.database = database;
    }

    /** Appends an event authored by {@code origin}. */
    public void append(@NotNull String origin, @NotNull String type, @NotNull String payload) throws SQLException {
        String sql = "INSERT INTO braronex_sync (origin, type, payload, created_at) VALUES (?, ?, ?, ?)";
        try (Connection c = database.connection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, origin);
            ps.setString(2, type);
            ps.setString(3, payload);
            // The timestamp comes from this server's clock, so pruning across servers depends on
            // their clocks agreeing.
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    /** The current highest event id, used to seed the poll cursor on startup so we skip history. */
    public long maxId() throws SQLException {
        try (Connection c = database.connection();
             PreparedStatement ps = c.prepareStatement("SELECT MAX(id) FROM braronex_sync");
             ResultSet rs = ps.executeQuery()) {
            // MAX(id) on an empty table yields SQL NULL. getLong reads that as 0, so an empty feed
            // seeds the cursor at 0.
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }

    /**
     * Returns events with id greater than {@code afterId} authored by other servers (our own
     * events are filtered out), in id order.
     */
    public @NotNull List<SyncEvent> pollAfter(long afterId, @NotNull String selfOrigin, int limit) throws SQLException {
        // The cursor is exclusive, so the row equal to afterId is not returned again. Ascending
        // order plus the limit means a backlog is drained oldest first, one batch per call.
        String sql = "SELECT * FROM braronex_sync WHERE id > ? AND origin <> ? ORDER BY id ASC LIMIT ?";
        try (Connection c = database.connection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, afterId);
            ps.setString(2, selfOrigin);
            ps.setInt(3, limit);
            try (ResultSet rs = ps.executeQuery()) {
                List<SyncEvent> events = new ArrayList<>();
                while (rs.next()) {
                    events.add(new SyncEvent(rs.getLong("id"), rs.getString("origin"), rs.getString("type"),
                            rs.getString("payload"), rs.getLong("created_at")));
                }
                return events;
            }
        }
    }

    /** Removes events older than the cutoff so the table does not grow unbounded. */
    public int deleteOlderThan(long cutoffMillis) throws SQLException {
        try (Connection c = database.connection();
             PreparedStatement ps = c.prepareStatement("DELETE FROM braronex_sync WHERE created_at < ?")) {
            ps.setLong(1, cutoffMillis);
            // Deletes rows from every origin, not just this server's.
            return ps.executeUpdate();
        }
    }
}
