/*
 * Stand-in of Paper's Position, part of the plain Paper stand-in in stubs/.
 */
package io.papermc.paper.math;

public interface Position {
    int blockX();

    int blockY();

    int blockZ();

    static Position block(int x, int y, int z) {
        return new BlockPosition(x, y, z);
    }

    record BlockPosition(int blockX, int blockY, int blockZ) implements Position {
    }
}
