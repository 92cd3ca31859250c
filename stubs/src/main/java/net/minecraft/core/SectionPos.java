/*
 * Stand-in of the Minecraft server class of this name, part of the plain Paper stand-in in stubs/: a 16-block section's coordinates.
 */
package net.minecraft.core;

public class SectionPos {
    private final int x;
    private final int y;
    private final int z;

    private SectionPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int z() {
        return z;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
