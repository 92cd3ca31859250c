/*
 * Stand-in of Bukkit's Material enum, part of the plain Paper stand-in in stubs/: the blocks the
 * stand-in worlds and the plug-in use, and one item.
 */
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR,
    STONE,
    DEEPSLATE,
    DIRT,
    GRASS_BLOCK,
    TUFF,
    CALCITE,
    SMOOTH_BASALT,
    ANDESITE,
    DIORITE,
    GRANITE,
    COBBLED_DEEPSLATE,
    GLOWSTONE,
    DIAMOND_ORE,
    DEEPSLATE_DIAMOND_ORE,
    EMERALD_ORE,
    DEEPSLATE_EMERALD_ORE,
    ANCIENT_DEBRIS,
    GOLD_ORE,
    DEEPSLATE_GOLD_ORE,
    LAPIS_ORE,
    DEEPSLATE_LAPIS_ORE,
    REDSTONE_ORE,
    DEEPSLATE_REDSTONE_ORE,
    CHEST,
    TRAPPED_CHEST,
    ENDER_CHEST,
    BARREL,
    SPAWNER,
    TRIAL_SPAWNER,
    VAULT,
    SHULKER_BOX,
    AMETHYST_BLOCK,
    BUDDING_AMETHYST,
    AMETHYST_CLUSTER,
    LARGE_AMETHYST_BUD,
    MEDIUM_AMETHYST_BUD,
    SMALL_AMETHYST_BUD,
    DIAMOND(false);

    private final boolean block;

    Material() {
        this(true);
    }

    Material(boolean block) {
        this.block = block;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public BlockData createBlockData() {
        return Bukkit.getServer().createBlockData(this);
    }

    /** Accepts any case, an optional minecraft: prefix and spaces for underscores. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        key = key.replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(key);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
