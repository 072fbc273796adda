// Stand-in for Bukkit's plug-in type, as the scheduler takes it. Not part of the plug-in jar.
package org.bukkit.plugin;

public interface Plugin {
}
