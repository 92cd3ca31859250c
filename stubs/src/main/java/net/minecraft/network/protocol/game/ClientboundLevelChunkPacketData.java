/*
 * Stand-in of the Minecraft 1.21.4 packet of this name, part of the plain Paper stand-in in stubs/: the heightmaps, the section buffer and the block-entity entries of a chunk.
 */
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public class ClientboundLevelChunkPacketData {
    private CompoundTag heightmaps;
    private byte[] buffer;
    private List<BlockEntityInfo> blockEntitiesData;

    public ClientboundLevelChunkPacketData(FriendlyByteBuf buf, int x, int z) {
        this(new CompoundTag(), new byte[0], new ArrayList<>());
    }

    public ClientboundLevelChunkPacketData(CompoundTag heightmaps, byte[] buffer, List<BlockEntityInfo> blockEntitiesData) {
        this.heightmaps = heightmaps;
        this.buffer = buffer;
        this.blockEntitiesData = blockEntitiesData;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public List<BlockEntityInfo> getBlockEntitiesData() {
        return blockEntitiesData;
    }

    @Override
    public String toString() {
        return buffer.length + " bytes, " + blockEntitiesData.size() + " block entities";
    }

    /** One block entity: packedXZ holds the local x in the high and z in the low four bits. */
    public static class BlockEntityInfo {
        private final int packedXZ;
        private final int y;

        public BlockEntityInfo(int packedXZ, int y) {
            this.packedXZ = packedXZ;
            this.y = y;
        }

        public int packedXZ() {
            return packedXZ;
        }

        public int y() {
            return y;
        }
    }
}
