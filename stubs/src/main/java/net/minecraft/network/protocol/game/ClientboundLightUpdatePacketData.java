/*
 * Stand-in of the Minecraft 1.21.4 packet of this name, part of the plain Paper stand-in in stubs/: sky and block light masks and arrays; bit 0 of a mask is the section
 * below the world.
 */
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

public class ClientboundLightUpdatePacketData {
    private BitSet skyYMask;
    private BitSet blockYMask;
    private BitSet emptySkyYMask;
    private BitSet emptyBlockYMask;
    private List<byte[]> skyUpdates;
    private List<byte[]> blockUpdates;

    public ClientboundLightUpdatePacketData(FriendlyByteBuf buf, int x, int z) {
        this(new BitSet(), new BitSet(), new BitSet(), new ArrayList<>());
    }

    public ClientboundLightUpdatePacketData(BitSet blockYMask, BitSet emptySkyYMask, BitSet emptyBlockYMask, List<byte[]> blockUpdates) {
        this.skyYMask = new BitSet();
        this.blockYMask = blockYMask;
        this.emptySkyYMask = emptySkyYMask;
        this.emptyBlockYMask = emptyBlockYMask;
        this.skyUpdates = new ArrayList<>();
        this.blockUpdates = blockUpdates;
    }

    public BitSet getBlockYMask() {
        return blockYMask;
    }

    public BitSet getEmptyBlockYMask() {
        return emptyBlockYMask;
    }

    public List<byte[]> getBlockUpdates() {
        return blockUpdates;
    }

    @Override
    public String toString() {
        return "block light " + blockYMask + " empty " + emptyBlockYMask;
    }
}
