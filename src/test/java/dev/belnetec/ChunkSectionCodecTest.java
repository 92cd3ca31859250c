/*
 * ChunkSectionCodec on section buffers in the 1.21.4 format, written and read back with the
 * stand-in server's encoder.
 */
package dev.belnetec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.belnetec.packet.ChunkSectionCodec;

import java.util.Arrays;

import org.bukkit.craftbukkit.protocol.SectionFormat;
import org.junit.jupiter.api.Test;

class ChunkSectionCodecTest {
    private static final int OBFUSCATED = 9;
    private final ChunkSectionCodec codec = new ChunkSectionCodec();

    /**
     * Two extra bytes after the last section let the test see that data following the sections
     * survives.
     */
    private static byte[] withTrailer(byte[] sections) {
        byte[] data = Arrays.copyOf(sections, sections.length + 2);
        data[data.length - 2] = 7;
        data[data.length - 1] = 7;
        return data;
    }

    @Test
    void sectionsBelowAreFilledStraddlingOnesByLayerAndTheRestKeptByteForByte() {
        int[][] sections = new int[3][4096];
        for (int index = 0; index < 4096; index++) {
            sections[0][index] = 1 + index % 2;
            sections[1][index] = 1 + index % 5;
        }
        Arrays.fill(sections[2], 3);
        // Section 0 alternates two states, section 1 cycles through five, and section 2 is
        // uniform, so each section gets a different palette.
        byte[] input = withTrailer(SectionFormat.encode(sections, 6));

        // The world spans Y -64 to -16 and the cutoff lies in the middle section, at Y -40.
        byte[] output = codec.obfuscateBelowY(input, -64, -16, -40, OBFUSCATED, 0, 6);

        int[][] decoded = SectionFormat.decode(output, 3);
        // The first section's block count is 4096, because all its blocks are now the non-air
        // state 9. Its bits-per-entry byte is 0, marking a single-value palette.
        assertEquals(4096, output[0] << 8 | output[1] & 0xFF);
        assertEquals(0, output[2]);
        assertEquals(OBFUSCATED, Arrays.stream(decoded[0]).max().getAsInt());
        for (int index = 0; index < 4096; index++) {
            // Section 1 spans Y -48 to -33, so its 8 layers from -48 to -41 lie below -40. With
            // index y << 8 | z << 4 | x, those layers are the first 2048 indexes.
            assertEquals(index < 8 * 256 ? OBFUSCATED : sections[1][index], decoded[1][index]);
        }
        // Section 2 plus the trailer is compared as raw bytes at the end of both buffers.
        int keptLength = SectionFormat.encode(new int[][] {sections[2]}, 6).length + 2;
        assertArrayEquals(Arrays.copyOfRange(input, input.length - keptLength, input.length),
                Arrays.copyOfRange(output, output.length - keptLength, output.length));
    }

    @Test
    void straddlingSectionWithMoreThan256StatesIsWrittenDirect() {
        int[][] sections = new int[1][4096];
        for (int index = 0; index < 4096; index++) {
            sections[0][index] = index % 300;
        }
        // Cutoff -60 puts 4 layers of the section from Y -64 below it, which are indexes 0 to
        // 1023. With 300 distinct states, the section is written direct, so its bits-per-entry
        // byte is expected to be 9.
        byte[] output = codec.obfuscateBelowY(SectionFormat.encode(sections, 9), -64, -48, -60, OBFUSCATED, 0, 9);

        assertEquals(9, output[2]);
        int[] decoded = SectionFormat.decode(output, 1)[0];
        for (int index = 0; index < 4096; index++) {
            assertEquals(index < 4 * 256 ? OBFUSCATED : index % 300, decoded[index]);
        }
        // The block count is checked against the result, counting state 0 as air.
        long nonAir = Arrays.stream(decoded).filter(state -> state != 0).count();
        assertEquals(nonAir, output[0] << 8 | output[1] & 0xFF);
    }

    @Test
    void cutoffAtTheWorldFloorReturnsTheSameArray() {
        byte[] input = SectionFormat.encode(new int[1][4096], 6);
        // With the cutoff at the world floor nothing lies below it, so the input array itself is
        // returned rather than a copy.
        assertSame(input, codec.obfuscateBelowY(input, -64, -48, -64, OBFUSCATED, 0, 6));
    }
}
