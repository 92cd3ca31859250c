/*
 * Spawns short-lived fake entities for individual players, sent only as packets so they exist on
 * that client alone. start schedules a repeating server task. Each tick drops entries for players
 * who left, then for each online player destroys decoys in disabled worlds, expires old ones and
 * spawns new ones around the player below a configured depth. decoysByPlayer maps each player's
 * UUID to the decoys that player was sent, so each destroy packet goes to the player who saw the
 * spawn. updateSettings swaps the volatile settings, restarts the timer and clears all decoys when
 * the feature is off.
 */
package dev.belnetec.packet;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.reflect.StructureModifier;

import dev.belnetec.config.AntiEspSettings;
import dev.belnetec.tracking.PlayerPositionTracker;
import dev.belnetec.tracking.PlayerVisibilityState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class EspDecoyService {

    private final JavaPlugin plugin;
    private final ProtocolManager protocolManager;
    private final PlayerPositionTracker tracker;
    /**
     * Decoy ids are drawn from this counter, starting at 900,000,000 and rising by one per decoy;
     * none is reused.
     */
    private final AtomicInteger nextEntityId = new AtomicInteger(900_000_000);
    /**
     * An entry appears on a player's first spawn and is dropped when the list empties, when the
     * player leaves, or when their decoys are destroyed.
     */
    private final Map<UUID, List<Decoy>> decoysByPlayer = new ConcurrentHashMap<>();
    private volatile AntiEspSettings settings;
    private BukkitTask task;

    public EspDecoyService(
        JavaPlugin plugin,
        ProtocolManager protocolManager,
        AntiEspSettings settings,
        PlayerPositionTracker tracker
    ) {
        this.plugin = plugin;
        this.protocolManager = protocolManager;
        this.settings = settings;
        this.tracker = tracker;
    }

    public void start() {
        restartTask();
    }

    public void updateSettings(AntiEspSettings settings) {
        this.settings = settings;
        restartTask();
        if (!settings.espDecoys()) {
            destroyAll();
        }
    }

    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        destroyAll();
    }

    /**
     * Any running timer is cancelled before a new one is scheduled, so one tick loop runs at a
     * time; the first tick comes after 20 ticks and later ones every espDecoyIntervalTicks.
     */
    private void restartTask() {
        if (task != null) {
            task.cancel();
        }

        task = plugin.getServer().getScheduler().runTaskTimer(
            plugin,
            this::tick,
            20L,
            settings.espDecoyIntervalTicks()
        );
    }

    private void tick() {
        AntiEspSettings current = settings;
        // With the feature off or a non-positive per-player count, every tracked decoy is
        // destroyed on each tick.
        if (!current.espDecoys() || current.espDecoysPerPlayer() <= 0) {
            destroyAll();
            return;
        }

        // Departed players cannot be sent destroy packets, so their entries are simply dropped
        // first.
        cleanupOfflinePlayers();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (current.isWorldDisabled(player.getWorld().getName())) {
                destroyForPlayer(player);
                continue;
            }

            // Expiry runs before spawning so freed slots count toward this tick's spawn limit.
            cleanupExpired(player, System.currentTimeMillis());
            spawnDecoys(player, current);
        }
    }

    private void spawnDecoys(Player player, AntiEspSettings settings) {
        PlayerVisibilityState state = tracker.getState(player);
        if (state == null) {
            state = tracker.trackNow(player);
        }
        // A player whose tracked minHeight is at or above the deepslate level gets no new decoys,
        // though existing ones still expire normally.
        if (state == null || state.minHeight() >= settings.deepslateYLevel()) {
            return;
        }

        // For a positive count n the cap is 4n; with n = 3 and 10 active, toSpawn is min(3, 12 -
        // 10) = 2. A failed create or send leaves the slot free for a later tick.
        int cap = Math.max(settings.espDecoysPerPlayer(), settings.espDecoysPerPlayer() * 4);
        List<Decoy> active = decoysByPlayer.computeIfAbsent(player.getUniqueId(), ignored -> new ArrayList<>());
        int toSpawn = Math.min(settings.espDecoysPerPlayer(), Math.max(0, cap - active.size()));
        for (int index = 0; index < toSpawn; index++) {
            Decoy decoy = createDecoy(player, settings);
            if (decoy == null) {
                continue;
            }
            if (sendSpawn(player, decoy)) {
                active.add(decoy);
            }
        }
    }

    /**
     * Picks a random point on a ring around the player and a random height. Y runs from the higher
     * of minHeight + 4 and stateSafeMinY up to two below the deepslate level, capped four under
     * the world top; with minHeight -64 and deepslate level 0 that is -56 to -2. Up to 16 tries
     * look for a point in a loaded chunk, otherwise null is returned.
     */
    private Decoy createDecoy(Player player, AntiEspSettings settings) {
        Location origin = player.getLocation();
        if (origin == null) {
            return null;
        }

        World world = origin.getWorld();
        if (world == null) {
            return null;
        }

        ThreadLocalRandom random = ThreadLocalRandom.current();
        int min = settings.espDecoyMinDistanceBlocks();
        // Keeps the distance range non-empty when the maximum setting is not above the minimum.
        int max = Math.max(min + 1, settings.espDecoyMaxDistanceBlocks());
        int minY = Math.max(world.getMinHeight() + 4, stateSafeMinY(world));
        int maxY = Math.min(settings.deepslateYLevel() - 2, world.getMaxHeight() - 4);
        if (minY > maxY) {
            return null;
        }

        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = random.nextDouble(Math.PI * 2.0D);
            // The distance falls in the half-open range from min to max + 1.
            double distance = random.nextDouble(min, max + 1.0D);
            double x = origin.getX() + (Math.cos(angle) * distance);
            double z = origin.getZ() + (Math.sin(angle) * distance);
            // Flooring before the int cast maps negative coordinates to the right chunk: x -0.5
            // floors to -1, and -1 >> 4 is chunk -1.
            if (!world.isChunkLoaded((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4)) {
                continue;
            }

            double y = random.nextInt(minY, maxY + 1) + 0.05D;
            EntityType type = settings.espDecoyTypes().get(random.nextInt(settings.espDecoyTypes().size()));
            return new Decoy(
                nextEntityId.getAndIncrement(),
                UUID.randomUUID(),
                type,
                x,
                y,
                z,
                System.currentTimeMillis() + settings.espDecoyLifetimeMillis()
            );
        }
        return null;
    }

    /**
     * Fields are written by slot index. The entity id, type and three coordinates are required,
     * and a missing slot aborts the spawn; the UUID, angle bytes and remaining int and shorts are
     * written only where the slot exists. True is returned only once the packet is sent, so only
     * sent decoys get tracked.
     */
    private boolean sendSpawn(Player player, Decoy decoy) {
        try {
            PacketContainer packet = protocolManager.createPacket(PacketType.Play.Server.SPAWN_ENTITY, true);
            if (!write(packet.getIntegers(), 0, decoy.entityId)) {
                return false;
            }
            write(packet.getUUIDs(), 0, decoy.uuid);
            if (!write(packet.getEntityTypeModifier(), 0, decoy.type)) {
                return false;
            }
            if (!write(packet.getDoubles(), 0, decoy.x)
                || !write(packet.getDoubles(), 1, decoy.y)
                || !write(packet.getDoubles(), 2, decoy.z)) {
                return false;
            }

            write(packet.getBytes(), 0, randomAngleByte());
            write(packet.getBytes(), 1, randomAngleByte());
            write(packet.getBytes(), 2, randomAngleByte());
            write(packet.getIntegers(), 1, 0);
            write(packet.getShorts(), 0, (short) 0);
            write(packet.getShorts(), 1, (short) 0);
            write(packet.getShorts(), 2, (short) 0);
            // The false argument sends the packet without passing it through ProtocolLib's packet
            // listeners.
            protocolManager.sendServerPacket(player, packet, false);
            return true;
        } catch (RuntimeException | LinkageError exception) {
            plugin.getLogger().log(Level.FINE, "Could not send ESP decoy spawn packet.", exception);
            return false;
        }
    }

    /**
     * Fills whichever id holder the destroy packet exposes, checked in this order: an int list, an
     * int array, a single int. With none of them nothing is sent.
     */
    private void sendDestroy(Player player, int entityId) {
        try {
            PacketContainer packet = protocolManager.createPacket(PacketType.Play.Server.ENTITY_DESTROY, true);
            if (packet.getIntLists().size() > 0) {
                packet.getIntLists().write(0, List.of(entityId));
            } else if (packet.getIntegerArrays().size() > 0) {
                packet.getIntegerArrays().write(0, new int[] {entityId});
            } else if (packet.getIntegers().size() > 0) {
                packet.getIntegers().write(0, entityId);
            } else {
                return;
            }
            protocolManager.sendServerPacket(player, packet, false);
        } catch (RuntimeException | LinkageError exception) {
            plugin.getLogger().log(Level.FINE, "Could not send ESP decoy destroy packet.", exception);
        }
    }

    private void cleanupExpired(Player player, long now) {
        List<Decoy> active = decoysByPlayer.get(player.getUniqueId());
        if (active == null || active.isEmpty()) {
            return;
        }

        Iterator<Decoy> iterator = active.iterator();
        while (iterator.hasNext()) {
            Decoy decoy = iterator.next();
            if (decoy.expiresAtMillis <= now) {
                sendDestroy(player, decoy.entityId);
                iterator.remove();
            }
        }

        if (active.isEmpty()) {
            // The two-argument remove deletes the entry only if it still maps to this same list.
            decoysByPlayer.remove(player.getUniqueId(), active);
        }
    }

    private void cleanupOfflinePlayers() {
        Iterator<Map.Entry<UUID, List<Decoy>>> iterator = decoysByPlayer.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, List<Decoy>> entry = iterator.next();
            if (Bukkit.getPlayer(entry.getKey()) == null) {
                iterator.remove();
            }
        }
    }

    private void destroyForPlayer(Player player) {
        List<Decoy> active = decoysByPlayer.remove(player.getUniqueId());
        if (active == null) {
            return;
        }
        for (Decoy decoy : active) {
            sendDestroy(player, decoy.entityId);
        }
    }

    private void destroyAll() {
        // Works on a snapshot of the keys because destroyForPlayer removes entries during the
        // loop; entries of offline players are dropped without packets.
        List<UUID> ids = new ArrayList<>(decoysByPlayer.keySet());
        for (UUID playerId : ids) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                destroyForPlayer(player);
            } else {
                decoysByPlayer.remove(playerId);
            }
        }
    }

    /**
     * The result is never above 0: minHeight -64 gives -56, and minHeight 0 gives 0.
     */
    private static int stateSafeMinY(World world) {
        return Math.min(world.getMinHeight() + 8, 0);
    }

    /**
     * A protocol angle is one byte covering a full turn in 256 steps, so any value from 0 to 255
     * is a valid random facing.
     */
    private static byte randomAngleByte() {
        return (byte) ThreadLocalRandom.current().nextInt(256);
    }

    /**
     * Returns false instead of writing when the packet has fewer slots of this type than index +
     * 1.
     */
    private static <T> boolean write(StructureModifier<T> modifier, int index, T value) {
        if (modifier.size() <= index) {
            return false;
        }
        modifier.write(index, value);
        return true;
    }

    private record Decoy(
        int entityId,
        UUID uuid,
        EntityType type,
        double x,
        double y,
        double z,
        long expiresAtMillis
    ) {}
}
