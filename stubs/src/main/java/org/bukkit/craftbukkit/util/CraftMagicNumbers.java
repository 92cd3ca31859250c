/*
 * Stand-in of CraftBukkit's CraftMagicNumbers, part of the plain Paper stand-in in stubs/: the
 * Material and block mapping that ProtocolLib's WrappedBlockData reflects on. Blocks have no
 * legacy data, so the data byte is always 0.
 */
package org.bukkit.craftbukkit.util;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.bukkit.Material;

public final class CraftMagicNumbers {
    private CraftMagicNumbers() {
    }

    public static Material getMaterial(Block block) {
        return block.material();
    }

    public static Block getBlock(Material material) {
        for (int id = 0; id < Block.BLOCK_STATE_REGISTRY.size(); id++) {
            Block block = Block.BLOCK_STATE_REGISTRY.byId(id).getBlock();
            if (block.material() == material) {
                return block;
            }
        }
        return null;
    }

    public static byte toLegacyData(BlockState state) {
        return 0;
    }

    public static BlockState getBlock(Material material, byte data) {
        return getBlock(material).defaultBlockState();
    }
}
