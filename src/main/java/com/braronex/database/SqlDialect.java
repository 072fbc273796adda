package com.braronex.database;

/** The SQL flavour of the datastore. */
public enum SqlDialect {
    SQLITE,
    MYSQL
}
