/*
 * Stand-in of the Minecraft 1.21.4 packet of this name, part of the plain Paper stand-in in stubs/ (MULTI_BLOCK_CHANGE): positions pack local x << 8 | z << 4 | y.
 */
package net.minecraft.network.protocol.game;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;

public class ClientboundSectionBlocksUpdatePacket implements Packet {
    private SectionPos sectionPos;
    private short[] positions;
    private BlockState[] states;

    public ClientboundSectionBlocksUpdatePacket() {
        this(SectionPos.of(0, 0, 0), new short[0], new BlockState[0]);
    }

    /**
     * Stores the arrays as given, while the game's constructor takes a set of positions and reads
     * their states from a chunk section.
     */
    public ClientboundSectionBlocksUpdatePacket(SectionPos sectionPos, short[] positions, BlockState[] states) {
        this.sectionPos = sectionPos;
        this.positions = positions;
        this.states = states;
    }

    public SectionPos getSectionPos() {
        return sectionPos;
    }

    public short[] getPositions() {
        return positions;
    }

    public BlockState[] getStates() {
        return states;
    }

    @Override
    public String toString() {
        return "section " + sectionPos + " " + states.length + " blocks "
                + Arrays.stream(states).distinct().map(String::valueOf).collect(Collectors.joining(","));
    }
}
