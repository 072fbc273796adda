/*
 * Runs one scenario against both SQLite and the MariaDB named by TestServers.MARIADB. Three
 * snapshots are inserted, read back by id, by target and by age, marked restored and then pruned
 * by age. The table is emptied first so that rows left by earlier runs on the shared MariaDB do
 * not change the counts.
 */
package com.braronex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braronex.model.InventorySnapshot;
import com.braronex.storage.SnapshotDao;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SnapshotDaoTest {

    @ParameterizedTest
    @ValueSource(strings = {"{type: sqlite}", TestServers.MARIADB})
    void storesFindsRestoresAndPrunesSnapshots(String database, @TempDir Path dir) throws Exception {
        BraroNexPlugin plugin = TestServers.start(dir, null, database);
        try (Connection c = plugin.databaseManager().database().connection()) {
            c.createStatement().executeUpdate("DELETE FROM braronex_snapshots");
        }
        SnapshotDao dao = plugin.snapshotDao();
        UUID alex = UUID.randomUUID();
        UUID sam = UUID.randomUUID();
        // insert is expected to return the row with its generated id, since later checks compare
        // whole records and look rows up by that id.
        InventorySnapshot first = dao.insert(new InventorySnapshot(0, alex, "Alex", sam, "Sam", "death", "c1", "a1",
                false, 1000));
        InventorySnapshot second = dao.insert(new InventorySnapshot(0, alex, "Alex", sam, "Sam", "quit", "c2", "a2",
                true, 2000));
        InventorySnapshot third = dao.insert(new InventorySnapshot(0, sam, "Sam", alex, "Alex", "grief", "c3", "a3",
                false, 3000));

        assertEquals(first, dao.find(first.id()));
        // third.id() + 1 lies past the last insert, so no row has it: find gives null, and
        // markRestored on it further down must not throw.
        assertNull(dao.find(third.id() + 1));
        // Alex has two snapshots, at 1000 and 2000. A limit of 1 should keep only the newer one,
        // second.
        assertEquals(List.of(second), dao.findByTarget(alex, 1));
        // Newest first by createdAt, that is 3000, 2000, 1000, across both targets.
        assertEquals(List.of(third, second, first), dao.findRecent(5));

        dao.markRestored(first.id());
        dao.markRestored(third.id() + 1);
        assertTrue(dao.find(first.id()).restored());

        // The cutoff is exclusive. Only first, at 1000, is removed, while second, at exactly 2000,
        // stays.
        assertEquals(1, dao.deleteOlderThan(2000));
        assertEquals(List.of(third, second), dao.findRecent(5));
        plugin.onDisable();
    }
}
