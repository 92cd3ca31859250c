/*
 * Stand-in of the Minecraft payload of an unparsed channel, part of the plain Paper stand-in in
 * stubs/.
 */
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public record DiscardedPayload(ResourceLocation id, byte[] data) implements CustomPacketPayload {
}
