package com.braronex.sync;

import org.jetbrains.annotations.NotNull;

/** Stock sync event types, keyed by {@link #id()}. */
public enum SyncType {
    ;

    private final String id;

    SyncType(@NotNull String id) {
        this.id = id;
    }

    public @NotNull String id() {
        return id;
    }
}
