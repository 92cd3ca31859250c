/*
 * Stand-in of Bukkit's and Paper's Player interface, part of the plain Paper stand-in in stubs/.
 */
package org.bukkit.entity;

import io.papermc.paper.math.Position;

import java.util.Collection;
import java.util.Map;

import org.bukkit.Chunk;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends Entity, OfflinePlayer, CommandSender {
    void sendMultiBlockChange(Map<? extends Position, BlockData> blockChanges);

    Collection<Chunk> getSentChunks();

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);

    void hideEntity(Plugin plugin, Entity entity);

    void showEntity(Plugin plugin, Entity entity);

    boolean canSee(Entity entity);

    boolean hasLineOfSight(Entity other);
}
