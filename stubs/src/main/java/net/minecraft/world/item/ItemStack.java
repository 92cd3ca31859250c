/*
 * Stand-in of the Minecraft server class of this name, part of the plain Paper stand-in in stubs/; ProtocolLib only needs it to exist.
 */
package net.minecraft.world.item;

public class ItemStack {
}
