/*
 * Stand-in of the Minecraft 1.21.4 packet of this name, part of the plain Paper stand-in in stubs/ (PLAYER_INFO_REMOVE).
 */
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;

public class ClientboundPlayerInfoRemovePacket implements Packet {
    private List<UUID> profileIds;

    public ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) {
        this.profileIds = profileIds;
    }

    public List<UUID> getProfileIds() {
        return profileIds;
    }

    @Override
    public String toString() {
        return String.valueOf(profileIds);
    }
}
