/*
 * Stand-in of the Minecraft 1.21.4 packet of this name, part of the plain Paper stand-in in stubs/ (SPAWN_ENTITY).
 */
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EntityType;

public class ClientboundAddEntityPacket implements Packet {
    private int id;
    private UUID uuid;
    private EntityType<?> type;
    private double x;
    private double y;
    private double z;
    private int xa;
    private int ya;
    private int za;
    private byte xRot;
    private byte yRot;
    private byte yHeadRot;
    private int data;

    public ClientboundAddEntityPacket() {
    }

    /**
     * Velocity, rotations, head rotation and data stay zero here, while the game's constructor
     * takes them as arguments.
     */
    public ClientboundAddEntityPacket(int id, UUID uuid, EntityType<?> type, double x, double y, double z) {
        this.id = id;
        this.uuid = uuid;
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "#" + id + " " + type + " " + x + " " + y + " " + z;
    }
}
