package dev.belnetec.packet;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;

public final class ChunkSectionCodec {

    // Replaces block states below cutoffY with the obfuscated state; biome data is copied unchanged.
    public byte[] obfuscateBelowY(
        byte[] originalChunkData,
        int worldMinY,
        int worldMaxY,
        int cutoffY,
        int obfuscatedStateId,
        int airStateId,
        int globalBitsPerBlock
    ) {
        // With no data, or a cutoff at or below the world floor, nothing can lie below the cutoff,
        // so the input array itself is returned.
        if (originalChunkData.length == 0 || cutoffY <= worldMinY) {
            return originalChunkData;
        }

        // Subtraction binds before the shift, so this is the world height divided by 16; a world
        // from -64 to 320 gives 384 >> 4 = 24 sections, and only that many are parsed from the
        // start of the payload.
        int sectionCount = Math.max(0, worldMaxY - worldMinY >> 4);
        ByteArrayReader reader = new ByteArrayReader(originalChunkData);
        ByteArrayWriter writer = new ByteArrayWriter(originalChunkData.length);
        boolean changed = false;

        for (int sectionIndex = 0; sectionIndex < sectionCount; sectionIndex++) {
            // Remembered so an untouched section can be copied from its first byte, including the
            // count read next.
            int sectionStart = reader.position();
            int originalNonAir = reader.readShort();

            // The container must be read even for sections that are copied unchanged, because
            // reading is what advances the reader past it.
            PaletteContainer blockStates = PaletteContainer.read(reader, BLOCKS_PER_SECTION, BLOCK_MAX_INDIRECT_BITS);
            int biomeStart = reader.position();
            // The biome container is parsed only to find where the section ends; its bytes are
            // copied verbatim in every branch.
            PaletteContainer.read(reader, BIOMES_PER_SECTION, BIOME_MAX_INDIRECT_BITS);
            int sectionEnd = reader.position();

            byte[] biomeBytes = Arrays.copyOfRange(originalChunkData, biomeStart, sectionEnd);
            // Section n covers 16 block rows from worldMinY + 16n; with worldMinY -64, section 3
            // spans Y -16 up to but excluding 0.
            int sectionMinY = worldMinY + (sectionIndex << 4);
            int sectionMaxY = sectionMinY + 16;

            // The whole section lies below the cutoff, so it is written as one single-value
            // container of the replacement state. The non-air count is 4096, or 0 when the
            // replacement is the air state.
            if (sectionMaxY <= cutoffY) {
                int nonAir = obfuscatedStateId == airStateId ? 0 : BLOCKS_PER_SECTION;
                writer.writeShort(nonAir);
                PaletteContainer.writeSingle(writer, obfuscatedStateId);
                writer.writeBytes(biomeBytes);
                changed = true;
            } else if (sectionMinY >= cutoffY) {
                writer.writeBytes(originalChunkData, sectionStart, sectionEnd - sectionStart);
            } else {
                // In a straddling section the 4096 states are expanded, rows below the cutoff are
                // replaced, and the non-air count is recomputed from the result before the block
                // container is re-encoded; the biome bytes follow as before.
                int[] states = blockStates.decode();
                int nonAir = rewritePartialSection(states, sectionMinY, cutoffY, obfuscatedStateId, airStateId);
                writer.writeShort(nonAir);
                PaletteContainer.write(writer, states, globalBitsPerBlock);
                writer.writeBytes(biomeBytes);
                changed = true;
                if (originalNonAir < 0) {
                    throw new IllegalStateException("Invalid chunk section non-air block count.");
                }
            }
        }

        // Any bytes left after the parsed sections are appended as they are.
        if (reader.remaining() > 0) {
            writer.writeBytes(originalChunkData, reader.position(), reader.remaining());
        }

        // When no section changed, the caller gets the same array instance back rather than a
        // copy.
        return changed ? writer.toByteArray() : originalChunkData;
    }

    /**
     * Each Y row of a section is 256 consecutive entries starting at row * 256. With sectionMinY
     * -16 and cutoffY -10, rows 0 to 5 (Y -16 to -11), or 1536 entries, are filled and rows 6 to
     * 15 keep their states. The returned value counts the entries not equal to airStateId after
     * the fill and becomes the section's new non-air count.
     */
    private static int rewritePartialSection(
        int[] blockStates,
        int sectionMinY,
        int cutoffY,
        int obfuscatedStateId,
        int airStateId
    ) {
        for (int sectionYIndex = 0; sectionYIndex < 16; sectionYIndex++) {
            if (sectionMinY + sectionYIndex >= cutoffY) {
                continue;
            }
            int start = sectionYIndex << 8;
            Arrays.fill(blockStates, start, start + 256, obfuscatedStateId);
        }

        int nonAir = 0;
        for (int state : blockStates) {
            if (state != airStateId) {
                nonAir++;
            }
        }
        return nonAir;
    }

    /**
     * Holds one paletted container in parsed form: a bits-per-entry byte, an optional palette of
     * varints, and packed longs. With zero bits it holds a single value and no palette; when bits
     * exceed the indirect limit, the packed values are the states themselves and palette stays
     * null.
     */
    private static final class PaletteContainer {
        private final int entries;
        private final int bitsPerEntry;
        private final int singlePaletteValue;
        private final int[] palette;
        private final long[] data;

        private PaletteContainer(
            int entries,
            int bitsPerEntry,
            int singlePaletteValue,
            int[] palette,
            long[] data
        ) {
            this.entries = entries;
            this.bitsPerEntry = bitsPerEntry;
            this.singlePaletteValue = singlePaletteValue;
            this.palette = palette;
            this.data = data;
        }

        /**
         * Reads an unsigned bits byte. For zero bits it reads a varint value and a data length
         * whose longs are skipped. Otherwise it reads a varint-prefixed palette when bits are at
         * most maxIndirectBits, then a varint long count and that many big-endian longs.
         */
        static PaletteContainer read(ByteArrayReader reader, int entries, int maxIndirectBits) {
            int bitsPerEntry = reader.readUnsignedByte();
            if (bitsPerEntry == 0) {
                int value = reader.readVarInt();
                int words = reader.readVarInt();
                reader.skipLongs(words);
                return new PaletteContainer(entries, bitsPerEntry, value, null, new long[0]);
            }

            int[] palette = null;
            if (bitsPerEntry <= maxIndirectBits) {
                int paletteSize = reader.readVarInt();
                palette = new int[paletteSize];
                for (int index = 0; index < paletteSize; index++) {
                    palette[index] = reader.readVarInt();
                }
            }

            int words = reader.readVarInt();
            long[] data = new long[words];
            for (int index = 0; index < words; index++) {
                data[index] = reader.readLong();
            }
            return new PaletteContainer(entries, bitsPerEntry, 0, palette, data);
        }

        int[] decode() {
            int[] values = new int[entries];
            if (bitsPerEntry == 0) {
                Arrays.fill(values, singlePaletteValue);
                return values;
            }

            // Entries never cross a long boundary, so each long holds 64 / bits entries and
            // leftover high bits stay unused; at 5 bits a long holds 12 entries, and index 13 sits
            // in long 1 at bit 5.
            int valuesPerLong = 64 / bitsPerEntry;
            long mask = (1L << bitsPerEntry) - 1L;
            for (int index = 0; index < entries; index++) {
                int longIndex = index / valuesPerLong;
                int bitIndex = (index % valuesPerLong) * bitsPerEntry;
                // Entries past the end of data decode as packed 0 instead of failing.
                long packed = longIndex < data.length ? (data[longIndex] >>> bitIndex) & mask : 0L;
                // A packed value outside the palette's range makes this index throw
                // ArrayIndexOutOfBoundsException.
                values[index] = palette == null ? (int) packed : palette[(int) packed];
            }
            return values;
        }

        /**
         * A single-value container is a zero bits byte, the value as a varint and a zero data
         * length, with no longs following.
         */
        static void writeSingle(ByteArrayWriter writer, int value) {
            writer.writeByte(0);
            writer.writeVarInt(value);
            writer.writeVarInt(0);
        }

        static void write(ByteArrayWriter writer, int[] values, int globalBitsPerEntry) {
            // Insertion order fixes each distinct value's palette index: the first value seen gets
            // 0, the next new one 1, and so on.
            LinkedHashMap<Integer, Integer> paletteMap = new LinkedHashMap<>();
            for (int value : values) {
                paletteMap.computeIfAbsent(value, ignored -> paletteMap.size());
            }

            // One distinct value, such as a section filled entirely by the replacement, collapses
            // to the single-value form.
            if (paletteMap.size() == 1) {
                writeSingle(writer, paletteMap.keySet().iterator().next());
                return;
            }

            // At least 4 bits are used: 5 distinct values need ceilLog2(5) = 3 bits, raised to 4,
            // so 4096 entries pack 16 per long into 256 longs. The limit checked is
            // BLOCK_MAX_INDIRECT_BITS, so more than 256 distinct values go to the direct form.
            int indirectBits = Math.max(4, ceilLog2(paletteMap.size()));
            if (indirectBits <= BLOCK_MAX_INDIRECT_BITS) {
                writer.writeByte(indirectBits);
                writer.writeVarInt(paletteMap.size());
                for (int value : paletteMap.keySet()) {
                    writer.writeVarInt(value);
                }
                int[] indices = new int[values.length];
                for (int index = 0; index < values.length; index++) {
                    indices[index] = paletteMap.get(values[index]);
                }
                writeLongArray(writer, pack(indices, indirectBits));
                return;
            }

            int maxValue = 0;
            for (int value : values) {
                maxValue = Math.max(maxValue, value);
            }
            // The direct form stores raw states with no palette, using the greatest of 9 bits, the
            // caller's global width, or enough bits for the largest value.
            int directBits = Math.max(Math.max(9, globalBitsPerEntry), ceilLog2(maxValue + 1));
            writer.writeByte(directBits);
            writeLongArray(writer, pack(values, directBits));
        }

        private static void writeLongArray(ByteArrayWriter writer, long[] data) {
            writer.writeVarInt(data.length);
            for (long word : data) {
                writer.writeLong(word);
            }
        }

        /**
         * Packs with the same layout decode reads, so no entry spans two longs. Each value is
         * masked to bitsPerEntry, so one too wide loses its high bits. The array length rounds up:
         * 4096 entries at 4 bits give 256 longs.
         */
        private static long[] pack(int[] values, int bitsPerEntry) {
            int valuesPerLong = 64 / bitsPerEntry;
            long[] data = new long[(values.length + valuesPerLong - 1) / valuesPerLong];
            long mask = (1L << bitsPerEntry) - 1L;
            for (int index = 0; index < values.length; index++) {
                int longIndex = index / valuesPerLong;
                int bitIndex = (index % valuesPerLong) * bitsPerEntry;
                data[longIndex] |= ((long) values[index] & mask) << bitIndex;
            }
            return data;
        }

        /**
         * Gives the bits needed for value distinct indices: 5 gives 32 - numberOfLeadingZeros(4) =
         * 32 - 29 = 3, 16 gives 4, and 0 or 1 give 0.
         */
        private static int ceilLog2(int value) {
            if (value <= 1) {
                return 0;
            }
            return 32 - Integer.numberOfLeadingZeros(value - 1);
        }
    }

    /**
     * Sequential big-endian reader over the chunk payload; every read checks bounds first and
     * throws IllegalStateException on truncated data rather than an array index error.
     */
    private static final class ByteArrayReader {
        private final byte[] data;
        private int position;

        private ByteArrayReader(byte[] data) {
            this.data = data;
        }

        int position() {
            return position;
        }

        int remaining() {
            return data.length - position;
        }

        int readUnsignedByte() {
            ensureReadable(1);
            return data[position++] & 0xFF;
        }

        int readShort() {
            ensureReadable(2);
            // The two bytes are combined big-endian and cast to short, so values at or above
            // 0x8000 come back negative.
            return (short) ((readUnsignedByte() << 8) | readUnsignedByte());
        }

        long readLong() {
            ensureReadable(8);
            return ((long) readUnsignedByte() << 56)
                | ((long) readUnsignedByte() << 48)
                | ((long) readUnsignedByte() << 40)
                | ((long) readUnsignedByte() << 32)
                | ((long) readUnsignedByte() << 24)
                | ((long) readUnsignedByte() << 16)
                | ((long) readUnsignedByte() << 8)
                | (long) readUnsignedByte();
        }

        /**
         * Each byte gives seven low bits and a high bit that says more follow; bytes 0xAC 0x02
         * decode as 0x2C | (0x02 << 7) = 300.
         */
        int readVarInt() {
            int value = 0;
            // At most five 7-bit groups are read, least significant first.
            for (int shift = 0; shift < 35; shift += 7) {
                int current = readUnsignedByte();
                value |= (current & 0x7F) << shift;
                if ((current & 0x80) == 0) {
                    return value;
                }
            }
            throw new IllegalStateException("VarInt is too large in chunk packet data.");
        }

        /**
         * Skips count longs; the bounds check covers all of them before the position moves.
         */
        void skipLongs(int count) {
            int bytes = count * 8;
            ensureReadable(bytes);
            position += bytes;
        }

        private void ensureReadable(int bytes) {
            if (position + bytes > data.length) {
                throw new IllegalStateException("Unexpected end of chunk packet data.");
            }
        }
    }

    /**
     * Big-endian writer that mirrors ByteArrayReader's formats over a growable
     * ByteArrayOutputStream.
     */
    private static final class ByteArrayWriter {
        private final ByteArrayOutputStream stream;

        private ByteArrayWriter(int initialCapacity) {
            this.stream = new ByteArrayOutputStream(initialCapacity);
        }

        void writeByte(int value) {
            stream.write(value & 0xFF);
        }

        void writeShort(int value) {
            stream.write((value >>> 8) & 0xFF);
            stream.write(value & 0xFF);
        }

        void writeLong(long value) {
            stream.write((int) (value >>> 56) & 0xFF);
            stream.write((int) (value >>> 48) & 0xFF);
            stream.write((int) (value >>> 40) & 0xFF);
            stream.write((int) (value >>> 32) & 0xFF);
            stream.write((int) (value >>> 24) & 0xFF);
            stream.write((int) (value >>> 16) & 0xFF);
            stream.write((int) (value >>> 8) & 0xFF);
            stream.write((int) value & 0xFF);
        }

        /**
         * The unsigned shift lets the loop end for negative values too, and those always take five
         * bytes.
         */
        void writeVarInt(int value) {
            int remaining = value;
            while ((remaining & 0xFFFFFF80) != 0) {
                stream.write((remaining & 0x7F) | 0x80);
                remaining >>>= 7;
            }
            stream.write(remaining & 0x7F);
        }

        void writeBytes(byte[] data) {
            stream.writeBytes(data);
        }

        void writeBytes(byte[] data, int offset, int length) {
            stream.write(data, offset, length);
        }

        byte[] toByteArray() {
            return stream.toByteArray();
        }
    }

    /**
     * A section holds 4096 block entries on a 16 x 16 x 16 grid and 64 biome entries on a 4 x 4 x
     * 4 grid; the indirect-bit limits decide whether a container read carries a palette.
     */
    private static final int BLOCKS_PER_SECTION = 16 * 16 * 16;
    private static final int BIOMES_PER_SECTION = 4 * 4 * 4;
    private static final int BLOCK_MAX_INDIRECT_BITS = 8;
    private static final int BIOME_MAX_INDIRECT_BITS = 3;
}
