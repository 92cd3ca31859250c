/*
 * The chunk section buffer as Minecraft 1.21.4 sends it, part of the plain Paper stand-in in
 * stubs/: per section a big-endian short non-air count, a block-state paletted container of 4096
 * entries (index y << 8 | z << 4 | x) and a biome container of 64 entries. A container is a bits
 * byte, then the single value (0 bits), or a palette (up to the indirect limit) or raw values,
 * then a VarInt-counted array of longs that entries never straddle.
 */
package org.bukkit.craftbukkit.protocol;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes every biome as id 0 and counts each state but id 0 as non-air, where the server sends the
 * real biomes and counts no air block, cave and void air included.
 */
public final class SectionFormat {
    private static final int BLOCKS = 4096;
    private static final int BIOMES = 64;

    private SectionFormat() {
    }

    public static byte[] encode(int[][] sections, int globalBits) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] states : sections) {
            int nonAir = 0;
            for (int state : states) {
                nonAir += state == 0 ? 0 : 1;
            }
            out.write(nonAir >>> 8);
            out.write(nonAir);
            writeContainer(out, states, globalBits);
            writeContainer(out, new int[BIOMES], 0);
        }
        return out.toByteArray();
    }

    public static int[][] decode(byte[] buffer, int sectionCount) {
        ByteBuffer in = ByteBuffer.wrap(buffer);
        int[][] sections = new int[sectionCount][];
        for (int index = 0; index < sectionCount; index++) {
            in.getShort();
            sections[index] = readContainer(in, BLOCKS, 8);
            readContainer(in, BIOMES, 3);
        }
        return sections;
    }

    private static void writeContainer(ByteArrayOutputStream out, int[] values, int globalBits) {
        Map<Integer, Integer> palette = new LinkedHashMap<>();
        for (int value : values) {
            palette.putIfAbsent(value, palette.size());
        }
        if (palette.size() == 1) {
            out.write(0);
            writeVarInt(out, values[0]);
            writeVarInt(out, 0);
            return;
        }
        int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
        int[] entries = values.clone();
        if (bits <= 8) {
            out.write(bits);
            writeVarInt(out, palette.size());
            palette.keySet().forEach(value -> writeVarInt(out, value));
            for (int index = 0; index < entries.length; index++) {
                entries[index] = palette.get(entries[index]);
            }
        } else {
            bits = globalBits;
            out.write(bits);
        }
        int perLong = 64 / bits;
        long[] data = new long[(entries.length + perLong - 1) / perLong];
        for (int index = 0; index < entries.length; index++) {
            data[index / perLong] |= (long) entries[index] << (index % perLong * bits);
        }
        writeVarInt(out, data.length);
        for (long word : data) {
            for (int shift = 56; shift >= 0; shift -= 8) {
                out.write((int) (word >>> shift));
            }
        }
    }

    private static int[] readContainer(ByteBuffer in, int entries, int maxIndirectBits) {
        int bits = in.get() & 0xFF;
        int[] values = new int[entries];
        int[] palette = null;
        if (bits == 0) {
            java.util.Arrays.fill(values, readVarInt(in));
        } else if (bits <= maxIndirectBits) {
            palette = new int[readVarInt(in)];
            for (int index = 0; index < palette.length; index++) {
                palette[index] = readVarInt(in);
            }
        }
        long[] data = new long[readVarInt(in)];
        for (int index = 0; index < data.length; index++) {
            data[index] = in.getLong();
        }
        if (bits != 0) {
            int perLong = 64 / bits;
            long mask = (1L << bits) - 1;
            for (int index = 0; index < entries; index++) {
                int raw = (int) (data[index / perLong] >>> (index % perLong * bits) & mask);
                values[index] = palette == null ? raw : palette[raw];
            }
        }
        return values;
    }

    private static void writeVarInt(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7F) != 0) {
            out.write(value & 0x7F | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    /**
     * Reads continuation bytes with no five-byte limit, where the game's own VarInt reader throws
     * once a value runs longer.
     */
    private static int readVarInt(ByteBuffer in) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            int current = in.get();
            value |= (current & 0x7F) << shift;
            if ((current & 0x80) == 0) {
                return value;
            }
        }
    }
}
