package com.braronex.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A JDBC datastore. Each connection is new, and the caller closes it. */
public record Database(@NotNull SqlDialect dialect, @NotNull String url, @Nullable String user,
                       @Nullable String password) {

    public @NotNull Connection connection() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }
}
