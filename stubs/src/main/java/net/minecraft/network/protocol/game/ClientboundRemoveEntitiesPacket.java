/*
 * Stand-in of the Minecraft 1.21.4 packet of this name, part of the plain Paper stand-in in stubs/ (ENTITY_DESTROY).
 */
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import net.minecraft.network.protocol.Packet;

public class ClientboundRemoveEntitiesPacket implements Packet {
    private IntList entityIds;

    public ClientboundRemoveEntitiesPacket() {
        this(new IntArrayList());
    }

    public ClientboundRemoveEntitiesPacket(IntList entityIds) {
        this.entityIds = entityIds;
    }

    public IntList getEntityIds() {
        return entityIds;
    }

    @Override
    public String toString() {
        return String.valueOf(entityIds);
    }
}
