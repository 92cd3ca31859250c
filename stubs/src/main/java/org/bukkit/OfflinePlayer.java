/*
 * Stand-in of Bukkit's OfflinePlayer interface, part of the plain Paper stand-in in stubs/.
 */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();
}
