/*
 * Stores inventory rollback snapshots in the braronex_snapshots table and reads them back as
 * InventorySnapshot values. Each public method opens its own connection from the Database and
 * closes it before returning, so calls share no state and may run in any order. Player and staff
 * UUIDs are stored as strings and the restored flag as 1 or 0, and every read goes through map,
 * which reverses that encoding.
 */
package com.braronex.storage;

import com.braronex.database.Database;
import com.braronex.model.InventorySnapshot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Persists inventory rollback snapshots. */
public final class SnapshotDao {

    private final Database database;

    public SnapshotDao(@NotNull Database database) {
        this.database = database;
    }

    /**
     * Binds every field except id, since the table supplies the key, then returns a copy of the
     * snapshot carrying that generated id. The argument itself is not changed.
     */
    public @NotNull InventorySnapshot insert(@NotNull InventorySnapshot snapshot) throws SQLException {
        String sql = "INSERT INTO braronex_snapshots (target, target_name, staff_id, staff_name, reason, "
                + "contents, armor, restored, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection c = database.connection();
             PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, snapshot.target().toString());
            ps.setString(2, snapshot.targetName());
            ps.setString(3, snapshot.staffId().toString());
            ps.setString(4, snapshot.staffName());
            ps.setString(5, snapshot.reason());
            ps.setString(6, snapshot.contents());
            ps.setString(7, snapshot.armor());
            // The flag is written as 1 or 0, and map turns it back into true only for an exact 1.
            ps.setInt(8, snapshot.restored() ? 1 : 0);
            ps.setLong(9, snapshot.createdAt());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // If the driver reports no generated key, the id already on the passed snapshot is
                // kept instead of failing.
                long id = keys.next() ? keys.getLong(1) : snapshot.id();
                return new InventorySnapshot(id, snapshot.target(), snapshot.targetName(), snapshot.staffId(),
                        snapshot.staffName(), snapshot.reason(), snapshot.contents(), snapshot.armor(),
                        snapshot.restored(), snapshot.createdAt());
            }
        }
    }

    /**
     * Returns null when no row has this id, rather than throwing.
     */
    public @Nullable InventorySnapshot find(long id) throws SQLException {
        try (Connection c = database.connection();
             PreparedStatement ps = c.prepareStatement("SELECT * FROM braronex_snapshots WHERE id = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? map(rs) : null;
            }
        }
    }

    /**
     * Gives the newest snapshots for one player first and at most limit rows. The UUID is matched
     * in the same string form that insert writes.
     */
    public @NotNull List<InventorySnapshot> findByTarget(@NotNull UUID target, int limit) throws SQLException {
        String sql = "SELECT * FROM braronex_snapshots WHERE target = ? ORDER BY created_at DESC LIMIT ?";
        try (Connection c = database.connection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, target.toString());
            ps.setInt(2, limit);
            return collect(ps);
        }
    }

    public @NotNull List<InventorySnapshot> findRecent(int limit) throws SQLException {
        String sql = "SELECT * FROM braronex_snapshots ORDER BY created_at DESC LIMIT ?";
        try (Connection c = database.connection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, limit);
            return collect(ps);
        }
    }

    /**
     * An id with no matching row changes nothing, because the update count is ignored.
     */
    public void markRestored(long id) throws SQLException {
        try (Connection c = database.connection();
             PreparedStatement ps = c.prepareStatement("UPDATE braronex_snapshots SET restored = 1 WHERE id = ?")) {
            ps.setLong(1, id);
            ps.executeUpdate();
        }
    }

    /**
     * The comparison is strictly less than, so a snapshot created exactly at the cutoff is kept.
     * Returns how many rows were deleted.
     */
    public int deleteOlderThan(long cutoffMillis) throws SQLException {
        try (Connection c = database.connection();
             PreparedStatement ps = c.prepareStatement("DELETE FROM braronex_snapshots WHERE created_at < ?")) {
            ps.setLong(1, cutoffMillis);
            return ps.executeUpdate();
        }
    }

    /**
     * Runs the query and keeps the rows in the order the SQL sorted them. An empty result gives an
     * empty list, not null.
     */
    private static @NotNull List<InventorySnapshot> collect(@NotNull PreparedStatement ps) throws SQLException {
        try (ResultSet rs = ps.executeQuery()) {
            List<InventorySnapshot> list = new ArrayList<>();
            while (rs.next()) {
                list.add(map(rs));
            }
            return list;
        }
    }

    private static @NotNull InventorySnapshot map(@NotNull ResultSet rs) throws SQLException {
        // UUID.fromString throws on a stored value that is not a valid UUID string, so one bad row
        // makes the whole read fail.
        return new InventorySnapshot(rs.getLong("id"), UUID.fromString(rs.getString("target")),
                rs.getString("target_name"), UUID.fromString(rs.getString("staff_id")),
                rs.getString("staff_name"), rs.getString("reason"), rs.getString("contents"), rs.getString("armor"),
                rs.getInt("restored") == 1, rs.getLong("created_at"));
    }
}
