/*
 * Stand-in of Bukkit's Block interface, part of the plain Paper stand-in in stubs/.
 */
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();

    BlockData getBlockData();
}
