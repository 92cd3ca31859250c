/*
 * Stand-in of the Minecraft 1.21.4 packet of this name, part of the plain Paper stand-in in stubs/ (DEBUG_SAMPLE).
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundDebugSamplePacket implements Packet {
    private long[] sample;
    private SampleType debugSampleType;

    public ClientboundDebugSamplePacket(long[] sample, SampleType debugSampleType) {
        this.sample = sample;
        this.debugSampleType = debugSampleType;
    }

    @Override
    public String toString() {
        return debugSampleType + " " + sample.length + " values";
    }

    public enum SampleType {
        TICK_TIME
    }
}
