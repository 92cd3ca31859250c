/*
 * Stand-in of the Minecraft 1.21.4 packet of this name, part of the plain Paper stand-in in stubs/ (BLOCK_DIG).
 */
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;

public class ServerboundPlayerActionPacket implements Packet {
    private BlockPos pos;
    private Direction direction;
    private Action action;
    private int sequence;

    public ServerboundPlayerActionPacket(BlockPos pos, Direction direction, Action action, int sequence) {
        this.pos = pos;
        this.direction = direction;
        this.action = action;
        this.sequence = sequence;
    }

    @Override
    public String toString() {
        return action + " " + pos;
    }

    public enum Action {
        START_DESTROY_BLOCK
    }
}
