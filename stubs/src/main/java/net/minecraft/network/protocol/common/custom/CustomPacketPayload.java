/*
 * Stand-in of the Minecraft custom payload interface, part of the plain Paper stand-in in stubs/.
 */
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    ResourceLocation id();
}
