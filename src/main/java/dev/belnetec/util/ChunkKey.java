/*
 * Combines chunk coordinates into one long key; masking Z stops negative values overwriting X's
 * bits.
 */
package dev.belnetec.util;

public final class ChunkKey {
    private ChunkKey() {
    }

    // Packs chunk X into the high 32 bits and chunk Z into the low 32 bits.
    public static long of(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) ^ ((long) chunkZ & 0xFFFFFFFFL);
    }
}
