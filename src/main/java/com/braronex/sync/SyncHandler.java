package com.braronex.sync;

import org.jetbrains.annotations.NotNull;

/** Receives the sync events of one type authored by other servers. */
@FunctionalInterface
public interface SyncHandler {

    void handle(@NotNull SyncEvent event);
}
