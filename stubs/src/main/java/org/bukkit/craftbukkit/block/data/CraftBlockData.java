/*
 * Stand-in of CraftBukkit's CraftBlockData, part of the plain Paper stand-in in stubs/: Bukkit
 * block data over a server block state.
 */
package org.bukkit.craftbukkit.block.data;

import net.minecraft.world.level.block.state.BlockState;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.util.CraftMagicNumbers;

/**
 * Its text form is the bare material name, where CraftBukkit's CraftBlockData prints the full
 * state string with its properties.
 */
public final class CraftBlockData implements BlockData {
    private final BlockState state;

    private CraftBlockData(BlockState state) {
        this.state = state;
    }

    public static CraftBlockData of(Material material) {
        if (!material.isBlock()) {
            throw new IllegalArgumentException(material + " is not a block");
        }
        return new CraftBlockData(CraftMagicNumbers.getBlock(material).defaultBlockState());
    }

    public BlockState getState() {
        return state;
    }

    @Override
    public Material getMaterial() {
        return CraftMagicNumbers.getMaterial(state.getBlock());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CraftBlockData data && data.state == state;
    }

    @Override
    public int hashCode() {
        return state.hashCode();
    }

    @Override
    public String toString() {
        return getMaterial().name();
    }
}
