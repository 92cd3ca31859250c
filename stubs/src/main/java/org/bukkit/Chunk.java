/*
 * Stand-in of Bukkit's Chunk interface, part of the plain Paper stand-in in stubs/.
 */
package org.bukkit;

public interface Chunk {
    int getX();

    int getZ();
}
