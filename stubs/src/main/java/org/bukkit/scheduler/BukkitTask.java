/*
 * Stand-in of Bukkit's BukkitTask, part of the plain Paper stand-in in stubs/.
 */
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
