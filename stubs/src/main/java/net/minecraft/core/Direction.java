/*
 * Stand-in of the Minecraft server class of this name, part of the plain Paper stand-in in stubs/.
 */
package net.minecraft.core;

public enum Direction {
    DOWN,
    UP,
    NORTH,
    SOUTH,
    WEST,
    EAST
}
