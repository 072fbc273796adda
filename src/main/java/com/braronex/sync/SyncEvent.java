package com.braronex.sync;

import org.jetbrains.annotations.NotNull;

/** One row of the shared sync feed. */
public record SyncEvent(long id, @NotNull String origin, @NotNull String type, @NotNull String payload,
                        long createdAt) {
}
