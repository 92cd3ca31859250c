/*
 * Stand-in of CraftBukkit's world, part of the plain Paper stand-in in stubs/: flat terrain from
 * Y -64 to 320 (deepslate below 0, stone to 59, dirt to 62, grass at 63, air above) plus the
 * blocks set since, the entities spawned in it, and the chunk and light packets that encode it.
 * A chunk is loaded while it is within view distance of a player in the world.
 */
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;
import net.minecraft.world.level.block.Block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.block.data.CraftBlockData;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.protocol.SectionFormat;
import org.bukkit.craftbukkit.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;

public final class CraftWorld implements World {
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;
    private static final int SECTIONS = (MAX_Y - MIN_Y) >> 4;

    private final CraftServer server;
    private final String name;
    private final Map<Long, Map<Integer, Material>> changedBlocks = new HashMap<>();
    private final List<CraftEntity> entities = new ArrayList<>();

    CraftWorld(CraftServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getMinHeight() {
        return MIN_Y;
    }

    @Override
    public int getMaxHeight() {
        return MAX_Y;
    }

    private static Material generated(int y) {
        if (y < 0) {
            return y < MIN_Y ? Material.AIR : Material.DEEPSLATE;
        }
        return y < 60 ? Material.STONE : y < 63 ? Material.DIRT : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
    }

    public Material typeAt(int x, int y, int z) {
        Material changed = changedBlocks.getOrDefault(chunkKey(x >> 4, z >> 4), Map.of()).get(localIndex(x, y, z));
        return changed != null ? changed : generated(y);
    }

    public void setType(int x, int y, int z, Material material) {
        changedBlocks.computeIfAbsent(chunkKey(x >> 4, z >> 4), ignored -> new HashMap<>()).put(localIndex(x, y, z), material);
    }

    @Override
    public org.bukkit.block.Block getBlockAt(int x, int y, int z) {
        return new org.bukkit.block.Block() {
            @Override
            public Material getType() {
                return typeAt(x, y, z);
            }

            @Override
            public BlockData getBlockData() {
                return CraftBlockData.of(getType());
            }
        };
    }

    @Override
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        int distance = server.getViewDistance();
        return server.playersIn(this).stream().anyMatch(player -> Math.abs((player.getLocation().getBlockX() >> 4) - chunkX) <= distance
                && Math.abs((player.getLocation().getBlockZ() >> 4) - chunkZ) <= distance);
    }

    public Chunk chunk(int chunkX, int chunkZ) {
        return new Chunk() {
            @Override
            public int getX() {
                return chunkX;
            }

            @Override
            public int getZ() {
                return chunkZ;
            }
        };
    }

    public List<CraftEntity> entities() {
        return entities;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z, Predicate<? super Entity> filter) {
        List<Entity> nearby = new ArrayList<>();
        List<CraftEntity> candidates = new ArrayList<>(entities);
        candidates.addAll(server.playersIn(this));
        for (CraftEntity entity : candidates) {
            Location at = entity.getLocation();
            // Compares only each entity's position with the box, whereas Bukkit tests the box
            // against each entity's bounding box; a null filter throws here once an entity falls
            // in the box, while Bukkit accepts null.
            if (entity.isValid() && Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z && filter.test(entity)) {
                nearby.add(entity);
            }
        }
        return nearby;
    }

    /** The chunk as Minecraft 1.21.4 sends it, with an entry for each container block. */
    public ClientboundLevelChunkWithLightPacket chunkPacket(int chunkX, int chunkZ) {
        int[][] sections = states(chunkX, chunkZ);
        List<ClientboundLevelChunkPacketData.BlockEntityInfo> blockEntities = new ArrayList<>();
        changedBlocks.getOrDefault(chunkKey(chunkX, chunkZ), Map.of()).forEach((index, material) -> {
            if (hasBlockEntity(material)) {
                blockEntities.add(new ClientboundLevelChunkPacketData.BlockEntityInfo((index & 15) << 4 | (index >> 4 & 15), (index >> 8) + MIN_Y));
            }
        });
        byte[] buffer = SectionFormat.encode(sections, 32 - Integer.numberOfLeadingZeros(Block.BLOCK_STATE_REGISTRY.size() - 1));
        return new ClientboundLevelChunkWithLightPacket(chunkX, chunkZ,
                new ClientboundLevelChunkPacketData(new CompoundTag(), buffer, blockEntities), lightData(sections));
    }

    public ClientboundLightUpdatePacketData lightData(int chunkX, int chunkZ) {
        return lightData(states(chunkX, chunkZ));
    }

    /** The block-state ids of each section of a chunk, indexed y << 8 | z << 4 | x. */
    private int[][] states(int chunkX, int chunkZ) {
        int[][] sections = new int[SECTIONS][4096];
        for (int section = 0; section < SECTIONS; section++) {
            for (int localY = 0; localY < 16; localY++) {
                java.util.Arrays.fill(sections[section], localY << 8, (localY + 1) << 8, stateId(generated(MIN_Y + (section << 4) + localY)));
            }
        }
        changedBlocks.getOrDefault(chunkKey(chunkX, chunkZ), Map.of())
                .forEach((index, material) -> sections[index >> 12][index & 4095] = stateId(material));
        return sections;
    }

    /** A block-light array (light emitted by each block) for every section that holds a block. */
    private static ClientboundLightUpdatePacketData lightData(int[][] sections) {
        BitSet mask = new BitSet();
        BitSet empty = new BitSet();
        List<byte[]> arrays = new ArrayList<>();
        // Only glowstone emits light here and the light stays in its own block, whereas in the
        // game many blocks emit light and it spreads.
        int glowstone = stateId(Material.GLOWSTONE);
        for (int section = 0; section < SECTIONS; section++) {
            if (java.util.Arrays.stream(sections[section]).allMatch(state -> state == 0)) {
                empty.set(section + 1);
                continue;
            }
            byte[] light = new byte[2048];
            for (int index = 0; index < 4096; index++) {
                if (sections[section][index] == glowstone) {
                    light[index >> 1] |= (byte) (15 << ((index & 1) * 4));
                }
            }
            mask.set(section + 1);
            arrays.add(light);
        }
        return new ClientboundLightUpdatePacketData(mask, new BitSet(), empty, arrays);
    }

    public static boolean hasBlockEntity(Material material) {
        // Fewer blocks than in the game count as having a block entity; furnaces, hoppers, signs
        // and dyed shulker boxes, among others, are left out.
        return switch (material) {
            case CHEST, TRAPPED_CHEST, ENDER_CHEST, BARREL, SPAWNER, TRIAL_SPAWNER, VAULT, SHULKER_BOX -> true;
            default -> false;
        };
    }

    private static int stateId(Material material) {
        return Block.BLOCK_STATE_REGISTRY.getId(CraftMagicNumbers.getBlock(material).defaultBlockState());
    }

    /** Y above the world floor in the high bits, then z and x: one int per block of a chunk. */
    private static int localIndex(int x, int y, int z) {
        return (y - MIN_Y) << 8 | (z & 15) << 4 | x & 15;
    }

    static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }
}
