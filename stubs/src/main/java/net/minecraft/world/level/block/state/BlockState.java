/*
 * Stand-in of the Minecraft server class of this name, part of the plain Paper stand-in in stubs/.
 */
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public String toString() {
        return block.material().name();
    }
}
