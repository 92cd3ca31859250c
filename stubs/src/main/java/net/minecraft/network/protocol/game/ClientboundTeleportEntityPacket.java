/*
 * Stand-in of the Minecraft 1.21.4 packet of this name, part of the plain Paper stand-in in stubs/ (ENTITY_TELEPORT).
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundTeleportEntityPacket implements Packet {
    private int id;
    private double x;
    private double y;
    private double z;

    public ClientboundTeleportEntityPacket(int id, double x, double y, double z) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "#" + id + " " + x + " " + y + " " + z;
    }
}
