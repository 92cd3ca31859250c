/*
 * Reports suspicious packets: a console warning when log-suspicious-players is on, and a chat line
 * to every online player holding the admin alert permission. Each player gets at most one alert
 * per alert cooldown, so a stream of bad packets does not flood the console or chat. Packet
 * handlers call this from their own threads, so the chat lines are sent from the main thread.
 */
package dev.belnetec.alert;

import dev.belnetec.config.AntiEspSettings;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class AdminAlertService {
    /** Alerts without a resolved player share this key, so they are rate-limited together. */
    private static final UUID UNKNOWN_PLAYER = new UUID(0L, 0L);

    private final JavaPlugin plugin;
    private final Map<UUID, Long> lastAlertMillis = new ConcurrentHashMap<>();
    private volatile AntiEspSettings settings;

    public AdminAlertService(JavaPlugin plugin, AntiEspSettings settings) {
        this.plugin = plugin;
        this.settings = settings;
    }

    public void updateSettings(AntiEspSettings settings) {
        this.settings = settings;
    }

    public void suspicious(Player player, String reason) {
        AntiEspSettings current = settings;
        UUID key = player == null ? UNKNOWN_PLAYER : player.getUniqueId();
        long now = System.currentTimeMillis();
        boolean[] due = new boolean[1];
        // compute keeps the check and the update atomic when several packet threads report the
        // same player at once.
        lastAlertMillis.compute(key, (ignored, last) -> {
            if (last != null && now - last < current.alertCooldownMillis()) {
                return last;
            }
            due[0] = true;
            return now;
        });
        if (!due[0]) {
            return;
        }

        String name = player == null ? "unknown player" : player.getName();
        if (current.logSuspiciousPlayers()) {
            plugin.getLogger().warning("Suspicious player " + name + ": " + reason);
        }
        String message = "[Belnetec] " + name + ": " + reason;
        if (Bukkit.isPrimaryThread()) {
            notifyAdmins(message, current.adminAlertPermission());
        } else {
            plugin.getServer().getScheduler().runTask(plugin, () -> notifyAdmins(message, current.adminAlertPermission()));
        }
    }

    private void notifyAdmins(String message, String permission) {
        for (Player admin : plugin.getServer().getOnlinePlayers()) {
            if (admin.hasPermission(permission)) {
                admin.sendMessage(message);
            }
        }
    }
}
