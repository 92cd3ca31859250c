/*
 * Stand-in of the Minecraft server class of this name, part of the plain Paper stand-in in stubs/;
 * ProtocolLib looks for its Bukkit world field at start-up.
 */
package net.minecraft.world.level;

import org.bukkit.craftbukkit.CraftWorld;

public class Level {
    private final CraftWorld world;

    public Level(CraftWorld world) {
        this.world = world;
    }

    public CraftWorld getWorld() {
        return world;
    }
}
