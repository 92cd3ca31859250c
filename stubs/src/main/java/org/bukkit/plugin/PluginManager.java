/*
 * Stand-in of Bukkit's PluginManager interface, part of the plain Paper stand-in in stubs/.
 */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);

    Plugin getPlugin(String name);
}
