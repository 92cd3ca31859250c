/*
 * Stand-in of Bukkit's Server interface, part of the plain Paper stand-in in stubs/.
 */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only a few of the many methods of Bukkit's Server interface.
 */
public interface Server {
    String getVersion();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Entity getEntity(UUID id);

    int getViewDistance();

    boolean isPrimaryThread();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    Logger getLogger();

    BlockData createBlockData(Material material);
}
