/*
 * Stand-in of Bukkit's World interface, part of the plain Paper stand-in in stubs/.
 */
package org.bukkit;

import java.util.Collection;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public interface World {
    String getName();

    int getMinHeight();

    int getMaxHeight();

    Block getBlockAt(int x, int y, int z);

    boolean isChunkLoaded(int chunkX, int chunkZ);

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z, Predicate<? super Entity> filter);
}
