/*
 * Stand-in of Bukkit's ItemStack, part of the plain Paper stand-in in stubs/; ProtocolLib builds
 * one at start-up.
 */
package org.bukkit.inventory;

import org.bukkit.Material;

public class ItemStack {
    public ItemStack(Material type) {
    }
}
