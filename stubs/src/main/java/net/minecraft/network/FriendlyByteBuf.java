/*
 * Stand-in of the Minecraft server class of this name, part of the plain Paper stand-in in stubs/; packet data built from one starts empty.
 */
package net.minecraft.network;

public class FriendlyByteBuf {
}
