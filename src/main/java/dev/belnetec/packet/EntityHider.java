/*
 * Decides, per viewing player, which nearby entities and players to withhold, and keeps that
 * decision consistent across packet interception and the Bukkit hide/show API. Three per-viewer
 * maps hold the shared state: hidden entity UUIDs, hidden network entity ids, and cached
 * player-visibility verdicts. The packet entry points read those maps to cancel packets and mark
 * new hides. Bukkit calls are deferred to the main thread when the entry point is not already on
 * it. A repeating task started by start() and re-created by updateSettings resyncs a budgeted
 * slice of online players, and join, move, teleport and world-change events queue targeted
 * resyncs. shutdown cancels the task and reveals everything that was hidden.
 */
package dev.belnetec.packet;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.PlayerInfoData;

import dev.belnetec.config.AntiEspSettings;
import dev.belnetec.tracking.PlayerPositionTracker;
import dev.belnetec.tracking.PlayerVisibilityState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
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

/*
 * Hides entities below the deepslate level that a viewer cannot see, and players the viewer cannot
 * naturally see (distance and line of sight). Entity packets for hidden entities are cancelled, the
 * Bukkit hide/show API is applied on the main thread, hidden online players are kept in the tab
 * list, and visibility is periodically resynced as well as after movement, teleports, world
 * changes and login.
 */
public final class EntityHider implements Listener {
    /**
     * Packet types whose target entity is checked before delivery; ENTITY_DESTROY is listed so
     * that handleEntityPacket can see destroyed ids and forget them, but it is never cancelled.
     */
    public static final List<PacketType> PACKET_TYPES = List.of(
        // Packet entity lifecycle and metadata.
        PacketType.Play.Server.SPAWN_ENTITY,
        PacketType.Play.Server.SPAWN_ENTITY_EXPERIENCE_ORB,
        PacketType.Play.Server.SPAWN_ENTITY_LIVING,
        PacketType.Play.Server.SPAWN_ENTITY_PAINTING,
        PacketType.Play.Server.NAMED_ENTITY_SPAWN,
        PacketType.Play.Server.ENTITY,
        PacketType.Play.Server.REL_ENTITY_MOVE,
        PacketType.Play.Server.REL_ENTITY_MOVE_LOOK,
        PacketType.Play.Server.ENTITY_MOVE_LOOK,
        PacketType.Play.Server.ENTITY_LOOK,
        PacketType.Play.Server.ENTITY_TELEPORT,
        PacketType.Play.Server.ENTITY_HEAD_ROTATION,
        PacketType.Play.Server.ENTITY_METADATA,
        PacketType.Play.Server.ENTITY_EQUIPMENT,
        PacketType.Play.Server.ENTITY_VELOCITY,
        PacketType.Play.Server.ENTITY_EFFECT,
        PacketType.Play.Server.REMOVE_ENTITY_EFFECT,
        PacketType.Play.Server.UPDATE_ATTRIBUTES,
        PacketType.Play.Server.ENTITY_STATUS,
        PacketType.Play.Server.ANIMATION,
        PacketType.Play.Server.HURT_ANIMATION,
        // Side-channel packet leaks.
        PacketType.Play.Server.ENTITY_SOUND,
        PacketType.Play.Server.UPDATE_ENTITY_NBT,
        PacketType.Play.Server.ATTACH_ENTITY,
        PacketType.Play.Server.MOUNT,
        PacketType.Play.Server.ENTITY_DESTROY
    );

    /**
     * PLAYER_INFO_REMOVE carries plain UUID lists, while PLAYER_INFO is only filtered when one of
     * its actions is a removal.
     */
    public static final List<PacketType> TAB_LIST_PACKET_TYPES = List.of(
        PacketType.Play.Server.PLAYER_INFO_REMOVE,
        PacketType.Play.Server.PLAYER_INFO
    );

    /**
     * Set copies give constant-time membership tests on every intercepted packet.
     */
    private static final Set<PacketType> ENTITY_PACKET_TYPES = Set.copyOf(PACKET_TYPES);
    private static final Set<PacketType> TAB_LIST_PACKET_TYPE_SET = Set.copyOf(TAB_LIST_PACKET_TYPES);

    private final JavaPlugin plugin;
    private final PlayerPositionTracker tracker;
    /**
     * Viewer UUID to the UUIDs hidden from that viewer; used for Bukkit hide/show, resync and
     * tab-list filtering.
     */
    private final Map<UUID, Set<UUID>> hiddenEntityUuidsByPlayer = new ConcurrentHashMap<>();
    /**
     * Viewer UUID to network entity ids hidden from that viewer; the packet path needs ids because
     * it can cancel a packet even when the entity object cannot be resolved.
     */
    private final Map<UUID, Set<Integer>> hiddenEntityIdsByPlayer = new ConcurrentHashMap<>();
    /**
     * Viewer UUID to target UUID to the last player-visibility verdict and its expiry time.
     */
    private final Map<UUID, Map<UUID, CachedVisibility>> visibilityCacheByViewer = new ConcurrentHashMap<>();
    /**
     * Read from packet threads as well as the main thread; readers copy it to a local so one
     * decision uses one settings object.
     */
    private volatile AntiEspSettings settings;
    private BukkitTask syncTask;
    /**
     * Index into a fresh snapshot of online players, advanced only by the repeating sync task.
     */
    private int syncCursor;

    public EntityHider(JavaPlugin plugin, AntiEspSettings settings, PlayerPositionTracker tracker) {
        this.plugin = plugin;
        this.tracker = tracker;
        this.settings = settings;
    }

    public static boolean isEntityPacket(PacketType type) {
        return ENTITY_PACKET_TYPES.contains(type);
    }

    public static boolean isTabListPacket(PacketType type) {
        return TAB_LIST_PACKET_TYPE_SET.contains(type);
    }

    /**
     * Must be called once before any periodic resync happens; updateSettings also re-creates the
     * task.
     */
    public void start() {
        restartTask();
    }

    /** Applies new settings, clears the visibility cache and then resyncs or reveals everything. */
    public void updateSettings(AntiEspSettings settings) {
        this.settings = settings;
        // Cached verdicts depend on the old distance and cache lifetime, so they are dropped
        // before anything is re-evaluated.
        visibilityCacheByViewer.clear();
        // Re-created so a changed interval takes effect.
        restartTask();
        if (!isHidingEnabled(settings)) {
            revealAll();
            return;
        }

        syncAllOnlinePlayersOnce();
    }

    /**
     * Cancelling first stops the timer from hiding entities again after revealAll has shown them.
     */
    public void shutdown() {
        if (syncTask != null) {
            syncTask.cancel();
            syncTask = null;
        }
        revealAll();
    }

    /**
     * Entry point for intercepted entity packets, with the viewer's tracked state. The order of
     * checks matters: destroy packets only update bookkeeping, mount packets are checked against
     * hidden passengers, and then the packet's first integer is taken as the entity id. A packet
     * for a hidden entity is cancelled, and the Bukkit-side hide or show is queued so the
     * hide/show state catches up with the packet decision.
     */
    public void handleEntityPacket(PacketEvent event, PlayerVisibilityState state) {
        AntiEspSettings settings = this.settings;
        if (!isHidingEnabled(settings)) {
            return;
        }

        Player player = event.getPlayer();
        if (player == null) {
            return;
        }

        // In a disabled world the viewer gets everything back and the packet passes unchanged.
        if (settings.isWorldDisabled(player.getWorld().getName())) {
            scheduleRevealAllForPlayer(player);
            return;
        }

        PacketContainer packet = event.getPacket();
        PacketType packetType = event.getPacketType();
        // Destroy packets are never cancelled; their ids are forgotten so a later entity reusing
        // the same id is not blocked.
        if (packetType == PacketType.Play.Server.ENTITY_DESTROY) {
            forgetDestroyedEntities(player, packet);
            return;
        }

        Set<Integer> hiddenIds = hiddenEntityIdsByPlayer.computeIfAbsent(player.getUniqueId(), ignored -> ConcurrentHashMap.newKeySet());
        if (packetType == PacketType.Play.Server.MOUNT && referencesHiddenPassenger(packet, hiddenIds)) {
            event.setCancelled(true);
            return;
        }

        // Packets with no integer field cannot be matched to an entity and pass through.
        Integer entityId = readEntityId(packet);
        if (entityId == null) {
            return;
        }

        // When the entity cannot be resolved, for example because it is already gone from the
        // viewer's world, only the id set decides whether the packet is dropped.
        Entity entity = resolveEntity(packet, player);
        if (entity == null) {
            if (hiddenIds.contains(entityId)) {
                event.setCancelled(true);
            }
            return;
        }

        // A viewer's own entity is never hidden from themselves.
        if (entity.getUniqueId().equals(player.getUniqueId())) {
            return;
        }

        if (shouldHide(player, entity, state, true)) {
            // Marking before scheduling means later packets for this entity are cancelled through
            // the id set even before the main thread runs hideNow.
            markHidden(player, entity, hiddenIds);
            scheduleHide(player, entity);
            event.setCancelled(true);
            return;
        }

        // The entity is visible now but was hidden earlier, so this packet passes and the
        // Bukkit-side show is queued to restore the client's view.
        if (hiddenIds.contains(entityId)) {
            scheduleShow(player, entity);
        }
    }

    /**
     * Runs only when player hiding is on, so removals caused by hiding a player do not take hidden
     * but still online players out of the viewer's tab list.
     */
    public void handleTabListPacket(PacketEvent event) {
        if (!settings.playerHider()) {
            return;
        }

        Player player = event.getPlayer();
        if (player != null && settings.isWorldDisabled(player.getWorld().getName())) {
            return;
        }

        PacketType packetType = event.getPacketType();
        if (packetType == PacketType.Play.Server.PLAYER_INFO_REMOVE) {
            keepHiddenOnlinePlayersInModernTabList(event);
            return;
        }
        if (packetType == PacketType.Play.Server.PLAYER_INFO) {
            keepHiddenOnlinePlayersInLegacyTabList(event);
        }
    }

    /**
     * A joining player's UUID and entity id may still appear in old state, both as a viewer and as
     * a target, so both are cleared. The joiner is synced after 10 ticks, and everyone is synced
     * after 20 ticks so other viewers evaluate the newcomer.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        hiddenEntityUuidsByPlayer.remove(uuid);
        hiddenEntityIdsByPlayer.remove(uuid);
        visibilityCacheByViewer.remove(uuid);
        removeTargetFromAllHiddenStates(uuid, event.getPlayer().getEntityId());
        scheduleSync(event.getPlayer(), 10L);
        scheduleSyncAll(20L);
    }

    /**
     * Only movement into another block or another world triggers a resync; moving from x 10.2 to x
     * 10.8 in the same block does not.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        if (from.getBlockX() == to.getBlockX()
            && from.getBlockY() == to.getBlockY()
            && from.getBlockZ() == to.getBlockZ()
            && from.getWorld() == to.getWorld()) {
            return;
        }
        scheduleSync(event.getPlayer(), 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        scheduleSync(event.getPlayer(), 1L);
    }

    /**
     * Everything hidden belonged to the old world, so it is all shown and the cache dropped before
     * a resync two ticks later.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChangedWorld(PlayerChangedWorldEvent event) {
        visibilityCacheByViewer.remove(event.getPlayer().getUniqueId());
        revealAllForPlayer(event.getPlayer());
        scheduleSync(event.getPlayer(), 2L);
    }

    /**
     * Removes the leaving player both as a viewer and as a target of other viewers.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        hiddenEntityUuidsByPlayer.remove(uuid);
        hiddenEntityIdsByPlayer.remove(uuid);
        visibilityCacheByViewer.remove(uuid);
        removeTargetFromAllHiddenStates(uuid, event.getPlayer().getEntityId());
    }

    /**
     * The first run is one tick after scheduling, and later runs follow every
     * entityHiderIntervalTicks.
     */
    private void restartTask() {
        if (syncTask != null) {
            syncTask.cancel();
        }
        syncTask = plugin.getServer().getScheduler().runTaskTimer(
            plugin,
            this::syncBudgetedOnlinePlayers,
            1L,
            settings.entityHiderIntervalTicks()
        );
    }

    /**
     * The player is looked up again by UUID when the task runs, so a player who left in the
     * meantime is skipped. In a disabled world the reveal happens immediately instead of
     * scheduling a sync.
     */
    private void scheduleSync(Player player, long delayTicks) {
        if (!isHidingEnabled(settings)) {
            return;
        }

        if (settings.isWorldDisabled(player.getWorld().getName())) {
            revealAllForPlayer(player);
            return;
        }

        UUID playerUuid = player.getUniqueId();
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            Player target = Bukkit.getPlayer(playerUuid);
            if (target != null && target.isOnline()) {
                syncPlayer(target);
            }
        }, delayTicks);
    }

    private void scheduleSyncAll(long delayTicks) {
        if (!isHidingEnabled(settings)) {
            return;
        }

        plugin.getServer().getScheduler().runTaskLater(plugin, this::syncAllOnlinePlayersOnce, delayTicks);
    }

    /**
     * Budgeted control pass: syncs a limited number of online players per run, round-robin,
     * while packet interception handles defense between these checks.
     */
    private void syncBudgetedOnlinePlayers() {
        if (!isHidingEnabled(settings)) {
            return;
        }

        // A new snapshot is taken on every run, so joins and quits shift which player the cursor
        // points at.
        List<Player> players = new ArrayList<>(plugin.getServer().getOnlinePlayers());
        if (players.isEmpty()) {
            syncCursor = 0;
            return;
        }

        // The budget is capped at the player count so one run never syncs the same player twice.
        // With 5 players and a budget of 2, runs cover indices 0 and 1, then 2 and 3, then 4 and 0
        // after the cursor wraps, then 1 and 2.
        int batch = Math.min(settings.entityHiderPlayersPerTick(), players.size());
        for (int i = 0; i < batch; i++) {
            if (syncCursor >= players.size()) {
                syncCursor = 0;
            }

            syncPlayer(players.get(syncCursor));
            syncCursor++;
        }
    }

    private void syncAllOnlinePlayersOnce() {
        if (!isHidingEnabled(settings)) {
            return;
        }

        for (Player player : plugin.getServer().getOnlinePlayers()) {
            syncPlayer(player);
        }
    }

    /**
     * Re-evaluates one viewer. Entities already hidden are checked first, and those now visible,
     * invalid or in another world are released. Then a box around the viewer is scanned to hide or
     * show each candidate. If the tracker has no state yet, one is created with trackNow, and the
     * viewer is skipped if that also yields nothing.
     */
    private void syncPlayer(Player player) {
        if (settings.isWorldDisabled(player.getWorld().getName())) {
            revealAllForPlayer(player);
            return;
        }

        PlayerVisibilityState state = tracker.getState(player);
        if (state == null) {
            state = tracker.trackNow(player);
        }
        if (state == null) {
            return;
        }

        Set<UUID> hiddenUuids = hiddenEntityUuidsByPlayer.computeIfAbsent(player.getUniqueId(), ignored -> ConcurrentHashMap.newKeySet());
        revealEntitiesThatAreNowVisible(player, state, hiddenUuids);

        Location location = player.getLocation();
        if (location == null) {
            return;
        }

        World world = location.getWorld();
        if (world == null) {
            return;
        }

        // One scan must cover both features, so the larger radius is used. The vertical
        // half-extent is at least the radius, or the tracked height span if that is larger. With
        // radius 48 and heights from -64 to 320, the span is 384, so the box reaches 384 blocks up
        // and down.
        double radius = Math.max(settings.entityHiderRadiusBlocks(), settings.playerHiderDistanceBlocks());
        for (Entity entity : world.getNearbyEntities(
            location,
            radius,
            Math.max(radius, Math.max(1, state.maxHeight() - state.minHeight())),
            radius,
            candidate -> isScanCandidate(candidate, player)
        )) {
            if (shouldHide(player, entity, state, true)) {
                hideNow(player, entity);
            } else {
                // Called for every candidate that should not be hidden; showNow only acts on
                // non-players that were hidden, but always re-shows players.
                showNow(player, entity);
            }
        }
    }

    /**
     * Players qualify at any height when player hiding is on. Other entities qualify only when
     * entity hiding is on and they stand below the deepslate level.
     */
    private boolean isScanCandidate(Entity entity, Player player) {
        if (entity.getUniqueId().equals(player.getUniqueId())) {
            return false;
        }

        if (entity instanceof Player) {
            return settings.playerHider();
        }

        if (!settings.entityHider()) {
            return false;
        }

        return entity.getLocation().getBlockY() < settings.deepslateYLevel();
    }

    /**
     * Keeps entities that are not loaded in the hidden set, since Bukkit keeps hiding their UUID;
     * they are shown or kept hidden once they load again. Entities that became invalid, are in
     * another world or should no longer be hidden are shown and released.
     */
    private void revealEntitiesThatAreNowVisible(Player player, PlayerVisibilityState state, Set<UUID> hiddenUuids) {
        Iterator<UUID> iterator = hiddenUuids.iterator();
        while (iterator.hasNext()) {
            Entity entity = Bukkit.getEntity(iterator.next());
            if (entity == null) {
                continue;
            }

            if (!entity.isValid() || !entity.getWorld().equals(player.getWorld())
                || !shouldHide(player, entity, state, true)) {
                if (entity instanceof Player targetPlayer) {
                    player.showPlayer(plugin, targetPlayer);
                } else {
                    player.showEntity(plugin, entity);
                }
                iterator.remove();
                removeHiddenEntityId(player, entity);
            }
        }
    }

    /**
     * The underground rule is checked first because it applies to players and other entities
     * alike. The line-of-sight and distance rule only applies when the target is a player.
     */
    private boolean shouldHide(Player player, Entity entity, PlayerVisibilityState state, boolean refreshPlayerVisibility) {
        if (!entity.isValid() || state.worldName() == null) {
            return false;
        }

        if (shouldHideUnderground(entity, state)) {
            return true;
        }

        return entity instanceof Player targetPlayer && shouldHidePlayer(player, targetPlayer, state, refreshPlayerVisibility);
    }

    private boolean shouldHideUnderground(Entity entity, PlayerVisibilityState state) {
        // Non-player entities need entity hiding enabled. Players are also covered when only
        // player hiding is on.
        if (!settings.entityHider() && !(settings.playerHider() && entity instanceof Player)) {
            return false;
        }

        Location location = entity.getLocation();
        // An entity in a different world from the tracked state is never hidden by this rule.
        if (location.getWorld() == null || !location.getWorld().getName().equals(state.worldName())) {
            return false;
        }

        if (location.getBlockY() >= settings.deepslateYLevel()) {
            return false;
        }

        // Shifting by 4 turns block coordinates into chunk coordinates, rounding toward negative
        // infinity: block x 17 is chunk 1 and block x -1 is chunk -1. The entity stays hidden
        // unless the state reports that the viewer can really see underground in that chunk.
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        return !state.canSeeRealUnderground(chunkX, chunkZ);
    }

    private boolean shouldHidePlayer(Player player, Player target, PlayerVisibilityState state, boolean refreshPlayerVisibility) {
        if (!settings.playerHider()) {
            return false;
        }

        if (player.getUniqueId().equals(target.getUniqueId())) {
            return false;
        }

        // Results are cached per viewer until they expire; without a refresh the last hidden mark is used.
        CachedVisibility cached = getCachedVisibility(player, target);
        long now = System.currentTimeMillis();
        // The expiry comparison is inclusive, so a verdict is still used at exactly its expiry
        // millisecond.
        if (cached != null && cached.expiresAtMillis >= now) {
            return cached.hidden;
        }

        if (!refreshPlayerVisibility) {
            return isMarkedHidden(player, target);
        }

        // Each fresh verdict is cached for playerHiderCacheMillis from now, so with 500 ms a
        // target is re-checked at most about twice per second per viewer.
        boolean hidden = !canNaturallySeePlayer(player, target, state);
        cacheVisibility(player, target, hidden, now + settings.playerHiderCacheMillis());
        return hidden;
    }

    /**
     * Checks run from cheap to expensive, and line of sight is tested last. Distance is compared
     * squared to avoid a square root: with a 64-block limit, anything beyond 4096 squared blocks
     * is out.
     */
    private boolean canNaturallySeePlayer(Player player, Player target, PlayerVisibilityState state) {
        if (!player.isOnline() || !target.isOnline() || !player.getWorld().equals(target.getWorld())) {
            return false;
        }

        Location viewerLocation = player.getLocation();
        Location targetLocation = target.getLocation();
        if (viewerLocation == null || targetLocation == null) {
            return false;
        }

        // Uses the viewer's tracked state, so a target under the deepslate level in a chunk the
        // viewer cannot see is never naturally visible.
        if (shouldHideUnderground(target, state)) {
            return false;
        }

        double distance = settings.playerHiderDistanceBlocks();
        if (viewerLocation.distanceSquared(targetLocation) > distance * distance) {
            return false;
        }

        return player.hasLineOfSight(target);
    }

    private void hideNow(Player player, Entity entity) {
        if (!player.isOnline() || !entity.isValid() || entity.getUniqueId().equals(player.getUniqueId())) {
            return;
        }

        markHidden(player, entity, hiddenEntityIdsByPlayer.computeIfAbsent(player.getUniqueId(), ignored -> ConcurrentHashMap.newKeySet()));
        // The Bukkit hide is issued when the UUID is newly recorded, or when Bukkit still reports
        // the entity as visible even though it was already recorded, for example when the packet
        // path marked it first.
        if (hiddenEntityUuidsByPlayer.computeIfAbsent(player.getUniqueId(), ignored -> ConcurrentHashMap.newKeySet()).add(entity.getUniqueId()) || player.canSee(entity)) {
            if (entity instanceof Player targetPlayer) {
                player.hidePlayer(plugin, targetPlayer);
            } else {
                player.hideEntity(plugin, entity);
            }
        }
    }

    /**
     * Drops hidden, still online players from tab-list removal packets so they stay in the tab list.
     */
    private void keepHiddenOnlinePlayersInModernTabList(PacketEvent event) {
        Player player = event.getPlayer();
        Set<UUID> hiddenUuids = hiddenEntityUuidsByPlayer.get(player.getUniqueId());
        if (hiddenUuids == null || hiddenUuids.isEmpty()) {
            return;
        }

        PacketContainer packet = event.getPacket();
        StructureModifier<List<UUID>> uuidLists = packet.getUUIDLists();
        for (int i = 0; i < uuidLists.size(); i++) {
            List<UUID> uuids = uuidLists.read(i);
            if (uuids == null || uuids.isEmpty()) {
                continue;
            }

            List<UUID> filtered = new ArrayList<>(uuids.size());
            for (UUID uuid : uuids) {
                if (shouldKeepPlayerInTab(hiddenUuids, uuid)) {
                    continue;
                }
                filtered.add(uuid);
            }

            // If every UUID in a list is a hidden online player, the whole packet is cancelled
            // rather than sending an empty removal.
            if (filtered.isEmpty()) {
                event.setCancelled(true);
                return;
            }

            if (filtered.size() != uuids.size()) {
                uuidLists.write(i, filtered);
            }
        }
    }

    /**
     * Only packets that carry a removal action are filtered; additions and updates always pass, so
     * hidden players still appear in the tab list.
     */
    private void keepHiddenOnlinePlayersInLegacyTabList(PacketEvent event) {
        if (!hasRemovePlayerAction(event.getPacket())) {
            return;
        }

        Player player = event.getPlayer();
        Set<UUID> hiddenUuids = hiddenEntityUuidsByPlayer.get(player.getUniqueId());
        if (hiddenUuids == null || hiddenUuids.isEmpty()) {
            return;
        }

        PacketContainer packet = event.getPacket();
        StructureModifier<List<PlayerInfoData>> dataLists = packet.getPlayerInfoDataLists();
        for (int i = 0; i < dataLists.size(); i++) {
            List<PlayerInfoData> dataList = dataLists.read(i);
            if (dataList == null || dataList.isEmpty()) {
                continue;
            }

            List<PlayerInfoData> filtered = new ArrayList<>(dataList.size());
            for (PlayerInfoData infoData : dataList) {
                if (shouldKeepPlayerInTab(hiddenUuids, infoData.getProfileId())) {
                    continue;
                }
                filtered.add(infoData);
            }

            if (filtered.isEmpty()) {
                event.setCancelled(true);
                return;
            }

            if (filtered.size() != dataList.size()) {
                dataLists.write(i, filtered);
            }
        }
    }

    /**
     * Looks at both the single-action field and the action-set fields, so either packet layout is
     * recognised.
     */
    private boolean hasRemovePlayerAction(PacketContainer packet) {
        try {
            StructureModifier<EnumWrappers.PlayerInfoAction> actions = packet.getPlayerInfoAction();
            for (int i = 0; i < actions.size(); i++) {
                if (isRemovePlayerAction(actions.read(i))) {
                    return true;
                }
            }

            StructureModifier<Set<EnumWrappers.PlayerInfoAction>> actionSets = packet.getPlayerInfoActions();
            for (int i = 0; i < actionSets.size(); i++) {
                Set<EnumWrappers.PlayerInfoAction> actionSet = actionSets.read(i);
                if (actionSet != null) {
                    for (EnumWrappers.PlayerInfoAction action : actionSet) {
                        if (isRemovePlayerAction(action)) {
                            return true;
                        }
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // Packet structures differ between server versions; treat as no removal.
        }
        return false;
    }

    /**
     * A UUID is kept in the tab list only if this viewer hides it and that player is still online,
     * so removals for players who left go through.
     */
    private boolean shouldKeepPlayerInTab(Set<UUID> hiddenUuids, UUID uuid) {
        if (uuid == null || !hiddenUuids.contains(uuid)) {
            return false;
        }

        Player target = Bukkit.getPlayer(uuid);
        return target != null && target.isOnline();
    }

    /**
     * Matches by constant name, so any action whose name contains REMOVE counts as a removal.
     */
    private static boolean isRemovePlayerAction(EnumWrappers.PlayerInfoAction action) {
        return action != null && action.name().contains("REMOVE");
    }

    /**
     * Releases an entity from both hidden sets. For a player target that was hidden, hiding then
     * showing forces a fresh show through Bukkit even if Bukkit still counted the target as
     * visible while its packets were being cancelled. A player target is shown even if it was not
     * recorded as hidden.
     */
    private void showNow(Player player, Entity entity) {
        // The id is dropped first in every case, so packet filtering stops even when the Bukkit
        // show is skipped below.
        removeHiddenEntityId(player, entity);
        Set<UUID> hiddenUuids = hiddenEntityUuidsByPlayer.get(player.getUniqueId());
        boolean wasHidden = hiddenUuids != null && hiddenUuids.contains(entity.getUniqueId());

        // When either side is no longer usable, only the bookkeeping is cleared.
        if (!player.isOnline() || !entity.isValid()) {
            if (hiddenUuids != null) {
                hiddenUuids.remove(entity.getUniqueId());
            }
            return;
        }

        if (entity instanceof Player targetPlayer) {
            if (wasHidden) {
                player.hidePlayer(plugin, targetPlayer);
            }
            player.showPlayer(plugin, targetPlayer);
            if (hiddenUuids != null) {
                hiddenUuids.remove(entity.getUniqueId());
            }
        } else if (wasHidden) {
            player.showEntity(plugin, entity);
            if (hiddenUuids != null) {
                hiddenUuids.remove(entity.getUniqueId());
            }
        }
    }

    /**
     * Keeps the id set and the UUID set in step for the same entity.
     */
    private void markHidden(Player player, Entity entity, Set<Integer> hiddenIds) {
        hiddenIds.add(entity.getEntityId());
        hiddenEntityUuidsByPlayer.computeIfAbsent(player.getUniqueId(), ignored -> ConcurrentHashMap.newKeySet()).add(entity.getUniqueId());
    }

    private boolean isMarkedHidden(Player player, Entity entity) {
        Set<Integer> hiddenIds = hiddenEntityIdsByPlayer.get(player.getUniqueId());
        return hiddenIds != null && hiddenIds.contains(entity.getEntityId());
    }

    /**
     * Bukkit visibility calls are made directly on the main thread and are otherwise queued as a
     * main-thread task.
     */
    private void scheduleHide(Player player, Entity entity) {
        if (Bukkit.isPrimaryThread()) {
            hideNow(player, entity);
            return;
        }

        runEntityVisibilityTask(player, entity, this::hideNow);
    }

    private void scheduleShow(Player player, Entity entity) {
        if (Bukkit.isPrimaryThread()) {
            showNow(player, entity);
            return;
        }

        runEntityVisibilityTask(player, entity, this::showNow);
    }

    /**
     * Packet handlers can call this off the main thread, so the reveal is queued and the player
     * looked up again by UUID when it runs.
     */
    private void scheduleRevealAllForPlayer(Player player) {
        if (Bukkit.isPrimaryThread()) {
            revealAllForPlayer(player);
            return;
        }

        UUID playerUuid = player.getUniqueId();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player target = Bukkit.getPlayer(playerUuid);
            if (target != null) {
                revealAllForPlayer(target);
            }
        });
    }

    /**
     * Only UUIDs cross into the task; both sides are resolved again on the main thread, and the
     * action is skipped if either one is gone by then.
     */
    private void runEntityVisibilityTask(Player player, Entity entity, VisibilityAction action) {
        UUID playerUuid = player.getUniqueId();
        UUID entityUuid = entity.getUniqueId();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player targetPlayer = Bukkit.getPlayer(playerUuid);
            Entity targetEntity = Bukkit.getEntity(entityUuid);
            if (targetPlayer != null && targetEntity != null) {
                action.apply(targetPlayer, targetEntity);
            }
        });
    }

    /**
     * Iterates over a copy because revealAllForPlayer removes entries from the live map. Viewers
     * who are offline are skipped, and their entries are cleared along with everything else at the
     * end.
     */
    private void revealAll() {
        for (Map.Entry<UUID, Set<UUID>> entry : new HashMap<>(hiddenEntityUuidsByPlayer).entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null) {
                continue;
            }

            revealAllForPlayer(player);
        }

        hiddenEntityUuidsByPlayer.clear();
        hiddenEntityIdsByPlayer.clear();
        visibilityCacheByViewer.clear();
    }

    /**
     * All three kinds of state are removed before anything is shown, so a later resync starts from
     * empty. Entities that no longer exist are skipped.
     */
    private void revealAllForPlayer(Player player) {
        Set<UUID> hiddenUuids = hiddenEntityUuidsByPlayer.remove(player.getUniqueId());
        hiddenEntityIdsByPlayer.remove(player.getUniqueId());
        visibilityCacheByViewer.remove(player.getUniqueId());
        if (hiddenUuids == null) {
            return;
        }

        for (UUID uuid : new HashSet<>(hiddenUuids)) {
            Entity entity = Bukkit.getEntity(uuid);
            if (entity != null && entity.isValid()) {
                if (entity instanceof Player targetPlayer) {
                    player.showPlayer(plugin, targetPlayer);
                } else {
                    player.showEntity(plugin, entity);
                }
            }
        }
    }

    /**
     * Drops one target from every viewer's state; the entity id is passed separately because the
     * id sets are keyed by id.
     */
    private void removeTargetFromAllHiddenStates(UUID uuid, int entityId) {
        for (Set<UUID> values : hiddenEntityUuidsByPlayer.values()) {
            values.remove(uuid);
        }
        for (Set<Integer> values : hiddenEntityIdsByPlayer.values()) {
            values.remove(entityId);
        }
        for (Map<UUID, CachedVisibility> values : visibilityCacheByViewer.values()) {
            values.remove(uuid);
        }
    }

    /**
     * Destroyed ids are read from integer lists, integer arrays and single integer fields, so
     * every layout the destroy packet may use is covered.
     */
    private void forgetDestroyedEntities(Player player, PacketContainer packet) {
        Set<Integer> hiddenIds = hiddenEntityIdsByPlayer.get(player.getUniqueId());
        if (hiddenIds == null || hiddenIds.isEmpty()) {
            return;
        }

        StructureModifier<List<Integer>> intLists = packet.getIntLists();
        for (int i = 0; i < intLists.size(); i++) {
            List<Integer> ids = intLists.read(i);
            if (ids != null) {
                hiddenIds.removeAll(ids);
            }
        }

        StructureModifier<int[]> intArrays = packet.getIntegerArrays();
        for (int i = 0; i < intArrays.size(); i++) {
            int[] ids = intArrays.read(i);
            if (ids != null) {
                for (int id : ids) {
                    hiddenIds.remove(id);
                }
            }
        }

        StructureModifier<Integer> integers = packet.getIntegers();
        for (int i = 0; i < integers.size(); i++) {
            hiddenIds.remove(integers.read(i));
        }
    }

    /**
     * Mount packets whose entity lists reference a hidden entity are cancelled.
     */
    private boolean referencesHiddenPassenger(PacketContainer packet, Set<Integer> hiddenIds) {
        if (hiddenIds.isEmpty()) {
            return false;
        }

        // Every integer list in the packet is scanned, so a hidden passenger anywhere in the list
        // cancels the packet.
        StructureModifier<List<Integer>> intLists = packet.getIntLists();
        for (int i = 0; i < intLists.size(); i++) {
            List<Integer> ids = intLists.read(i);
            if (ids == null) {
                continue;
            }

            for (Integer id : ids) {
                if (hiddenIds.contains(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The first integer field is treated as the entity id; null means the packet has none.
     */
    private Integer readEntityId(PacketContainer packet) {
        StructureModifier<Integer> modifier = packet.getIntegers();
        if (modifier.size() == 0) {
            return null;
        }
        return modifier.read(0);
    }

    /**
     * Any failure while mapping the packet to an entity in the viewer's world yields null, and the
     * caller then falls back to the id set.
     */
    private Entity resolveEntity(PacketContainer packet, Player player) {
        try {
            StructureModifier<Entity> entityModifier = packet.getEntityModifier(player.getWorld());
            if (entityModifier.size() == 0) {
                return null;
            }
            return entityModifier.read(0);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Tolerates a null entity.
     */
    private void removeHiddenEntityId(Player player, Entity entity) {
        Set<Integer> hiddenIds = hiddenEntityIdsByPlayer.get(player.getUniqueId());
        if (hiddenIds != null && entity != null) {
            hiddenIds.remove(entity.getEntityId());
        }
    }

    private CachedVisibility getCachedVisibility(Player player, Player target) {
        Map<UUID, CachedVisibility> values = visibilityCacheByViewer.get(player.getUniqueId());
        return values == null ? null : values.get(target.getUniqueId());
    }

    /**
     * The per-viewer map is created on first use and later entries replace earlier ones for the
     * same target.
     */
    private void cacheVisibility(Player player, Player target, boolean hidden, long expiresAtMillis) {
        visibilityCacheByViewer.computeIfAbsent(player.getUniqueId(), ignored -> new ConcurrentHashMap<>())
            .put(target.getUniqueId(), new CachedVisibility(hidden, expiresAtMillis));
    }

    /**
     * Hiding work runs when either feature is on; with both off, the periodic and scheduled syncs
     * return immediately.
     */
    private static boolean isHidingEnabled(AntiEspSettings settings) {
        return settings.entityHider() || settings.playerHider();
    }

    /**
     * A verdict for one viewer and target, valid until expiresAtMillis as measured by
     * System.currentTimeMillis.
     */
    private record CachedVisibility(boolean hidden, long expiresAtMillis) {
    }

    @FunctionalInterface
    private interface VisibilityAction {
        void apply(Player player, Entity entity);
    }
}
