package com.braronex.util;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/** Runs work on the server's main thread or off it, through the Bukkit scheduler. */
public final class Tasks {

    private final Plugin plugin;

    public Tasks(@NotNull Plugin plugin) {
        this.plugin = plugin;
    }

    public void async(@NotNull Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    public void sync(@NotNull Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    /** Delay and period are in ticks. Returns the task id for {@link #cancel(int)}. */
    public int asyncTimer(@NotNull Runnable task, long delayTicks, long periodTicks) {
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks).getTaskId();
    }

    public void cancel(int taskId) {
        Bukkit.getScheduler().cancelTask(taskId);
    }
}
