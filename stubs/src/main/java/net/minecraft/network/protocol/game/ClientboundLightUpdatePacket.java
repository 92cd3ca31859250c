/*
 * Stand-in of the Minecraft 1.21.4 packet of this name, part of the plain Paper stand-in in stubs/ (LIGHT_UPDATE).
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundLightUpdatePacket implements Packet {
    private int x;
    private int z;
    private ClientboundLightUpdatePacketData lightData;

    public ClientboundLightUpdatePacket(int x, int z, ClientboundLightUpdatePacketData lightData) {
        this.x = x;
        this.z = z;
        this.lightData = lightData;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public ClientboundLightUpdatePacketData getLightData() {
        return lightData;
    }

    @Override
    public String toString() {
        return "chunk " + x + "," + z + " " + lightData;
    }
}
