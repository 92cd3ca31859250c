/*
 * Stand-in of the Minecraft server class of this name, part of the plain Paper stand-in in stubs/; the stand-in binds its packets in ProtocolLib's registry itself.
 */
package net.minecraft.network.protocol;

public class PacketType {
}
