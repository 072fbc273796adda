// Stand-in for Bukkit's scheduled task handle. Not part of the plug-in jar.
package org.bukkit.scheduler;

public interface BukkitTask {

    int getTaskId();
}
