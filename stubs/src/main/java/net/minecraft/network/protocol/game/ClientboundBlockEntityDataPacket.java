/*
 * Stand-in of the Minecraft 1.21.4 packet of this name, part of the plain Paper stand-in in stubs/ (TILE_ENTITY_DATA).
 */
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;

public class ClientboundBlockEntityDataPacket implements Packet {
    private BlockPos pos;
    private CompoundTag tag;

    public ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) {
        this.pos = pos;
        this.tag = tag;
    }

    public BlockPos getPos() {
        return pos;
    }

    @Override
    public String toString() {
        return String.valueOf(pos);
    }
}
