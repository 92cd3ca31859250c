/*
 * What one client knows, part of the plain Paper stand-in in stubs/: every packet delivered to the
 * player is applied here the way a client applies it, so the console's look and the tests read
 * what a cheat client could read.
 */
package org.bukkit.craftbukkit.protocol;

import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.world.level.block.Block;

import org.bukkit.Material;

/**
 * Keeps per chunk only block-state ids, block-entity positions and which sections have block
 * light, not the light levels, and keeps entities and tab-list entries only as text, where a game
 * client holds the full data.
 */
public final class ClientView {
    /** The dimension the client was told about at login: Y -64 to 320. */
    public static final int MIN_Y = -64;
    public static final int SECTIONS = 24;

    private final Map<Long, int[][]> chunks = new HashMap<>();
    private final Map<Long, Set<BlockPos>> blockEntities = new HashMap<>();
    private final Map<Long, BitSet> blockLight = new HashMap<>();
    private final Map<Integer, String> entities = new LinkedHashMap<>();
    private final Map<UUID, String> tabList = new LinkedHashMap<>();
    private final List<String> chat = new java.util.ArrayList<>();

    public void apply(Object packet) {
        if (packet instanceof ClientboundLevelChunkWithLightPacket chunk) {
            long key = key(chunk.getX(), chunk.getZ());
            ClientboundLevelChunkPacketData data = chunk.getChunkData();
            chunks.put(key, SectionFormat.decode(data.getBuffer(), SECTIONS));
            Set<BlockPos> positions = new HashSet<>();
            for (ClientboundLevelChunkPacketData.BlockEntityInfo info : data.getBlockEntitiesData()) {
                positions.add(new BlockPos((chunk.getX() << 4) + (info.packedXZ() >> 4), info.y(), (chunk.getZ() << 4) + (info.packedXZ() & 15)));
            }
            blockEntities.put(key, positions);
            blockLight.put(key, new BitSet());
            applyLight(key, chunk.getLightData());
        } else if (packet instanceof ClientboundLightUpdatePacket light) {
            applyLight(key(light.getX(), light.getZ()), light.getLightData());
        } else if (packet instanceof ClientboundBlockUpdatePacket update) {
            setBlock(update.getPos().getX(), update.getPos().getY(), update.getPos().getZ(), Block.BLOCK_STATE_REGISTRY.getId(update.getBlockState()));
        } else if (packet instanceof ClientboundSectionBlocksUpdatePacket update) {
            SectionPos section = update.getSectionPos();
            for (int index = 0; index < update.getPositions().length; index++) {
                int local = update.getPositions()[index];
                setBlock((section.x() << 4) + (local >> 8 & 15), (section.y() << 4) + (local & 15), (section.z() << 4) + (local >> 4 & 15),
                        Block.BLOCK_STATE_REGISTRY.getId(update.getStates()[index]));
            }
        } else if (packet instanceof ClientboundBlockEntityDataPacket data) {
            BlockPos pos = data.getPos();
            Set<BlockPos> positions = blockEntities.get(key(pos.getX() >> 4, pos.getZ() >> 4));
            if (positions != null) {
                positions.add(pos);
            }
        } else if (packet instanceof ClientboundAddEntityPacket spawn) {
            entities.put(spawn.getId(), spawn.toString());
        } else if (packet instanceof ClientboundTeleportEntityPacket teleport && entities.containsKey(teleport.getId())) {
            entities.put(teleport.getId(), teleport.toString());
        } else if (packet instanceof ClientboundRemoveEntitiesPacket remove) {
            remove.getEntityIds().forEach(entities::remove);
        } else if (packet instanceof ClientboundPlayerInfoRemovePacket remove) {
            // Only removals arrive by packet; nothing here adds a tab-list entry from a packet,
            // while a game client fills its list from player-info updates.
            remove.getProfileIds().forEach(tabList::remove);
        }
    }

    /** Sections in the block mask get an array, sections in the empty mask lose theirs. */
    private void applyLight(long key, ClientboundLightUpdatePacketData light) {
        BitSet sections = blockLight.get(key);
        if (sections != null) {
            sections.or(light.getBlockYMask());
            sections.andNot(light.getEmptyBlockYMask());
        }
    }

    /**
     * A block change leaves the block-entity set untouched, where a vanilla client drops the block
     * entity once the new block has none.
     */
    private void setBlock(int x, int y, int z, int stateId) {
        int[][] sections = chunks.get(key(x >> 4, z >> 4));
        int section = (y - MIN_Y) >> 4;
        if (sections != null && section >= 0 && section < SECTIONS) {
            sections[section][(y & 15) << 8 | (z & 15) << 4 | x & 15] = stateId;
        }
    }

    /** The block the client shows, or null where it has no chunk. */
    public Material blockAt(int x, int y, int z) {
        int[][] sections = chunks.get(key(x >> 4, z >> 4));
        int section = (y - MIN_Y) >> 4;
        if (sections == null || section < 0 || section >= SECTIONS) {
            return null;
        }
        return Block.BLOCK_STATE_REGISTRY.byId(sections[section][(y & 15) << 8 | (z & 15) << 4 | x & 15]).getBlock().material();
    }

    public boolean hasBlockEntity(int x, int y, int z) {
        return blockEntities.getOrDefault(key(x >> 4, z >> 4), Set.of()).contains(new BlockPos(x, y, z));
    }

    /** Whether the client holds block light for the section containing block Y y of a chunk. */
    public boolean hasBlockLight(int chunkX, int chunkZ, int y) {
        return blockLight.getOrDefault(key(chunkX, chunkZ), new BitSet()).get(((y - MIN_Y) >> 4) + 1);
    }

    public void forgetChunk(long key) {
        chunks.remove(key);
        blockEntities.remove(key);
        blockLight.remove(key);
    }

    /** A respawn into another world drops every chunk and entity. */
    public void respawn() {
        chunks.clear();
        blockEntities.clear();
        blockLight.clear();
        entities.clear();
    }

    public Map<Integer, String> entities() {
        return entities;
    }

    public Map<UUID, String> tabList() {
        return tabList;
    }

    public List<String> chat() {
        return chat;
    }

    private static long key(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }
}
