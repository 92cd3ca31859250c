/*
 * Stand-in of Bukkit's BlockData interface, part of the plain Paper stand-in in stubs/.
 */
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
