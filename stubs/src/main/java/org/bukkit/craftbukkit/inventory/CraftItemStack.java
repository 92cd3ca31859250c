/*
 * Stand-in of CraftBukkit's CraftItemStack, part of the plain Paper stand-in in stubs/; ProtocolLib
 * converts one item at start-up.
 */
package org.bukkit.craftbukkit.inventory;

import org.bukkit.inventory.ItemStack;

public final class CraftItemStack {
    private CraftItemStack() {
    }

    public static net.minecraft.world.item.ItemStack asNMSCopy(ItemStack item) {
        return new net.minecraft.world.item.ItemStack();
    }
}
