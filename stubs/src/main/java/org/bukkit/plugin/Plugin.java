/*
 * Stand-in of Bukkit's Plugin interface, part of the plain Paper stand-in in stubs/.
 */
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    Server getServer();

    Logger getLogger();

    boolean isEnabled();
}
