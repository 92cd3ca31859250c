/*
 * Stand-in of the Minecraft server class of this name, part of the plain Paper stand-in in stubs/: one block with one default state for each block
 * Material, registered in Material order so AIR has state id 0.
 */
package net.minecraft.world.level.block;

import net.minecraft.core.IdMapper;
import net.minecraft.world.level.block.state.BlockState;

import org.bukkit.Material;

public class Block {
    /** The only static field: the block-state id registry that the plug-in looks up by shape. */
    public static final IdMapper BLOCK_STATE_REGISTRY = IdMapper.ofBlocks();

    private final Material material;
    private final BlockState defaultState;

    public Block(Material material) {
        this.material = material;
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public Material material() {
        return material;
    }
}
