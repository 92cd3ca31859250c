/*
 * Keeps a per-player cache of position and visible chunks, driven by Bukkit join, move, teleport
 * and world-change events and dropped on quit. Every update goes through rebuild, which creates
 * the player's PlayerVisibilityState on first use and recomputes it from a Location. Settings
 * changes rebuild every online player so their chunk radii follow the new values.
 * validateIncomingPosition checks a reported position against the cached one and, on mismatch,
 * quarantines the state so it refuses chunks for a while.
 */
package dev.belnetec.tracking;

import dev.belnetec.alert.AdminAlertService;
import dev.belnetec.config.AntiEspSettings;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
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

public final class PlayerPositionTracker implements Listener {
    private final JavaPlugin plugin;
    private final AdminAlertService alerts;
    /**
     * Entries exist only between a player's first rebuild and their quit, so lookups for other
     * players return null.
     */
    private final Map<UUID, PlayerVisibilityState> states = new ConcurrentHashMap<>();
    private volatile AntiEspSettings settings;

    public PlayerPositionTracker(JavaPlugin plugin, AntiEspSettings settings, AdminAlertService alerts) {
        this.plugin = plugin;
        this.settings = settings;
        this.alerts = alerts;
    }

    /**
     * Chunk radii depend on settings, so cached matrices are recomputed at once rather than on
     * each player's next move.
     */
    public void updateSettings(AntiEspSettings settings) {
        this.settings = settings;
        rebuildAllOnlinePlayers();
    }

    public PlayerVisibilityState getState(Player player) {
        return states.get(player.getUniqueId());
    }

    /**
     * Creates the state if missing, so the result is non-null unless the player's location has no
     * world.
     */
    public PlayerVisibilityState trackNow(Player player) {
        rebuild(player, player.getLocation());
        return getState(player);
    }

    public int trackedPlayers() {
        return states.size();
    }

    public void rebuildAllOnlinePlayers() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            rebuild(player, player.getLocation());
        }
    }

    public boolean validateIncomingPosition(Player player, double x, double y, double z) {
        // Reads the volatile field once so the whole check uses one settings snapshot even if
        // updateSettings runs meanwhile.
        AntiEspSettings current = settings;
        if (!current.freecamDetection() || current.isWorldDisabled(player.getWorld().getName())) {
            return true;
        }
        PlayerVisibilityState state = getState(player);
        if (state == null) {
            // Untracked players have no cached position to compare against, so they pass.
            return true;
        }
        // With a threshold of 8, the squared distance is compared against 64; a packet 10 blocks
        // away gives 100 and fails.
        double max = current.movementDesyncThreshold();
        // Any position not provably within the threshold (including NaN) is treated as a desync.
        if (!(state.distanceSquared(x, y, z) <= max * max)) {
            state.markInvalidUntil(System.currentTimeMillis() + current.movementQuarantineMillis());
            alerts.suspicious(player, "movement packet desync from cached server position");
            return false;
        }
        return true;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        rebuild(event.getPlayer(), event.getPlayer().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Moves within one block, such as head turns or a step from x 10.2 to 10.8, keep the same
        // chunk matrix and are skipped.
        if (!hasBlockPositionChanged(from, to)) {
            return;
        }
        rebuild(event.getPlayer(), to);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // Uses the event's destination because the player's own location may still be the origin
        // when this handler runs.
        rebuild(event.getPlayer(), event.getTo());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChangedWorld(PlayerChangedWorldEvent event) {
        rebuild(event.getPlayer(), event.getPlayer().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        states.remove(event.getPlayer().getUniqueId());
    }

    private void rebuild(Player player, Location location) {
        states.computeIfAbsent(player.getUniqueId(), PlayerVisibilityState::new).rebuild(location, settings, plugin.getServer().getViewDistance());
    }

    private static boolean hasBlockPositionChanged(Location from, Location to) {
        return from.getBlockX() != to.getBlockX()
                || from.getBlockY() != to.getBlockY()
                || from.getBlockZ() != to.getBlockZ()
                || from.getWorld() != to.getWorld();
    }
}
