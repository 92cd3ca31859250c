/*
 * Stand-in of the Minecraft server class of this name, part of the plain Paper stand-in in stubs/.
 */
package net.minecraft.network;

public enum ConnectionProtocol {
    HANDSHAKING,
    PLAY,
    STATUS,
    LOGIN,
    CONFIGURATION
}
