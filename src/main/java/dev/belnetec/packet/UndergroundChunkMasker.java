package dev.belnetec.packet;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.comphenix.protocol.wrappers.WrappedBlockData;

import dev.belnetec.config.AntiEspSettings;
import dev.belnetec.tracking.PlayerPositionTracker;
import dev.belnetec.tracking.PlayerVisibilityState;
import dev.belnetec.util.ChunkKey;

import io.papermc.paper.math.Position;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Masks the underground part of sent chunks with fake blocks, hides distant amethyst and places fake decoy blocks. */
public final class UndergroundChunkMasker implements Listener {
    /**
     * Width, depth and height of a chunk section in blocks; also the size of the x and z loops
     * over one chunk column.
     */
    private static final int SECTION_HEIGHT = 16;
    /**
     * Blocks in one horizontal row of a section, 16 × 16 = 256; a row count times this gives the
     * number of positions to send.
     */
    private static final int SECTION_AREA = SECTION_HEIGHT * SECTION_HEIGHT;
    /**
     * XORed into a chunk key to form the queue key of a reveal job, so a reveal and a mask for the
     * same chunk occupy different entries in queuedJobsByPlayer. Flipping only the sign bit keeps
     * the two keys distinct for any chunk key: chunk key 5 gives the reveal key Long.MIN_VALUE +
     * 5.
     */
    private static final long REVEAL_JOB_FLAG = Long.MIN_VALUE;
    /**
     * Largest distance from the player, checked through the tracked state, at which a mined block
     * may open a local reveal.
     */
    private static final int MAX_MINING_DISTANCE_BLOCKS = 8;

    private final JavaPlugin plugin;
    private final ProtocolManager protocolManager;
    private final PlayerPositionTracker tracker;
    /**
     * Pending chunk mask and reveal jobs; read and written only inside blocks synchronized on the
     * queue itself, since ArrayDeque has no locking of its own.
     */
    private final Queue<MaskJob> maskQueue = new ArrayDeque<>();
    /**
     * Pending amethyst scan jobs, guarded by synchronizing on this queue like the chunk job queue.
     */
    private final Queue<AmethystMaskJob> amethystMaskQueue = new ArrayDeque<>();
    /**
     * Cache of packed in-section positions keyed by localYRangeKey; the content depends only on
     * the Y range, so updateSettings leaves it in place.
     */
    private final Map<Integer, short[]> packedPositionsByLocalYRange = new ConcurrentHashMap<>();
    private final Map<Integer, WrappedBlockData[]> obfuscationPacketDataByLocalYRange = new ConcurrentHashMap<>();
    /**
     * Last world, chunk and underground key per player for which refreshVisibility re-queued the
     * full mask, so repeated refreshes with the same key skip the rescan.
     */
    private final Map<UUID, String> lastRefreshKeys = new ConcurrentHashMap<>();
    /**
     * Last block position per player at which revealNearbyRealBlocks sent blocks, used to skip a
     * resend while the player stays in that block.
     */
    private final Map<UUID, String> lastNearbyRevealKeys = new ConcurrentHashMap<>();
    /**
     * Chunk keys per player whose hidden range has been fully overwritten; enqueueChunkJob skips
     * these, and a finished reveal job removes its chunk so it can be masked again.
     */
    private final Map<UUID, Set<Long>> maskedChunks = new ConcurrentHashMap<>();
    /**
     * Chunk keys per player whose amethyst scan has completed; enqueueAmethystChunkJob skips these
     * unless forced.
     */
    private final Map<UUID, Set<Long>> amethystMaskedChunks = new ConcurrentHashMap<>();
    /**
     * Keys of jobs currently in maskQueue per player, the plain chunk key for masks and the
     * flagged key for reveals, used for duplicate suppression and the per-player cap.
     */
    private final Map<UUID, Set<Long>> queuedJobsByPlayer = new ConcurrentHashMap<>();
    /**
     * Chunk keys per player currently in amethystMaskQueue, with the same duplicate check and cap
     * as chunk jobs.
     */
    private final Map<UUID, Set<Long>> queuedAmethystJobsByPlayer = new ConcurrentHashMap<>();
    /**
     * Block positions per player that must be sent as real blocks, each with an expiry in epoch
     * milliseconds; filled by the mining and nearby reveals and read while section changes are
     * built.
     */
    private final Map<UUID, Map<BlockKey, Long>> localMiningReveals = new ConcurrentHashMap<>();
    /**
     * Positions per player whose real amethyst block the client currently shows, so they can be
     * hidden again when the player moves away or the block changes.
     */
    private final Map<UUID, Set<BlockKey>> revealedAmethystBlocks = new ConcurrentHashMap<>();
    private final Map<UUID, Map<BlockKey, FakeBlockDecoy>> fakeBlockDecoysByPlayer = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole by updateSettings; methods copy it into a local once so one pass works
     * from one settings object.
     */
    private volatile AntiEspSettings settings;
    private volatile BlockData obfuscationBlockData;
    private volatile BlockData amethystClusterObfuscationBlockData;
    private volatile WrappedBlockData obfuscationPacketBlockData;
    /**
     * Repeating one-tick timer running processMaskQueue; replaced on each settings update and
     * cancelled in shutdown.
     */
    private BukkitTask maskTask;
    /**
     * Counts timer ticks that reached tickFakeBlockDecoys; spawn and cleanup intervals are taken
     * modulo this count.
     */
    private long fakeBlockDecoyTickCounter;
    /**
     * Counts timer ticks with post-chunk masking on; expired reveals are swept on every tenth.
     */
    private long miningRevealCleanupTickCounter;

    public UndergroundChunkMasker(JavaPlugin plugin, ProtocolManager protocolManager, AntiEspSettings settings, PlayerPositionTracker tracker) {
        this.plugin = plugin;
        this.protocolManager = protocolManager;
        this.tracker = tracker;
        // Builds the block data fields and starts the timer; no masking happens before this runs.
        updateSettings(settings);
    }

    public void updateSettings(AntiEspSettings settings) {
        this.settings = settings;
        this.obfuscationBlockData = settings.obfuscationBlock().createBlockData();
        this.amethystClusterObfuscationBlockData = settings.amethystClusterObfuscationBlock().createBlockData();
        this.obfuscationPacketBlockData = WrappedBlockData.createData(settings.obfuscationBlock());
        this.obfuscationPacketDataByLocalYRange.clear();
        // Per-player and queued state was produced under the old settings, so it is discarded and
        // rebuilt by later refreshes and chunk sends.
        this.lastRefreshKeys.clear();
        this.lastNearbyRevealKeys.clear();
        this.maskedChunks.clear();
        this.amethystMaskedChunks.clear();
        this.localMiningReveals.clear();
        this.revealedAmethystBlocks.clear();
        this.fakeBlockDecoysByPlayer.clear();
        clearQueuedJobs();
        // Cancels any running timer first, so repeated updates never leave two timers draining the
        // queues.
        restartMaskTask();
    }

    public void shutdown() {
        // The timer is stopped before the queues are cleared, so no tick runs against a
        // half-cleared queue.
        if (this.maskTask != null) {
            this.maskTask.cancel();
            this.maskTask = null;
        }
        clearQueuedJobs();
        this.localMiningReveals.clear();
        this.revealedAmethystBlocks.clear();
        this.fakeBlockDecoysByPlayer.clear();
    }

    /** Queues a post-chunk mask job after the vanilla chunk load has had a short chance to arrive. */
    public void queueMaskAfterChunk(Player player, PlayerVisibilityState state, int chunkX, int chunkZ) {
        // Reads settings once; the checks below and the delay come from the same snapshot.
        AntiEspSettings settings = this.settings;
        if (settings.isWorldDisabled(player.getWorld().getName())) {
            // A disabled world drops everything tracked for the player, including queued job keys
            // and decoys.
            clearPlayerMaskState(player.getUniqueId());
            return;
        }

        boolean shouldUsePostChunkMask = shouldUsePostChunkMask(settings, state, chunkX, chunkZ);
        boolean shouldUseAmethystClusterHider = shouldUseAmethystClusterHider(settings, state);
        // Nothing to do for this chunk, so no task is scheduled.
        if (!shouldUsePostChunkMask && !shouldUseAmethystClusterHider) {
            return;
        }

        UUID playerId = player.getUniqueId();
        // Runs after postChunkMaskDelayTicks. Only the UUID is captured; the player, state and
        // settings are looked up again inside because any of them can change during the delay.
        this.plugin.getServer().getScheduler().runTaskLater(this.plugin, () -> {
            Player live = Bukkit.getPlayer(playerId);
            if (live == null || !live.isOnline()) {
                return;
            }

            PlayerVisibilityState liveState = this.tracker.getState(live);
            if (liveState == null) {
                return;
            }

            AntiEspSettings liveSettings = this.settings;
            // Tries the raw-packet mask first; only when it reports failure does the chunk go
            // through the budgeted queue.
            if (shouldUsePostChunkMask(liveSettings, liveState, chunkX, chunkZ)) {
                if (!sendFastHiddenChunkMask(live, liveState, chunkX, chunkZ, liveSettings)) {
                    enqueueChunkJob(live, liveState, chunkX, chunkZ, true, false);
                }
            }
            if (shouldUseAmethystClusterHider(liveSettings, liveState)) {
                // Amethyst scans always go through the queue, which skips chunks already scanned.
                enqueueAmethystChunkJob(live, liveState, chunkX, chunkZ, false);
            }
        }, settings.postChunkMaskDelayTicks());
    }

    /**
     * Sends the real blocks around a block the player is mining and keeps them revealed for a short time,
     * while the rest of the chunk stays masked.
     */
    public void revealLocalMiningArea(Player player, PlayerVisibilityState state, int x, int y, int z) {
        // Nothing is revealed in disabled worlds, at or above the deepslate level, or for blocks
        // farther than MAX_MINING_DISTANCE_BLOCKS from the player according to the tracked state.
        if (this.settings.isWorldDisabled(player.getWorld().getName())) {
            return;
        }
        if (y >= this.settings.deepslateYLevel()
                || !state.isBlockNearPlayer(x, y, z, MAX_MINING_DISTANCE_BLOCKS)) {
            return;
        }

        World world = player.getWorld();
        // Skips when the tracked state has no world or names a different world than the one the
        // player is in.
        if (state.worldName() == null || !world.getName().equals(state.worldName())) {
            return;
        }

        // Reveals a cube of side 2r + 1 around the block, Y clipped to the world floor and to one
        // below the deepslate level; with r = 2 that is up to 125 positions, which also sizes the
        // map.
        int radius = this.settings.localMiningRevealRadiusBlocks();
        long expiresAt = System.currentTimeMillis() + this.settings.localMiningRevealMillis();
        Map<BlockKey, Long> reveals = this.localMiningReveals.computeIfAbsent(player.getUniqueId(),
                ignored -> new ConcurrentHashMap<>());
        Map<Position, BlockData> blocks = new HashMap<>((radius * 2 + 1) * (radius * 2 + 1) * (radius * 2 + 1));
        for (int bx = x - radius; bx <= x + radius; bx++) {
            for (int by = Math.max(world.getMinHeight(), y - radius); by <= Math.min(this.settings.deepslateYLevel() - 1, y + radius); by++) {
                for (int bz = z - radius; bz <= z + radius; bz++) {
                    // Each position gets the same expiry, overwriting an earlier one, so mining
                    // again extends the reveal.
                    reveals.put(new BlockKey(bx, by, bz), expiresAt);
                    // Reads the live world block, so a block just broken is sent as it now is.
                    blocks.put(Position.block(bx, by, bz), world.getBlockAt(bx, by, bz).getBlockData());
                }
            }
        }
        if (!blocks.isEmpty()) {
            // Sent at once rather than queued, so the client sees the real blocks around the mined
            // block without waiting for the timer.
            player.sendMultiBlockChange(blocks);
        }
    }

    /**
     * Expiry-checked lookup; an expired entry is removed here, so callers also prune the map.
     */
    public boolean hasLocalMiningReveal(UUID playerId, int x, int y, int z) {
        Map<BlockKey, Long> reveals = this.localMiningReveals.get(playerId);
        if (reveals == null) {
            return false;
        }

        BlockKey key = new BlockKey(x, y, z);
        Long expiresAt = reveals.get(key);
        if (expiresAt == null) {
            return false;
        }
        if (expiresAt < System.currentTimeMillis()) {
            reveals.remove(key);
            return false;
        }
        return true;
    }

    /**
     * Reports whether a decoy entry exists at the position; expiry is not checked.
     */
    public boolean hasFakeBlockDecoy(UUID playerId, int x, int y, int z) {
        Map<BlockKey, FakeBlockDecoy> decoys = this.fakeBlockDecoysByPlayer.get(playerId);
        return decoys != null && decoys.containsKey(new BlockKey(x, y, z));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Refreshes 20 ticks after joining.
        scheduleVisibilityRefresh(event.getPlayer(), 20L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Movement within one block in the same world changes nothing the passes below depend on,
        // so it is ignored; World instances are compared by reference.
        if (from.getBlockX() == to.getBlockX()
                && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ()
                && from.getWorld() == to.getWorld()) {
            return;
        }

        // The three passes use the destination immediately; the full rescan follows a tick later.
        revealNearbyRealBlocks(event.getPlayer(), to);
        refreshNearbyAmethystClusters(event.getPlayer(), to);
        refreshNearbyFakeBlockDecoys(event.getPlayer(), to);
        scheduleVisibilityRefresh(event.getPlayer(), 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // A teleport can move far, so the same passes run against the destination and the full
        // refresh follows after two ticks.
        revealNearbyRealBlocks(event.getPlayer(), event.getTo());
        refreshNearbyAmethystClusters(event.getPlayer(), event.getTo());
        refreshNearbyFakeBlockDecoys(event.getPlayer(), event.getTo());
        scheduleVisibilityRefresh(event.getPlayer(), 2L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChangedWorld(PlayerChangedWorldEvent event) {
        // Chunk keys and block positions from the old world mean nothing in the new one, so all
        // state is dropped before the refresh rebuilds it.
        clearPlayerMaskState(event.getPlayer().getUniqueId());
        scheduleVisibilityRefresh(event.getPlayer(), 2L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Drops every per-player entry; jobs still queued are discarded when processed because the
        // player is offline.
        clearPlayerMaskState(event.getPlayer().getUniqueId());
    }

    private void restartMaskTask() {
        if (this.maskTask != null) {
            this.maskTask.cancel();
        }
        // Runs every tick, starting one tick from now.
        this.maskTask = this.plugin.getServer().getScheduler().runTaskTimer(this.plugin, this::processMaskQueue, 1L, 1L);
    }

    private void clearQueuedJobs() {
        // Each queue is cleared under its own lock, then the key sets that the enqueue methods
        // check.
        synchronized (this.maskQueue) {
            this.maskQueue.clear();
        }
        synchronized (this.amethystMaskQueue) {
            this.amethystMaskQueue.clear();
        }
        this.queuedJobsByPlayer.clear();
        this.queuedAmethystJobsByPlayer.clear();
    }

    private void scheduleVisibilityRefresh(Player player, long delayTicks) {
        // A disabled world drops the player's state and schedules nothing.
        if (this.settings.isWorldDisabled(player.getWorld().getName())) {
            clearPlayerMaskState(player.getUniqueId());
            return;
        }
        // Without post-chunk masking there is nothing to refresh, and the amethyst and fake decoy
        // state stays.
        if (!this.settings.postChunkMasking()) {
            return;
        }
        UUID playerId = player.getUniqueId();
        // Looks the player up again by UUID when the task runs, since the player may have left.
        this.plugin.getServer().getScheduler().runTaskLater(this.plugin, () -> {
            Player live = Bukkit.getPlayer(playerId);
            if (live != null) {
                refreshVisibility(live);
            }
        }, delayTicks);
    }

    private void refreshVisibility(Player player) {
        // Rechecks online state and settings because this runs after a delay.
        if (!player.isOnline() || !this.settings.postChunkMasking()) {
            return;
        }
        if (this.settings.isWorldDisabled(player.getWorld().getName())) {
            clearPlayerMaskState(player.getUniqueId());
            return;
        }

        // Without tracked state there is nothing to compare against, so the refresh stops.
        PlayerVisibilityState state = this.tracker.getState(player);
        if (state == null) {
            return;
        }

        // These passes run on every refresh because they depend on the exact position, not only
        // the chunk.
        revealNearbyRealBlocks(player, player.getLocation());
        refreshNearbyAmethystClusters(player, player.getLocation());
        refreshNearbyFakeBlockDecoys(player, player.getLocation());

        // put returns the previous key; when it equals the new one, e.g. "world:3:-2:true" both
        // times, the player stayed in the same chunk with the same underground flag and the
        // sent-chunk rescan is skipped.
        String key = visibilityRefreshKey(state);
        if (key.equals(this.lastRefreshKeys.put(player.getUniqueId(), key))) {
            return;
        }

        // Offers every sent chunk for masking and amethyst scanning; the enqueue checks keep
        // repeated calls cheap.
        maskAllSentHiddenChunks(player, state);
        maskAllSentAmethystChunks(player, state);
        if (state.underground()) {
            // While underground, chunks around the player are queued to have their real blocks
            // sent back.
            revealRealUndergroundRadius(player, state);
        }
    }

    private boolean shouldUsePostChunkMask(AntiEspSettings settings, PlayerVisibilityState state, int chunkX, int chunkZ) {
        return settings.postChunkMasking()
                && !settings.mapChunkObfuscation()
                && !settings.isWorldDisabled(state.worldName())
                && !state.canSeeRealUnderground(chunkX, chunkZ)
                && state.minHeight() < settings.deepslateYLevel();
    }

    private boolean shouldUseAmethystClusterHider(AntiEspSettings settings, PlayerVisibilityState state) {
        // Requires the hider setting and a known, enabled world in the tracked state.
        return settings.amethystClusterHider()
                && state.worldName() != null
                && !settings.isWorldDisabled(state.worldName());
    }

    public boolean shouldHideAmethystCluster(PlayerVisibilityState state, int x, int y, int z, Material material) {
        // Hides one of the amethyst materials inside the scan Y band when it is farther than the
        // render distance from the player according to the tracked state.
        AntiEspSettings settings = this.settings;
        return shouldUseAmethystClusterHider(settings, state)
                && isAmethystHiddenMaterial(material)
                && isWithinAmethystScanY(settings, y)
                && !state.isBlockNearPlayer(x, y, z, settings.amethystClusterRenderDistanceBlocks());
    }

    public static boolean isAmethystClusterMaterial(Material material) {
        // Gives the same result as isAmethystHiddenMaterial for every material.
        return isAmethystHiddenMaterial(material);
    }

    public static boolean isAmethystHiddenMaterial(Material material) {
        // The six materials treated as amethyst: the cluster, the three bud sizes, the block and
        // budding amethyst.
        return material == Material.AMETHYST_CLUSTER
                || material == Material.LARGE_AMETHYST_BUD
                || material == Material.MEDIUM_AMETHYST_BUD
                || material == Material.SMALL_AMETHYST_BUD
                || material == Material.AMETHYST_BLOCK
                || material == Material.BUDDING_AMETHYST;
    }

    private static boolean isWithinAmethystScanY(AntiEspSettings settings, int y) {
        // Either bound may be the larger; scan min 40 and max 10 accept 10 to 40 inclusive.
        int min = Math.min(settings.amethystClusterScanMinY(), settings.amethystClusterScanMaxY());
        int max = Math.max(settings.amethystClusterScanMinY(), settings.amethystClusterScanMaxY());
        return y >= min && y <= max;
    }

    private void revealNearbyRealBlocks(Player player, Location location) {
        AntiEspSettings settings = this.settings;
        if (!settings.postChunkMasking()) {
            return;
        }
        if (location == null || location.getWorld() == null) {
            return;
        }

        World world = location.getWorld();
        if (settings.isWorldDisabled(world.getName())) {
            return;
        }

        // A radius of zero or less turns the nearby reveal off.
        int radius = settings.nearbyRevealRadiusBlocks();
        if (radius <= 0) {
            return;
        }

        int centerX = location.getBlockX();
        int centerY = location.getBlockY();
        int centerZ = location.getBlockZ();
        // At or above the deepslate level nothing is masked, so nothing needs revealing.
        if (centerY >= settings.deepslateYLevel()) {
            return;
        }

        int verticalRadius = settings.nearbyRevealVerticalRadiusBlocks();
        // Rows run from centerY minus to centerY plus the vertical radius, clipped to the world
        // floor and one below the deepslate level; center -10, vertical radius 3 and deepslate 0
        // give -13 to -7.
        int maxY = Math.min(settings.deepslateYLevel() - 1, centerY + verticalRadius);
        int minY = Math.max(world.getMinHeight(), centerY - verticalRadius);
        // Stops when the clipping leaves no rows.
        if (minY > maxY) {
            return;
        }

        // Keyed by world and exact block, so moving within the same block does not resend.
        String nearbyKey = world.getName() + ':' + centerX + ':' + centerY + ':' + centerZ;
        // put stores the new key and returns the old one; equal means this block position was
        // already handled.
        if (nearbyKey.equals(this.lastNearbyRevealKeys.put(player.getUniqueId(), nearbyKey))) {
            return;
        }

        long expiresAt = System.currentTimeMillis() + settings.nearbyRevealMillis();
        Map<BlockKey, Long> reveals = this.localMiningReveals.computeIfAbsent(player.getUniqueId(),
                ignored -> new ConcurrentHashMap<>());
        Set<BlockKey> amethystBlocks = this.revealedAmethystBlocks.computeIfAbsent(player.getUniqueId(),
                ignored -> ConcurrentHashMap.newKeySet());
        // The horizontal area is a circle inside the (2r + 1) square, tested with squared integer
        // offsets; r = 3 keeps 29 of 49 columns.
        int side = radius * 2 + 1;
        Map<Position, BlockData> blocks = new HashMap<>(side * side * Math.max(1, maxY - minY + 1));
        int radiusSquared = radius * radius;

        for (int x = centerX - radius; x <= centerX + radius; x++) {
            int dx = x - centerX;
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                int dz = z - centerZ;
                // Columns outside the circle or in unloaded chunks are skipped.
                if (dx * dx + dz * dz > radiusSquared || !world.isChunkLoaded(x >> 4, z >> 4)) {
                    continue;
                }
                for (int y = minY; y <= maxY; y++) {
                    BlockKey key = new BlockKey(x, y, z);
                    // Every revealed position gets an expiry, so the periodic sweep can mask it
                    // again once the player leaves.
                    reveals.put(key, expiresAt);
                    BlockData blockData = world.getBlockAt(x, y, z).getBlockData();
                    // Amethyst beyond the render distance is still sent as the replacement block
                    // and leaves the shown set; nearer amethyst is sent real and recorded as
                    // shown.
                    if (shouldMaskAmethystForViewer(settings, location, x, y, z, blockData.getMaterial())) {
                        amethystBlocks.remove(key);
                        blocks.put(Position.block(x, y, z), this.amethystClusterObfuscationBlockData);
                    } else {
                        if (isAmethystHiddenMaterial(blockData.getMaterial())) {
                            amethystBlocks.add(key);
                        }
                        blocks.put(Position.block(x, y, z), blockData);
                    }
                }
            }
        }
        if (!blocks.isEmpty()) {
            player.sendMultiBlockChange(blocks);
        } else {
            // Nothing was sent, so the key is withdrawn, only if it is still this key, and the
            // next call at this position tries again.
            this.lastNearbyRevealKeys.remove(player.getUniqueId(), nearbyKey);
        }
    }

    private void refreshNearbyAmethystClusters(Player player, Location location) {
        AntiEspSettings settings = this.settings;
        // Runs only with the hider on; first hides shown amethyst that is now far or changed, then
        // sends real amethyst inside a sphere of the render distance.
        if (!settings.amethystClusterHider()) {
            return;
        }
        if (location == null || location.getWorld() == null) {
            return;
        }

        World world = location.getWorld();
        if (settings.isWorldDisabled(world.getName())) {
            // In a disabled world the shown set is forgotten without sending anything.
            this.revealedAmethystBlocks.remove(player.getUniqueId());
            return;
        }

        int radius = settings.amethystClusterRenderDistanceBlocks();
        int radiusSquared = radius * radius;
        int centerX = location.getBlockX();
        int centerY = location.getBlockY();
        int centerZ = location.getBlockZ();
        // Scan bounds are ordered and clipped to the world height, then narrowed below to the
        // player's Y plus or minus the radius.
        int scanMin = Math.max(world.getMinHeight(), Math.min(settings.amethystClusterScanMinY(), settings.amethystClusterScanMaxY()));
        int scanMax = Math.min(world.getMaxHeight() - 1, Math.max(settings.amethystClusterScanMinY(), settings.amethystClusterScanMaxY()));
        int minY = Math.max(scanMin, centerY - radius);
        int maxY = Math.min(scanMax, centerY + radius);
        // When the player's vertical reach misses the scan band nothing new is revealed, but
        // amethyst shown earlier may still need hiding.
        if (minY > maxY) {
            Map<Position, BlockData> blocks = new HashMap<>();
            hidePreviouslyRevealedAmethyst(player, world, location, radiusSquared, blocks);
            if (!blocks.isEmpty()) {
                player.sendMultiBlockChange(blocks);
            }
            return;
        }
        Map<Position, BlockData> blocks = new HashMap<>();
        hidePreviouslyRevealedAmethyst(player, world, location, radiusSquared, blocks);
        Set<BlockKey> amethystBlocks = this.revealedAmethystBlocks.computeIfAbsent(player.getUniqueId(),
                ignored -> ConcurrentHashMap.newKeySet());

        for (int x = centerX - radius; x <= centerX + radius; x++) {
            int dx = x - centerX;
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                int dz = z - centerZ;
                // A horizontal circle first, then a full 3D check per row; both use integer
                // offsets from the player's block, while hiding uses isBlockNear from the exact
                // position.
                if (dx * dx + dz * dz > radiusSquared || !world.isChunkLoaded(x >> 4, z >> 4)) {
                    continue;
                }
                for (int y = minY; y <= maxY; y++) {
                    if (dx * dx + (y - centerY) * (y - centerY) + dz * dz > radiusSquared) {
                        continue;
                    }
                    BlockData blockData = world.getBlockAt(x, y, z).getBlockData();
                    // Only amethyst positions are sent; all others keep what the client already
                    // has.
                    if (isAmethystHiddenMaterial(blockData.getMaterial())) {
                        amethystBlocks.add(new BlockKey(x, y, z));
                        blocks.put(Position.block(x, y, z), blockData);
                    }
                }
            }
        }
        if (!blocks.isEmpty()) {
            player.sendMultiBlockChange(blocks);
        }
    }

    private void refreshNearbyFakeBlockDecoys(Player player, Location location) {
        // Decoys that the player has come within the reveal distance of are replaced by the real
        // block and dropped.
        if (location == null || location.getWorld() == null) {
            return;
        }
        Map<BlockKey, FakeBlockDecoy> decoys = this.fakeBlockDecoysByPlayer.get(player.getUniqueId());
        if (decoys == null || decoys.isEmpty()) {
            return;
        }

        World world = location.getWorld();
        int revealRadiusSquared = this.settings.fakeBlockDecoyRevealDistanceBlocks()
                * this.settings.fakeBlockDecoyRevealDistanceBlocks();
        Map<Position, BlockData> blocks = new HashMap<>();
        Iterator<Map.Entry<BlockKey, FakeBlockDecoy>> iterator = decoys.entrySet().iterator();
        while (iterator.hasNext()) {
            BlockKey key = iterator.next().getKey();
            // Decoys in unloaded chunks are dropped without sending anything.
            if (!world.isChunkLoaded(key.x >> 4, key.z >> 4)) {
                iterator.remove();
                continue;
            }
            if (!isBlockNear(location, key.x, key.y, key.z, revealRadiusSquared)) {
                continue;
            }
            blocks.put(Position.block(key.x, key.y, key.z), world.getBlockAt(key.x, key.y, key.z).getBlockData());
            iterator.remove();
        }
        if (decoys.isEmpty()) {
            // Removes the player's map only if it is still this emptied instance.
            this.fakeBlockDecoysByPlayer.remove(player.getUniqueId(), decoys);
        }
        if (!blocks.isEmpty()) {
            player.sendMultiBlockChange(blocks);
        }
    }

    private void hidePreviouslyRevealedAmethyst(Player player, World world, Location location, int radiusSquared, Map<Position, BlockData> blocks) {
        // Adds to the caller's batch instead of sending, so hides and reveals go out in one
        // multi-block change.
        Set<BlockKey> amethystBlocks = this.revealedAmethystBlocks.get(player.getUniqueId());
        if (amethystBlocks == null || amethystBlocks.isEmpty()) {
            return;
        }
        for (Iterator<BlockKey> iterator = amethystBlocks.iterator(); iterator.hasNext(); ) {
            BlockKey key = iterator.next();
            // Entries in unloaded chunks are forgotten without sending anything.
            if (!world.isChunkLoaded(key.x >> 4, key.z >> 4)) {
                iterator.remove();
                continue;
            }
            BlockData current = world.getBlockAt(key.x, key.y, key.z).getBlockData();
            boolean stillAmethyst = isAmethystHiddenMaterial(current.getMaterial());
            boolean near = isBlockNear(location, key.x, key.y, key.z, radiusSquared);
            // A block that is no longer amethyst is sent as its current real data; amethyst now
            // out of range is sent as the replacement block. Either way it leaves the shown set.
            if (!stillAmethyst || !near) {
                blocks.put(Position.block(key.x, key.y, key.z), stillAmethyst ? this.amethystClusterObfuscationBlockData : current);
                iterator.remove();
            }
        }
        if (amethystBlocks.isEmpty()) {
            this.revealedAmethystBlocks.remove(player.getUniqueId(), amethystBlocks);
        }
    }

    private static boolean isBlockNear(Location location, int x, int y, int z, int radiusSquared) {
        // Squared distance from the exact location to the block centre; player at (0.5, 64, 0.5)
        // and block (3, 64, 0) give 9 + 0.25 + 0 = 9.25, inside radius 4 (16).
        double dx = location.getX() - (x + 0.5D);
        double dy = location.getY() - (y + 0.5D);
        double dz = location.getZ() - (z + 0.5D);
        return dx * dx + dy * dy + dz * dz <= radiusSquared;
    }

    private void maskAllSentHiddenChunks(Player player, PlayerVisibilityState state) {
        // Only chunks already sent to the player are considered, and chunks the state allows to be
        // seen are left alone.
        for (Chunk chunk : player.getSentChunks()) {
            int chunkX = chunk.getX();
            int chunkZ = chunk.getZ();
            if (!state.canSeeRealUnderground(chunkX, chunkZ)) {
                enqueueChunkJob(player, state, chunkX, chunkZ, true, false);
            }
        }
    }

    private void maskAllSentAmethystChunks(Player player, PlayerVisibilityState state) {
        if (!shouldUseAmethystClusterHider(this.settings, state)) {
            return;
        }
        for (Chunk chunk : player.getSentChunks()) {
            // Every sent chunk is offered; already scanned chunks are skipped inside the enqueue.
            enqueueAmethystChunkJob(player, state, chunk.getX(), chunk.getZ(), false);
        }
    }

    private void revealRealUndergroundRadius(Player player, PlayerVisibilityState state) {
        // Queues reveal jobs for the loaded chunks in a (2r + 1) square around the tracked chunk;
        // r = 2 gives up to 25 jobs, subject to the per-player cap.
        int radius = this.settings.undergroundChunkRadius();
        if (radius <= 0) {
            return;
        }
        for (int chunkX = state.chunkX() - radius; chunkX <= state.chunkX() + radius; chunkX++) {
            for (int chunkZ = state.chunkZ() - radius; chunkZ <= state.chunkZ() + radius; chunkZ++) {
                if (player.getWorld().isChunkLoaded(chunkX, chunkZ)) {
                    enqueueChunkJob(player, state, chunkX, chunkZ, false, true);
                }
            }
        }
    }

    private void enqueueChunkJob(Player player, PlayerVisibilityState state, int chunkX, int chunkZ, boolean fakeStone, boolean reveal) {
        // A job needs a loaded chunk to read blocks from later.
        if (!player.getWorld().isChunkLoaded(chunkX, chunkZ)) {
            return;
        }

        UUID playerId = player.getUniqueId();
        long chunkKey = ChunkKey.of(chunkX, chunkZ);
        // A mask job for an already masked chunk is skipped; reveal jobs are not, since they undo
        // a mask.
        if (fakeStone && !reveal) {
            Set<Long> masked = this.maskedChunks.computeIfAbsent(playerId, ignored -> ConcurrentHashMap.newKeySet());
            if (masked.contains(chunkKey)) {
                return;
            }
        }
        long jobKey = fakeStone ? chunkKey : (chunkKey ^ REVEAL_JOB_FLAG);
        Set<Long> queued = this.queuedJobsByPlayer.computeIfAbsent(playerId, ignored -> ConcurrentHashMap.newKeySet());
        // The cap counts mask and reveal jobs together; at the cap the job is dropped, not
        // deferred.
        if (queued.contains(jobKey) || queued.size() >= this.settings.postChunkMaskMaxQueuedChunksPerPlayer()) {
            return;
        }
        queued.add(jobKey);

        // The job's lower bound is the higher of the state's and the world's minimum height; the
        // upper bound is clipped to the deepslate level each time the job runs.
        MaskJob job = new MaskJob(playerId, state.worldName(), chunkX, chunkZ, fakeStone,
                Math.max(state.minHeight(), player.getWorld().getMinHeight()),
                state.maxHeight(),
                jobKey);
        // Added under the queue lock because the timer polls and requeues the same deque.
        synchronized (this.maskQueue) {
            this.maskQueue.add(job);
        }
    }

    private void enqueueAmethystChunkJob(Player player, PlayerVisibilityState state, int chunkX, int chunkZ, boolean force) {
        AntiEspSettings settings = this.settings;
        if (!shouldUseAmethystClusterHider(settings, state) || !player.getWorld().isChunkLoaded(chunkX, chunkZ)) {
            return;
        }

        // Scan bounds are ordered and clipped to the world; maxY is inclusive here.
        int minY = Math.max(player.getWorld().getMinHeight(), Math.min(settings.amethystClusterScanMinY(), settings.amethystClusterScanMaxY()));
        int maxY = Math.min(player.getWorld().getMaxHeight() - 1, Math.max(settings.amethystClusterScanMinY(), settings.amethystClusterScanMaxY()));
        // Where post-chunk masking covers this chunk, rows below the deepslate level get their
        // amethyst handling in sendSectionChanges, so the scan starts at that level; scan -64 to
        // 30 with deepslate 0 becomes 0 to 30.
        if (settings.postChunkMasking()
                && !settings.mapChunkObfuscation()
                && !state.canSeeRealUnderground(chunkX, chunkZ)) {
            minY = Math.max(minY, settings.deepslateYLevel());
        }
        if (minY > maxY) {
            return;
        }
        UUID playerId = player.getUniqueId();
        long chunkKey = ChunkKey.of(chunkX, chunkZ);
        // force bypasses the already-scanned check so a chunk can be scanned again.
        if (!force) {
            Set<Long> masked = this.amethystMaskedChunks.computeIfAbsent(playerId, ignored -> ConcurrentHashMap.newKeySet());
            if (masked.contains(chunkKey)) {
                return;
            }
        }
        Set<Long> queued = this.queuedAmethystJobsByPlayer.computeIfAbsent(playerId, ignored -> ConcurrentHashMap.newKeySet());
        // Uses the plain chunk key and its own key set and cap, apart from chunk jobs.
        if (queued.contains(chunkKey) || queued.size() >= settings.postChunkMaskMaxQueuedChunksPerPlayer()) {
            return;
        }
        queued.add(chunkKey);

        AmethystMaskJob job = new AmethystMaskJob(playerId, state.worldName(), chunkX, chunkZ, minY, maxY, chunkKey);
        synchronized (this.amethystMaskQueue) {
            this.amethystMaskQueue.add(job);
        }
    }

    /** Sends the hidden-chunk mask as raw section packets; returns false so the caller can fall back to a queued mask. */
    private boolean sendFastHiddenChunkMask(Player player, PlayerVisibilityState state, int chunkX, int chunkZ, AntiEspSettings settings) {
        // A false result tells the caller to queue the chunk instead.
        World world = player.getWorld();
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            return false;
        }
        // Covers from the higher minimum height up to, but not including, the lowest of the
        // deepslate level, the state's maximum and the world's maximum.
        int maxY = Math.min(settings.deepslateYLevel(), Math.min(state.maxHeight(), world.getMaxHeight()));
        int minY = Math.max(state.minHeight(), world.getMinHeight());
        if (minY >= maxY) {
            // An empty range counts as done, so no fallback job is queued.
            return true;
        }

        try {
            sendUniformSectionPackets(player, chunkX, chunkZ, minY, maxY);
            // Recorded as masked at once, so enqueueChunkJob will not queue this chunk for masking
            // again.
            finishMaskJob(player, new MaskJob(player.getUniqueId(), state.worldName(), chunkX, chunkZ, true,
                    minY, maxY, ChunkKey.of(chunkX, chunkZ)));
            return true;
        } catch (RuntimeException | LinkageError e) {
            this.plugin.getLogger().log(Level.FINE, "Fast post-chunk mask packet failed; falling back to queued Bukkit mask for chunk {0},{1}.",
                    new Object[] {chunkX, chunkZ});
            return false;
        }
    }

    private void sendUniformSectionPackets(Player player, int chunkX, int chunkZ, int minY, int maxY) {
        // Arithmetic shifts floor negative Y to the right section: minY -64 and maxY 8 give
        // sections -4 to 0, the last covering local rows 0 to 7.
        int firstSection = minY >> 4;
        int lastSection = (maxY - 1) >> 4;
        for (int sectionY = firstSection; sectionY <= lastSection; sectionY++) {
            int sectionBase = sectionY << 4;
            // Local bounds are clipped to the section; localMax is exclusive.
            int localMin = Math.max(0, minY - sectionBase);
            int localMax = Math.min(SECTION_HEIGHT, maxY - sectionBase);
            if (localMin >= localMax) {
                continue;
            }

            int localYRangeKey = localYRangeKey(localMin, localMax);
            // Both arrays are shared by every packet and player with the same local range, so they
            // are not changed after creation.
            short[] packedBlocks = this.packedPositionsByLocalYRange.computeIfAbsent(localYRangeKey,
                    ignored -> createPackedPositions(localMin, localMax));
            WrappedBlockData[] blockData = this.obfuscationPacketDataByLocalYRange.computeIfAbsent(localYRangeKey,
                    ignored -> createFilledPacketData(packedBlocks.length));
            // The second argument asks ProtocolLib to fill the packet's fields with default
            // values.
            PacketContainer packet = this.protocolManager.createPacket(PacketType.Play.Server.MULTI_BLOCK_CHANGE, true);
            StructureModifier<BlockPosition> sectionModifier = packet.getSectionPositions();
            StructureModifier<short[]> shortArrayModifier = packet.getShortArrays();
            StructureModifier<WrappedBlockData[]> blockDataArrayModifier = packet.getBlockDataArrays();
            // If the packet does not expose the three fields, this exception reaches the caller's
            // catch and triggers the fallback.
            if (sectionModifier.size() == 0 || shortArrayModifier.size() == 0 || blockDataArrayModifier.size() == 0) {
                throw new IllegalStateException("MULTI_BLOCK_CHANGE packet fields are not available.");
            }
            // The section position is given in chunk and section coordinates, not block
            // coordinates.
            sectionModifier.write(0, new BlockPosition(chunkX, sectionY, chunkZ));
            shortArrayModifier.write(0, packedBlocks);
            blockDataArrayModifier.write(0, blockData);
            // The false argument sends without running ProtocolLib packet listeners.
            this.protocolManager.sendServerPacket(player, packet, false);
        }
    }

    private WrappedBlockData[] createFilledPacketData(int count) {
        // Every entry holds the same block data, one per packed position.
        WrappedBlockData[] data = new WrappedBlockData[count];
        Arrays.fill(data, this.obfuscationPacketBlockData);
        return data;
    }

    private static short[] createPackedPositions(int localMinY, int localMaxYExclusive) {
        // Packs each local position of the Y range into one short, (z << 8) | (x << 4) | y; x 3, z
        // 2, y 5 packs to 512 + 48 + 5 = 565. There are 256 entries per row, so a full section has
        // 4096.
        short[] positions = new short[(localMaxYExclusive - localMinY) * SECTION_AREA];
        int index = 0;
        for (int y = localMinY; y < localMaxYExclusive; y++) {
            for (int z = 0; z < SECTION_HEIGHT; z++) {
                for (int x = 0; x < SECTION_HEIGHT; x++) {
                    positions[index++] = (short) ((z << 8) | (x << 4) | y);
                }
            }
        }
        return positions;
    }

    private static int localYRangeKey(int localMinY, int localMaxYExclusive) {
        // Local min is 0 to 15 and exclusive max 1 to 16, so shifting the min by 8 keeps every
        // pair distinct; 4 and 16 give 1024 + 16 = 1040.
        return (localMinY << 8) | localMaxYExclusive;
    }

    private void processMaskQueue() {
        AntiEspSettings settings = this.settings;
        // With post-chunk masking off only decoys are ticked and the queues are left untouched.
        if (!settings.postChunkMasking()) {
            tickFakeBlockDecoys(settings);
            return;
        }

        this.miningRevealCleanupTickCounter++;
        // Expired reveals are swept on every tenth tick of active masking.
        if (this.miningRevealCleanupTickCounter % 10L == 0L) {
            cleanupExpiredMiningReveals();
        }

        long start = System.nanoTime();
        long budgetNanos = settings.postChunkMaskTickBudgetNanos();
        int sectionBudget = settings.postChunkMaskSectionsPerTick();
        // Each job step uses one unit of the shared count budget, and the loop also stops once the
        // tick's time budget is spent; chunk jobs run before amethyst jobs, which get whatever
        // count is left.
        while (sectionBudget > 0 && hasMaskBudget(start, budgetNanos)) {
            MaskJob job;
            synchronized (this.maskQueue) {
                job = this.maskQueue.poll();
            }
            if (job == null) {
                break;
            }

            // An unfinished job goes to the back of the queue, so pending chunks advance in turn
            // rather than one chunk finishing first.
            if (processMaskJob(job, settings)) {
                // A finished or discarded job frees its key so the chunk can be queued again.
                removeQueuedJob(job);
            } else {
                synchronized (this.maskQueue) {
                    this.maskQueue.add(job);
                }
            }
            sectionBudget--;
        }

        while (sectionBudget > 0 && hasMaskBudget(start, budgetNanos)) {
            AmethystMaskJob job;
            synchronized (this.amethystMaskQueue) {
                job = this.amethystMaskQueue.poll();
            }
            if (job == null) {
                break;
            }

            if (processAmethystMaskJob(job, settings)) {
                removeQueuedAmethystJob(job);
            } else {
                synchronized (this.amethystMaskQueue) {
                    this.amethystMaskQueue.add(job);
                }
            }
            sectionBudget--;
        }

        // Decoys only tick while both queues are empty, so spawning waits until masking has caught
        // up.
        if (!hasQueuedMaskJobs()) {
            tickFakeBlockDecoys(settings);
        }
    }

    private static boolean hasMaskBudget(long start, long budgetNanos) {
        // Long.MAX_VALUE means no time limit; otherwise the nanoseconds elapsed since the tick
        // started must stay below the budget.
        return budgetNanos == Long.MAX_VALUE || System.nanoTime() - start < budgetNanos;
    }

    private boolean hasQueuedMaskJobs() {
        synchronized (this.maskQueue) {
            if (!this.maskQueue.isEmpty()) {
                return true;
            }
        }
        synchronized (this.amethystMaskQueue) {
            return !this.amethystMaskQueue.isEmpty();
        }
    }

    private boolean processMaskJob(MaskJob job, AntiEspSettings settings) {
        // Returns true when the job is finished or no longer applies and false when rows remain;
        // jobs for offline players end at once.
        Player player = Bukkit.getPlayer(job.playerId);
        if (player == null || !player.isOnline()) {
            return true;
        }

        World world = player.getWorld();
        // The job ends when the player changed world, the world is disabled or the chunk unloaded.
        if (job.worldName == null || settings.isWorldDisabled(world.getName()) || !world.getName().equals(job.worldName) || !world.isChunkLoaded(job.chunkX, job.chunkZ)) {
            return true;
        }

        PlayerVisibilityState state = this.tracker.getState(player);
        if (state == null) {
            return true;
        }

        // Rechecked against the current state: a mask job ends if the chunk became visible, a
        // reveal job ends if it no longer is.
        if (job.fakeStone && !shouldUsePostChunkMask(settings, state, job.chunkX, job.chunkZ)
                || !job.fakeStone && !state.canSeeRealUnderground(job.chunkX, job.chunkZ)) {
            return true;
        }

        // Bounds are recomputed every step from the job, the current state and the world, with the
        // deepslate level as exclusive top.
        int maxY = Math.min(settings.deepslateYLevel(), Math.min(job.maxHeight, state.maxHeight()));
        int minY = Math.max(job.minHeight, Math.max(state.minHeight(), world.getMinHeight()));
        if (minY >= maxY) {
            return true;
        }
        // nextY is raised if the current bounds now start higher than it.
        if (job.nextY < minY) {
            job.nextY = minY;
        }
        if (job.nextY >= maxY) {
            finishMaskJob(player, job);
            return true;
        }

        // Each step sends postChunkMaskLayersPerStep rows; 4 rows per step over -64 to 0 takes 16
        // steps.
        int stepEnd = Math.min(job.nextY + settings.postChunkMaskLayersPerStep(), maxY);
        sendSectionChanges(player, world, job.chunkX, job.chunkZ, job.nextY, stepEnd, job.fakeStone);
        job.nextY = stepEnd;
        if (job.nextY >= maxY) {
            finishMaskJob(player, job);
            return true;
        }
        return false;
    }

    private boolean processAmethystMaskJob(AmethystMaskJob job, AntiEspSettings settings) {
        // Same contract as processMaskJob: true ends the job, false requeues it.
        Player player = Bukkit.getPlayer(job.playerId);
        if (player == null || !player.isOnline()) {
            return true;
        }

        World world = player.getWorld();
        if (job.worldName == null || settings.isWorldDisabled(world.getName()) || !world.getName().equals(job.worldName) || !world.isChunkLoaded(job.chunkX, job.chunkZ)) {
            return true;
        }

        PlayerVisibilityState state = this.tracker.getState(player);
        if (state == null || !shouldUseAmethystClusterHider(settings, state)) {
            return true;
        }

        if (job.nextY < job.minY) {
            job.nextY = job.minY;
        }
        // maxY is inclusive for amethyst jobs, so the job ends once nextY passes it.
        if (job.nextY > job.maxY) {
            finishAmethystMaskJob(player, job);
            return true;
        }

        // stepEnd is exclusive and capped at maxY + 1 so the top row is included; rows 28 to 30
        // with 4 per step are all sent in one step.
        int stepEnd = Math.min(job.nextY + settings.postChunkMaskLayersPerStep(), job.maxY + 1);
        sendAmethystSectionChanges(player, world, job.chunkX, job.chunkZ, job.nextY, stepEnd, settings.amethystClusterRenderDistanceBlocks());
        job.nextY = stepEnd;
        if (job.nextY > job.maxY) {
            finishAmethystMaskJob(player, job);
            return true;
        }
        return false;
    }

    private void finishMaskJob(Player player, MaskJob job) {
        // A mask marks the chunk as masked; a reveal clears the mark so a later mask job is
        // accepted.
        Set<Long> masked = this.maskedChunks.computeIfAbsent(player.getUniqueId(), ignored -> ConcurrentHashMap.newKeySet());
        long chunkKey = ChunkKey.of(job.chunkX, job.chunkZ);
        if (job.fakeStone) {
            masked.add(chunkKey);
        } else {
            masked.remove(chunkKey);
        }
    }

    private void finishAmethystMaskJob(Player player, AmethystMaskJob job) {
        // Marks the chunk as scanned so enqueueAmethystChunkJob skips it unless forced.
        this.amethystMaskedChunks.computeIfAbsent(player.getUniqueId(), ignored -> ConcurrentHashMap.newKeySet())
                .add(ChunkKey.of(job.chunkX, job.chunkZ));
    }

    private void removeQueuedJob(MaskJob job) {
        Set<Long> queued = this.queuedJobsByPlayer.get(job.playerId);
        if (queued == null) {
            return;
        }
        queued.remove(job.jobKey);
        // Removes the player's set only if it is still this emptied instance.
        if (queued.isEmpty()) {
            this.queuedJobsByPlayer.remove(job.playerId, queued);
        }
    }

    private void removeQueuedAmethystJob(AmethystMaskJob job) {
        Set<Long> queued = this.queuedAmethystJobsByPlayer.get(job.playerId);
        if (queued == null) {
            return;
        }
        queued.remove(job.jobKey);
        // Removes the player's set only if it is still this emptied instance.
        if (queued.isEmpty()) {
            this.queuedAmethystJobsByPlayer.remove(job.playerId, queued);
        }
    }

    private void clearPlayerMaskState(UUID playerId) {
        // Forgets all per-player state without sending any blocks; jobs already in the queues stay
        // there and are checked when processed.
        this.lastRefreshKeys.remove(playerId);
        this.lastNearbyRevealKeys.remove(playerId);
        this.maskedChunks.remove(playerId);
        this.amethystMaskedChunks.remove(playerId);
        this.queuedJobsByPlayer.remove(playerId);
        this.queuedAmethystJobsByPlayer.remove(playerId);
        this.localMiningReveals.remove(playerId);
        this.revealedAmethystBlocks.remove(playerId);
        this.fakeBlockDecoysByPlayer.remove(playerId);
    }

    private String visibilityRefreshKey(PlayerVisibilityState state) {
        // An unknown world becomes an empty name in the key.
        return (state.worldName() == null ? "" : state.worldName()) + ':'
                + state.chunkX() + ':'
                + state.chunkZ() + ':'
                + state.underground();
    }

    private void sendSectionChanges(Player player, World world, int chunkX, int chunkZ, int minY, int maxY, boolean fakeStone) {
        int baseX = chunkX << 4;
        int baseZ = chunkZ << 4;
        // At least one row's worth, sized so the map does not rehash while it is filled.
        int expectedBlocks = Math.max(SECTION_AREA, SECTION_AREA * (maxY - minY));
        Map<Position, BlockData> blocks = new HashMap<>(hashMapCapacity(expectedBlocks));
        Location playerLocation = player.getLocation();
        UUID playerId = player.getUniqueId();
        AntiEspSettings settings = this.settings;
        int amethystRadiusSquared = settings.amethystClusterRenderDistanceBlocks() * settings.amethystClusterRenderDistanceBlocks();
        int fakeBlockDecoyRevealRadiusSquared = settings.fakeBlockDecoyRevealDistanceBlocks()
                * settings.fakeBlockDecoyRevealDistanceBlocks();
        boolean amethystClusterHider = settings.amethystClusterHider();
        Map<BlockKey, Long> localMiningReveals = this.localMiningReveals.get(playerId);
        Map<BlockKey, FakeBlockDecoy> fakeBlockDecoys = fakeStone ? this.fakeBlockDecoysByPlayer.get(playerId) : null;
        // These checks decide whether any per-block exception can occur in this step; when none
        // can, a mask step takes the uniform fill path without reading the world.
        boolean hasLocalReveal = hasBlockInSection(localMiningReveals == null ? null : localMiningReveals.keySet(),
                chunkX, chunkZ, minY, maxY);
        boolean hasFakeBlockDecoy = hasBlockInSection(fakeBlockDecoys == null ? null : fakeBlockDecoys.keySet(),
                chunkX, chunkZ, minY, maxY);
        // Amethyst can only need real blocks if the rows overlap the scan band and the nearest
        // point of the block range lies within the render distance.
        boolean hasNearbyAmethyst = amethystClusterHider
                && intersectsAmethystScanY(settings, minY, maxY)
                && isNearSection(playerLocation, chunkX, chunkZ, minY, maxY, amethystRadiusSquared);
        if (fakeStone && !hasLocalReveal && !hasFakeBlockDecoy && !hasNearbyAmethyst) {
            fillUniformSectionChanges(blocks, chunkX, chunkZ, minY, maxY, this.obfuscationBlockData);
            player.sendMultiBlockChange(blocks);
            return;
        }

        long now = System.currentTimeMillis();
        Set<BlockKey> amethystBlocks = amethystClusterHider
                ? this.revealedAmethystBlocks.computeIfAbsent(playerId, ignored -> ConcurrentHashMap.newKeySet())
                : null;
        for (int y = minY; y < maxY; y++) {
            for (int x = 0; x < SECTION_HEIGHT; x++) {
                int blockX = baseX + x;
                for (int z = 0; z < SECTION_HEIGHT; z++) {
                    int blockZ = baseZ + z;
                    BlockKey key = new BlockKey(blockX, y, blockZ);
                    // The lookup also removes expired entries as it goes.
                    boolean locallyRevealed = hasLocalReveal && hasLocalMiningReveal(localMiningReveals, key, now);
                    boolean nearbyAmethyst = amethystClusterHider
                            && isWithinAmethystScanY(settings, y)
                            && isBlockNear(playerLocation, blockX, y, blockZ, amethystRadiusSquared);
                    // Decoys apply only to mask jobs and only beyond the reveal distance; a decoy
                    // position closer than that gets the ordinary treatment below.
                    BlockData decoyBlock = null;
                    if (fakeStone && hasFakeBlockDecoy && !isBlockNear(playerLocation, blockX, y, blockZ,
                            fakeBlockDecoyRevealRadiusSquared)) {
                        decoyBlock = activeFakeBlockDecoyData(fakeBlockDecoys, key, now);
                    }
                    BlockData data;
                    if (decoyBlock != null) {
                        data = decoyBlock;
                    } else if (!fakeStone || locallyRevealed || nearbyAmethyst) {
                        BlockData current = world.getBlockAt(blockX, y, blockZ).getBlockData();
                        // Far amethyst gets the replacement block even during a reveal.
                        if (shouldMaskAmethystForViewer(settings, playerLocation, blockX, y, blockZ, current.getMaterial())) {
                            if (amethystBlocks != null) {
                                amethystBlocks.remove(key);
                            }
                            data = this.amethystClusterObfuscationBlockData;
                        } else if (amethystBlocks == null || !isAmethystHiddenMaterial(current.getMaterial())) {
                            // In a mask job a non-amethyst block is real only when locally
                            // revealed; being near the player alone does not unmask it.
                            data = fakeStone && !locallyRevealed ? this.obfuscationBlockData : current;
                        } else {
                            // Amethyst in range is shown and recorded so it can be hidden again
                            // later.
                            amethystBlocks.add(key);
                            data = current;
                        }
                    } else {
                        data = this.obfuscationBlockData;
                    }
                    blocks.put(Position.block(blockX, y, blockZ), data);
                }
            }
        }
        if (!blocks.isEmpty()) {
            player.sendMultiBlockChange(blocks);
        }
    }

    private static boolean shouldMaskAmethystForViewer(AntiEspSettings settings, Location playerLocation, int x, int y, int z, Material material) {
        // Same test as shouldHideAmethystCluster but against an exact location instead of the
        // tracked state.
        return settings.amethystClusterHider()
                && isAmethystHiddenMaterial(material)
                && isWithinAmethystScanY(settings, y)
                && !isBlockNear(playerLocation, x, y, z, settings.amethystClusterRenderDistanceBlocks()
                * settings.amethystClusterRenderDistanceBlocks());
    }

    private BlockData activeFakeBlockDecoyData(Map<BlockKey, FakeBlockDecoy> decoys, BlockKey key, long now) {
        // Returns the decoy's block data, or null when there is none or it has expired; an expired
        // decoy is removed only if the map still holds that same object.
        if (decoys == null) {
            return null;
        }
        FakeBlockDecoy decoy = decoys.get(key);
        if (decoy == null) {
            return null;
        }
        if (decoy.expiresAtMillis < now) {
            decoys.remove(key, decoy);
            return null;
        }
        return decoy.blockData;
    }

    private static boolean hasLocalMiningReveal(Map<BlockKey, Long> reveals, BlockKey key, long now) {
        // Takes the player's map and one timestamp, so a whole section is judged against a single
        // clock reading.
        if (reveals == null) {
            return false;
        }

        Long expiresAt = reveals.get(key);
        if (expiresAt == null) {
            return false;
        }
        if (expiresAt < now) {
            reveals.remove(key);
            return false;
        }
        return true;
    }

    private static void fillUniformSectionChanges(Map<Position, BlockData> blocks, int chunkX, int chunkZ,
            int minY, int maxY, BlockData blockData) {
        // Fills every position of the chunk's rows minY to maxY - 1 with the same data, 256 per
        // row.
        int baseX = chunkX << 4;
        int baseZ = chunkZ << 4;
        for (int y = minY; y < maxY; y++) {
            for (int x = 0; x < SECTION_HEIGHT; x++) {
                int blockX = baseX + x;
                for (int z = 0; z < SECTION_HEIGHT; z++) {
                    blocks.put(Position.block(blockX, y, baseZ + z), blockData);
                }
            }
        }
    }

    private static boolean hasBlockInSection(Iterable<BlockKey> blocks, int chunkX, int chunkZ,
            int minY, int maxY) {
        // Scans every stored key; matches a key in the chunk whose Y lies from minY inclusive to
        // maxY exclusive.
        if (blocks == null) {
            return false;
        }
        for (BlockKey key : blocks) {
            if ((key.x >> 4) == chunkX
                    && (key.z >> 4) == chunkZ
                    && key.y >= minY
                    && key.y < maxY) {
                return true;
            }
        }
        return false;
    }

    private static boolean intersectsAmethystScanY(AntiEspSettings settings, int minY, int maxY) {
        // The rows run minY inclusive to maxY exclusive and the scan band is inclusive; band 0 to
        // 30 against rows 31 to 40 gives false because 31 > 30.
        int scanMin = Math.min(settings.amethystClusterScanMinY(), settings.amethystClusterScanMaxY());
        int scanMax = Math.max(settings.amethystClusterScanMinY(), settings.amethystClusterScanMaxY());
        return minY <= scanMax && maxY > scanMin;
    }

    private static boolean isNearSection(Location location, int chunkX, int chunkZ, int minY, int maxY,
            int radiusSquared) {
        // Squared distance from the location to the nearest point of the box of block centres in
        // the chunk's rows, summed per axis; a location inside the box gives 0.
        if (location == null || minY >= maxY) {
            return false;
        }

        int minX = chunkX << 4;
        int minZ = chunkZ << 4;
        double dx = squaredDistanceToRange(location.getX(), minX + 0.5D, minX + 15.5D);
        double dy = squaredDistanceToRange(location.getY(), minY + 0.5D, maxY - 0.5D);
        double dz = squaredDistanceToRange(location.getZ(), minZ + 0.5D, minZ + 15.5D);
        return dx + dy + dz <= radiusSquared;
    }

    private static double squaredDistanceToRange(double value, double min, double max) {
        // Zero inside the range, otherwise the squared gap to the nearer end; 20 against 0.5 to
        // 15.5 gives 4.5² = 20.25.
        if (value < min) {
            double diff = min - value;
            return diff * diff;
        }
        if (value > max) {
            double diff = value - max;
            return diff * diff;
        }
        return 0.0D;
    }

    private static int hashMapCapacity(int expectedSize) {
        // Capacity that holds expectedSize entries under HashMap's default 0.75 load factor
        // without resizing, capped at 2^30; 4096 gives ceil(5461.33) + 1 = 5463.
        if (expectedSize <= 0) {
            return 16;
        }
        return Math.min(1 << 30, (int) Math.ceil(expectedSize / 0.75D) + 1);
    }

    private void sendAmethystSectionChanges(Player player, World world, int chunkX, int chunkZ, int minY, int maxY, int renderDistance) {
        // Only amethyst positions are sent, over rows minY to maxY - 1; near ones go out real and
        // are marked shown, far ones go out as the replacement and are unmarked.
        int baseX = chunkX << 4;
        int baseZ = chunkZ << 4;
        int renderDistanceSquared = renderDistance * renderDistance;
        Location playerLocation = player.getLocation();
        Map<Position, BlockData> blocks = new HashMap<>();
        Set<BlockKey> amethystBlocks = this.revealedAmethystBlocks.computeIfAbsent(player.getUniqueId(), ignored -> ConcurrentHashMap.newKeySet());
        for (int y = minY; y < maxY; y++) {
            for (int x = 0; x < SECTION_HEIGHT; x++) {
                int blockX = baseX + x;
                for (int z = 0; z < SECTION_HEIGHT; z++) {
                    int blockZ = baseZ + z;
                    BlockData current = world.getBlockAt(blockX, y, blockZ).getBlockData();
                    if (!isAmethystHiddenMaterial(current.getMaterial())) {
                        continue;
                    }

                    BlockKey key = new BlockKey(blockX, y, blockZ);
                    if (isBlockNear(playerLocation, blockX, y, blockZ, renderDistanceSquared)) {
                        amethystBlocks.add(key);
                        blocks.put(Position.block(blockX, y, blockZ), current);
                    } else {
                        amethystBlocks.remove(key);
                        blocks.put(Position.block(blockX, y, blockZ), this.amethystClusterObfuscationBlockData);
                    }
                }
            }
        }
        if (!blocks.isEmpty()) {
            player.sendMultiBlockChange(blocks);
        }
    }

    private void cleanupExpiredMiningReveals() {
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, Map<BlockKey, Long>> playerEntry : this.localMiningReveals.entrySet()) {
            Player player = Bukkit.getPlayer(playerEntry.getKey());
            Map<Position, BlockData> blocks = new HashMap<>();
            Map<BlockKey, Long> reveals = playerEntry.getValue();
            for (Iterator<Map.Entry<BlockKey, Long>> iterator = reveals.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<BlockKey, Long> reveal = iterator.next();
                if (reveal.getValue() >= now) {
                    continue;
                }
                BlockKey key = reveal.getKey();
                if (player == null || !player.isOnline() || this.settings.isWorldDisabled(player.getWorld().getName())) {
                    iterator.remove();
                    continue;
                }
                PlayerVisibilityState state = this.tracker.getState(player);
                if (state == null) {
                    // Falls back to tracking now when the tracker has no state.
                    state = this.tracker.trackNow(player);
                }
                if (key.y < this.settings.deepslateYLevel()
                        && state != null
                        && !state.isBlockNearPlayer(key.x, key.y, key.z, this.settings.nearbyRevealRadiusBlocks())) {
                    blocks.put(Position.block(key.x, key.y, key.z), this.obfuscationBlockData);
                    iterator.remove();
                } else {
                    // The player is still near, so the reveal is extended instead of masking
                    // blocks around them.
                    reveal.setValue(now + this.settings.nearbyRevealMillis());
                }
            }
            // Changes are batched per player into one multi-block change.
            if (player != null && !blocks.isEmpty()) {
                player.sendMultiBlockChange(blocks);
            }
            if (reveals.isEmpty()) {
                // Removes the player's map only if it is still this emptied instance.
                this.localMiningReveals.remove(playerEntry.getKey(), reveals);
            }
        }
    }

    private void tickFakeBlockDecoys(AntiEspSettings settings) {
        // Turning decoys off sends the real blocks back to every online player.
        if (!settings.fakeBlockDecoys()) {
            clearAllFakeBlockDecoys();
            return;
        }

        this.fakeBlockDecoyTickCounter++;
        // Spawning runs every interval ticks and cleanup every max(20, interval); interval 5
        // spawns every 5 ticks and cleans every 20, interval 40 does both every 40.
        boolean shouldSpawn = this.fakeBlockDecoyTickCounter % settings.fakeBlockDecoyIntervalTicks() == 0L;
        boolean shouldCleanup = this.fakeBlockDecoyTickCounter % Math.max(20L, settings.fakeBlockDecoyIntervalTicks()) == 0L;
        if (!shouldSpawn && !shouldCleanup) {
            return;
        }

        long now = System.currentTimeMillis();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (settings.isWorldDisabled(player.getWorld().getName())) {
                // A disabled world gets its decoys replaced by the real blocks.
                clearFakeBlockDecoys(player, true);
                continue;
            }
            if (shouldCleanup) {
                cleanupFakeBlockDecoys(player, now);
            }
            if (shouldSpawn) {
                spawnFakeBlockDecoys(player, settings, now);
            }
        }
    }

    private void spawnFakeBlockDecoys(Player player, AntiEspSettings settings, long now) {
        // Adds up to fakeBlockDecoysPerPlayer decoys without passing
        // fakeBlockDecoyMaxActivePerPlayer; max 10 with 8 active and 5 per round leaves room for
        // 2.
        if (settings.fakeBlockDecoysPerPlayer() <= 0 || settings.fakeBlockDecoyMaterials().isEmpty()) {
            return;
        }
        PlayerVisibilityState state = this.tracker.getState(player);
        if (state == null) {
            state = this.tracker.trackNow(player);
        }
        if (state == null || settings.isWorldDisabled(state.worldName())) {
            return;
        }

        Map<BlockKey, FakeBlockDecoy> decoys = this.fakeBlockDecoysByPlayer.computeIfAbsent(player.getUniqueId(),
                ignored -> new ConcurrentHashMap<>());
        int room = Math.max(0, settings.fakeBlockDecoyMaxActivePerPlayer() - decoys.size());
        int toSpawn = Math.min(settings.fakeBlockDecoysPerPlayer(), room);
        if (toSpawn <= 0) {
            return;
        }

        // Candidates come only from chunks already sent to the player.
        Chunk[] chunks = player.getSentChunks().toArray(Chunk[]::new);
        if (chunks.length == 0) {
            return;
        }

        Map<Position, BlockData> blocks = new HashMap<>();
        for (int i = 0; i < toSpawn; i++) {
            FakeBlockDecoy decoy = createFakeBlockDecoy(player, settings, now, chunks);
            // A failed attempt or a position already holding a decoy is skipped, so a round can
            // add fewer than toSpawn.
            if (decoy == null || decoys.containsKey(decoy.key)) {
                continue;
            }
            decoys.put(decoy.key, decoy);
            blocks.put(Position.block(decoy.key.x, decoy.key.y, decoy.key.z), decoy.blockData);
        }
        if (!blocks.isEmpty()) {
            player.sendMultiBlockChange(blocks);
        }
    }

    private FakeBlockDecoy createFakeBlockDecoy(Player player, AntiEspSettings settings, long now, Chunk[] chunks) {
        // Tries up to fakeBlockDecoySpawnAttempts random positions and returns the first that
        // passes every check, or null.
        Location playerLocation = player.getLocation();
        if (playerLocation == null) {
            return null;
        }
        World world = playerLocation.getWorld();
        if (world == null) {
            return null;
        }

        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Y is drawn between the ordered configured bounds, clipped to the world floor and to one
        // below the deepslate level.
        int minY = Math.max(world.getMinHeight(), Math.min(settings.fakeBlockDecoyMinY(), settings.fakeBlockDecoyMaxY()));
        int maxY = Math.min(settings.deepslateYLevel() - 1, Math.max(settings.fakeBlockDecoyMinY(), settings.fakeBlockDecoyMaxY()));
        if (minY > maxY) {
            return null;
        }

        // The position must lie in a shell between the minimum and maximum distance from the
        // player, compared as squares.
        int minDistanceSquared = settings.fakeBlockDecoyMinDistanceBlocks() * settings.fakeBlockDecoyMinDistanceBlocks();
        int maxDistanceSquared = settings.fakeBlockDecoyMaxDistanceBlocks() * settings.fakeBlockDecoyMaxDistanceBlocks();
        for (int attempt = 0; attempt < settings.fakeBlockDecoySpawnAttempts(); attempt++) {
            Chunk chunk = chunks[random.nextInt(chunks.length)];
            // A random column inside a random sent chunk; nextInt(minY, maxY + 1) makes maxY
            // reachable.
            int x = (chunk.getX() << 4) + random.nextInt(SECTION_HEIGHT);
            int z = (chunk.getZ() << 4) + random.nextInt(SECTION_HEIGHT);
            int y = random.nextInt(minY, maxY + 1);
            double distanceSquared = distanceSquared(playerLocation, x, y, z);
            if (distanceSquared < minDistanceSquared || distanceSquared > maxDistanceSquared) {
                continue;
            }
            if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                continue;
            }
            Material current = world.getBlockAt(x, y, z).getType();
            // Only positions whose real block is one of the listed stone types take a decoy.
            if (!isSafeFakeBlockDecoyBase(current)) {
                continue;
            }
            Material material = settings.fakeBlockDecoyMaterials().get(random.nextInt(settings.fakeBlockDecoyMaterials().size()));
            // The decoy expires fakeBlockDecoyLifetimeMillis after now.
            return new FakeBlockDecoy(new BlockKey(x, y, z), material.createBlockData(), now + settings.fakeBlockDecoyLifetimeMillis());
        }
        return null;
    }

    private static boolean isSafeFakeBlockDecoyBase(Material material) {
        // True for the nine listed stone and deepslate materials and false for every other.
        return switch (material) {
            case STONE,
                    DEEPSLATE,
                    TUFF,
                    CALCITE,
                    SMOOTH_BASALT,
                    ANDESITE,
                    DIORITE,
                    GRANITE,
                    COBBLED_DEEPSLATE -> true;
            default -> false;
        };
    }

    private void cleanupFakeBlockDecoys(Player player, long now) {
        // Sends the real block back for decoys that have expired or that the player is within the
        // reveal distance of, and drops them.
        Map<BlockKey, FakeBlockDecoy> decoys = this.fakeBlockDecoysByPlayer.get(player.getUniqueId());
        if (decoys == null || decoys.isEmpty()) {
            return;
        }

        Location playerLocation = player.getLocation();
        if (playerLocation == null) {
            // Without a location or world the decoys are forgotten without sending.
            this.fakeBlockDecoysByPlayer.remove(player.getUniqueId());
            return;
        }
        World world = playerLocation.getWorld();
        if (world == null) {
            this.fakeBlockDecoysByPlayer.remove(player.getUniqueId());
            return;
        }

        int revealRadiusSquared = this.settings.fakeBlockDecoyRevealDistanceBlocks()
                * this.settings.fakeBlockDecoyRevealDistanceBlocks();
        Map<Position, BlockData> blocks = new HashMap<>();
        Iterator<Map.Entry<BlockKey, FakeBlockDecoy>> iterator = decoys.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockKey, FakeBlockDecoy> entry = iterator.next();
            BlockKey key = entry.getKey();
            boolean expired = entry.getValue().expiresAtMillis <= now;
            boolean nearPlayer = isBlockNear(playerLocation, key.x, key.y, key.z, revealRadiusSquared);
            if (!expired && !nearPlayer) {
                continue;
            }
            // Real data is sent only for loaded chunks; the entry is removed either way.
            if (world.isChunkLoaded(key.x >> 4, key.z >> 4)) {
                blocks.put(Position.block(key.x, key.y, key.z), world.getBlockAt(key.x, key.y, key.z).getBlockData());
            }
            iterator.remove();
        }
        if (decoys.isEmpty()) {
            this.fakeBlockDecoysByPlayer.remove(player.getUniqueId(), decoys);
        }
        if (!blocks.isEmpty()) {
            player.sendMultiBlockChange(blocks);
        }
    }

    private void clearFakeBlockDecoys(Player player, boolean sendRealBlocks) {
        // Removes the player's decoys first, then, if asked, sends the real blocks at their
        // positions in loaded chunks.
        Map<BlockKey, FakeBlockDecoy> decoys = this.fakeBlockDecoysByPlayer.remove(player.getUniqueId());
        if (decoys == null || decoys.isEmpty() || !sendRealBlocks) {
            return;
        }

        World world = player.getWorld();
        Map<Position, BlockData> blocks = new HashMap<>();
        for (BlockKey key : decoys.keySet()) {
            if (world.isChunkLoaded(key.x >> 4, key.z >> 4)) {
                blocks.put(Position.block(key.x, key.y, key.z), world.getBlockAt(key.x, key.y, key.z).getBlockData());
            }
        }
        if (!blocks.isEmpty()) {
            player.sendMultiBlockChange(blocks);
        }
    }

    private void clearAllFakeBlockDecoys() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            clearFakeBlockDecoys(player, true);
        }
        // Clearing after the per-player pass also drops entries for players no longer online.
        this.fakeBlockDecoysByPlayer.clear();
    }

    private static double distanceSquared(Location location, int x, int y, int z) {
        // Squared distance from the exact location to the block centre, with no radius test.
        double dx = location.getX() - (x + 0.5D);
        double dy = location.getY() - (y + 0.5D);
        double dz = location.getZ() - (z + 0.5D);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * One chunk's pending mask or reveal. nextY is the next row to send and only moves up;
     * minHeight and maxHeight are the bounds captured when the job was queued.
     */
    private static final class MaskJob {
        private final UUID playerId;
        private final String worldName;
        private final int chunkX;
        private final int chunkZ;
        private final boolean fakeStone;
        private final int minHeight;
        private final int maxHeight;
        /**
         * Key held in queuedJobsByPlayer while the job is queued, removed when it ends.
         */
        private final long jobKey;
        private int nextY;

        private MaskJob(UUID playerId, String worldName, int chunkX, int chunkZ, boolean fakeStone,
                int minHeight, int maxHeight, long jobKey) {
            this.playerId = playerId;
            this.worldName = worldName;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.fakeStone = fakeStone;
            this.minHeight = minHeight;
            this.maxHeight = maxHeight;
            this.jobKey = jobKey;
            this.nextY = minHeight;
        }
    }

    /**
     * One chunk's pending amethyst scan, with minY and maxY both inclusive and nextY as the next
     * row to scan.
     */
    private static final class AmethystMaskJob {
        private final UUID playerId;
        private final String worldName;
        private final int chunkX;
        private final int chunkZ;
        private final int minY;
        private final int maxY;
        private final long jobKey;
        private int nextY;

        private AmethystMaskJob(UUID playerId, String worldName, int chunkX, int chunkZ, int minY, int maxY, long jobKey) {
            this.playerId = playerId;
            this.worldName = worldName;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.minY = minY;
            this.maxY = maxY;
            this.jobKey = jobKey;
            this.nextY = minY;
        }
    }

    /**
     * A decoy at one position, the block data the client is shown there and its expiry in epoch
     * milliseconds.
     */
    private record FakeBlockDecoy(BlockKey key, BlockData blockData, long expiresAtMillis) {
    }

    /**
     * Value-equal block position used as the key in every per-player block map and set.
     */
    private record BlockKey(int x, int y, int z) {
    }
}
