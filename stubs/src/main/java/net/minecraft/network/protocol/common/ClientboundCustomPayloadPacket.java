/*
 * Stand-in of the Minecraft 1.21.4 packet of this name, part of the plain Paper stand-in in stubs/ (CUSTOM_PAYLOAD).
 */
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientboundCustomPayloadPacket implements Packet {
    private CustomPacketPayload payload;

    public ClientboundCustomPayloadPacket(CustomPacketPayload payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return String.valueOf(payload.id());
    }
}
