/*
 * Stand-in of the Minecraft 1.21.4 packet of this name, part of the plain Paper stand-in in stubs/ (MAP_CHUNK).
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundLevelChunkWithLightPacket implements Packet {
    private int x;
    private int z;
    private ClientboundLevelChunkPacketData chunkData;
    private ClientboundLightUpdatePacketData lightData;

    /**
     * Takes the coordinates and both data parts as given, while the game's constructor builds them
     * from a loaded chunk and the light engine.
     */
    public ClientboundLevelChunkWithLightPacket(int x, int z, ClientboundLevelChunkPacketData chunkData, ClientboundLightUpdatePacketData lightData) {
        this.x = x;
        this.z = z;
        this.chunkData = chunkData;
        this.lightData = lightData;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public ClientboundLevelChunkPacketData getChunkData() {
        return chunkData;
    }

    public ClientboundLightUpdatePacketData getLightData() {
        return lightData;
    }

    @Override
    public String toString() {
        return "chunk " + x + "," + z + " " + chunkData + " " + lightData;
    }
}
