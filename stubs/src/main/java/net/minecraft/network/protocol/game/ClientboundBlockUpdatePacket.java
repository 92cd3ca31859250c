/*
 * Stand-in of the Minecraft 1.21.4 packet of this name, part of the plain Paper stand-in in stubs/ (BLOCK_CHANGE).
 */
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;

public class ClientboundBlockUpdatePacket implements Packet {
    private BlockPos pos;
    private BlockState blockState;

    public ClientboundBlockUpdatePacket(BlockPos pos, BlockState blockState) {
        this.pos = pos;
        this.blockState = blockState;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    @Override
    public String toString() {
        return pos + " " + blockState;
    }
}
