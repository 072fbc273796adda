/*
 * Turns database.yml into a Database: a type of mysql, in any letter case, gives a MariaDB JDBC
 * URL built from host, port and database name, and any other type, or none, gives an SQLite file
 * in the data folder. createTables then opens a single connection and creates the snapshot table
 * and the sync table if absent, changing only the id column to suit the dialect.
 */
package com.braronex.database;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;

/** Builds the datastore that database.yml chooses and creates the plug-in's tables. */
public final class DatabaseManager {

    private final Database database;

    public DatabaseManager(@NotNull FileConfiguration config, @NotNull File dataFolder) {
        if ("mysql".equalsIgnoreCase(config.getString("type", "sqlite"))) {
            String url = "jdbc:mariadb://" + config.getString("mysql.host", "localhost") + ":"
                    + config.getInt("mysql.port", 3306) + "/" + config.getString("mysql.database", "braronex");
            database = new Database(SqlDialect.MYSQL, url, config.getString("mysql.user", "braronex"),
                    config.getString("mysql.password", ""));
        } else {
            // By default this is braronex.db in the data folder, the file that the start test
            // opens directly.
            File file = new File(dataFolder, config.getString("sqlite.file", "braronex.db"));
            database = new Database(SqlDialect.SQLITE, "jdbc:sqlite:" + file.getAbsolutePath(), null, null);
        }
    }

    /** Creates the tables if absent. Fails when the datastore can't be reached. */
    public void createTables() throws SQLException {
        // SQLite takes AUTOINCREMENT only on an INTEGER PRIMARY KEY, while MySQL and MariaDB use
        // BIGINT with AUTO_INCREMENT; the rest of each statement is the same for both.
        String id = database.dialect() == SqlDialect.SQLITE
                ? "id INTEGER PRIMARY KEY AUTOINCREMENT" : "id BIGINT PRIMARY KEY AUTO_INCREMENT";
        try (Connection c = database.connection();
             Statement st = c.createStatement()) {
            // IF NOT EXISTS makes a restart harmless, but it leaves an existing table as it is, so
            // a changed column list here does not reach tables that were already created.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS braronex_snapshots (" + id + ", target VARCHAR(36), "
                    + "target_name VARCHAR(64), staff_id VARCHAR(36), staff_name VARCHAR(64), reason TEXT, "
                    + "contents MEDIUMTEXT, armor MEDIUMTEXT, restored INT, created_at BIGINT)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS braronex_sync (" + id + ", origin VARCHAR(64), "
                    + "type VARCHAR(64), payload MEDIUMTEXT, created_at BIGINT)");
        }
    }

    public @NotNull Database database() {
        return database;
    }
}
