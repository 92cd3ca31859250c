/*
 * Stand-in of the Minecraft server class of this name, part of the plain Paper stand-in in stubs/: every packet implements it.
 */
package net.minecraft.network.protocol;

public interface Packet {
}
