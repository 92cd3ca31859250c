/*
 * Stand-in of Bukkit's Cancellable, part of the plain Paper stand-in in stubs/.
 */
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
