/*
 * Stand-in of the Minecraft server class of this name, part of the plain Paper stand-in in stubs/; the stand-in sends empty tags.
 */
package net.minecraft.nbt;

public class CompoundTag {
}
