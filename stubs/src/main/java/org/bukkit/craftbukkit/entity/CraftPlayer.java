/*
 * Stand-in of CraftBukkit's player, part of the plain Paper stand-in in stubs/: what the server
 * sent to one client (chunks, tracked entities, the client's view of them) and what plug-ins hide
 * from it. As on Paper, block changes and hide/show go out as packets through the listeners.
 */
package org.bukkit.craftbukkit.entity;

import io.papermc.paper.math.Position;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.world.level.block.state.BlockState;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.block.data.CraftBlockData;
import org.bukkit.craftbukkit.protocol.ClientView;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Holds its client's state in a ClientView instead of a network connection, and some updates that
 * Paper sends as packets are written straight into that view.
 */
public final class CraftPlayer extends CraftEntity implements Player {
    private final CraftServer server;
    private final String name;
    private final ClientView view = new ClientView();
    private final Set<Long> sentChunks = new LinkedHashSet<>();
    private final Set<Integer> trackedEntities = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Set<Plugin>> hiddenBy = new HashMap<>();

    public CraftPlayer(CraftServer server, int entityId, String name, Location location) {
        super(entityId, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)), EntityType.PLAYER, location);
        this.server = server;
        this.name = name;
    }

    public ClientView view() {
        return view;
    }

    public Set<Long> sentChunkKeys() {
        return sentChunks;
    }

    public Set<Integer> trackedEntities() {
        return trackedEntities;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(getUniqueId()) == this;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && isOnline();
    }

    /** Operators hold every permission; others hold none (each permission here defaults to op). */
    @Override
    public boolean hasPermission(String permission) {
        return server.isOp(name);
    }

    @Override
    public void sendMessage(String message) {
        // Chat goes straight into the client view and the console, so packet listeners never see
        // it, where Paper sends a system chat packet to the client.
        view.chat().add(message);
        server.console(name + " <- chat " + message);
    }

    @Override
    public void sendMultiBlockChange(Map<? extends Position, BlockData> blockChanges) {
        Map<List<Integer>, Map<Short, BlockState>> bySection = new LinkedHashMap<>();
        blockChanges.forEach((position, data) -> bySection
                .computeIfAbsent(List.of(position.blockX() >> 4, position.blockY() >> 4, position.blockZ() >> 4), ignored -> new LinkedHashMap<>())
                .put((short) ((position.blockX() & 15) << 8 | (position.blockZ() & 15) << 4 | position.blockY() & 15), ((CraftBlockData) data).getState()));
        bySection.forEach((section, changes) -> {
            short[] positions = new short[changes.size()];
            int index = 0;
            for (short position : changes.keySet()) {
                positions[index++] = position;
            }
            server.network().send(this, new ClientboundSectionBlocksUpdatePacket(SectionPos.of(section.get(0), section.get(1), section.get(2)),
                    positions, changes.values().toArray(BlockState[]::new)), true);
        });
    }

    @Override
    public Collection<Chunk> getSentChunks() {
        CraftWorld world = (CraftWorld) getWorld();
        List<Chunk> chunks = new ArrayList<>();
        for (long key : sentChunks) {
            chunks.add(world.chunk((int) (key >> 32), (int) key));
        }
        return chunks;
    }

    @Override
    public void hidePlayer(Plugin plugin, Player player) {
        hideEntity(plugin, player);
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        showEntity(plugin, player);
    }

    /** The first hide takes the entity off the client: tab-list removal for players, then a destroy. */
    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        boolean wasVisible = canSee(entity);
        hiddenBy.computeIfAbsent(entity.getUniqueId(), ignored -> new HashSet<>()).add(plugin);
        if (wasVisible && entity != this) {
            if (entity instanceof Player) {
                server.network().send(this, new ClientboundPlayerInfoRemovePacket(List.of(entity.getUniqueId())), true);
            }
            server.updateTracking(this);
        }
    }

    /** The last show puts the entity back: the tab-list entry, then a spawn if it is in range. */
    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        Set<Plugin> hiders = hiddenBy.get(entity.getUniqueId());
        if (hiders == null || !hiders.remove(plugin) || !hiders.isEmpty()) {
            return;
        }
        hiddenBy.remove(entity.getUniqueId());
        if (entity instanceof Player player && player.isOnline()) {
            // The tab-list entry is written into the view directly, where Paper sends a
            // player-info update packet that listeners could see.
            view.tabList().put(player.getUniqueId(), player.getName());
        }
        server.updateTracking(this);
    }

    @Override
    public boolean canSee(Entity entity) {
        return !hiddenBy.containsKey(entity.getUniqueId());
    }

    /** Walks the line between both eyes in quarter blocks; any non-air block on it blocks sight. */
    @Override
    public boolean hasLineOfSight(Entity other) {
        if (other.getWorld() != getWorld()) {
            return false;
        }
        CraftWorld world = (CraftWorld) getWorld();
        Location from = getLocation();
        Location to = other.getLocation();
        double eye = 1.62D;
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) * 4);
        for (int step = 1; step < steps; step++) {
            double t = (double) step / steps;
            int x = (int) Math.floor(from.getX() + dx * t);
            int y = (int) Math.floor(from.getY() + eye + dy * t);
            int z = (int) Math.floor(from.getZ() + dz * t);
            // Any non-air block stops sight, even one with no collision shape, where the server's
            // own check traces only block collision shapes.
            if (world.typeAt(x, y, z) != Material.AIR) {
                return false;
            }
        }
        return true;
    }
}
