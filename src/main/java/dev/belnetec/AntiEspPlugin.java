/*
 * Starts the plug-in: loads config.yml, creates every service with the ProtocolLib manager, joins
 * them, registers the Bukkit listeners and the packet adapter and starts the repeating tasks.
 * /belnetec reload re-reads config.yml and hands the new settings to every service; the packet
 * adapter and the chunk obfuscator keep final settings, so they are built anew. Stopping cancels
 * the tasks, shows everything that was hidden and removes this plug-in's packet listeners.
 */
package dev.belnetec;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;

import dev.belnetec.alert.AdminAlertService;
import dev.belnetec.config.AntiEspSettings;
import dev.belnetec.packet.AntiEspPacketAdapter;
import dev.belnetec.packet.BlockStateIdResolver;
import dev.belnetec.packet.ChunkPacketObfuscator;
import dev.belnetec.packet.EntityHider;
import dev.belnetec.packet.EspDecoyService;
import dev.belnetec.packet.StructureHider;
import dev.belnetec.packet.UndergroundChunkMasker;
import dev.belnetec.tracking.PlayerPositionTracker;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class AntiEspPlugin extends JavaPlugin {
    private ProtocolManager protocolManager;
    private AntiEspSettings settings;
    private AdminAlertService alerts;
    private PlayerPositionTracker tracker;
    private UndergroundChunkMasker undergroundChunkMasker;
    private EntityHider entityHider;
    private StructureHider structureHider;
    private EspDecoyService espDecoyService;
    private AntiEspPacketAdapter packetAdapter;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        this.settings = AntiEspSettings.load(this);
        this.protocolManager = ProtocolLibrary.getProtocolManager();

        this.alerts = new AdminAlertService(this, settings);
        this.tracker = new PlayerPositionTracker(this, settings, alerts);
        this.undergroundChunkMasker = new UndergroundChunkMasker(this, protocolManager, settings, tracker);
        this.entityHider = new EntityHider(this, settings, tracker);
        this.structureHider = new StructureHider(settings);
        this.espDecoyService = new EspDecoyService(this, protocolManager, settings, tracker);
        this.packetAdapter = createPacketAdapter();

        PluginManager pluginManager = getServer().getPluginManager();
        pluginManager.registerEvents(tracker, this);
        pluginManager.registerEvents(undergroundChunkMasker, this);
        pluginManager.registerEvents(entityHider, this);
        protocolManager.addPacketListener(packetAdapter);

        entityHider.start();
        espDecoyService.start();
        // Players already online (after a plug-in reload) get their state now rather than on
        // their next move.
        tracker.rebuildAllOnlinePlayers();
        getLogger().info("Enabled with deepslate-y-level " + settings.deepslateYLevel()
                + " and obfuscation-block " + settings.obfuscationBlock() + ".");
    }

    @Override
    public void onDisable() {
        // Nothing was created when enabling failed before the manager was looked up.
        if (protocolManager == null) {
            return;
        }
        // The listeners go first, so the entities shown below are not hidden again by the adapter.
        protocolManager.removePacketListeners(this);
        entityHider.shutdown();
        espDecoyService.shutdown();
        undergroundChunkMasker.shutdown();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) {
            return false;
        }
        reloadConfig();
        this.settings = AntiEspSettings.load(this);
        alerts.updateSettings(settings);
        tracker.updateSettings(settings);
        undergroundChunkMasker.updateSettings(settings);
        entityHider.updateSettings(settings);
        structureHider.updateSettings(settings);
        espDecoyService.updateSettings(settings);
        protocolManager.removePacketListener(packetAdapter);
        this.packetAdapter = createPacketAdapter();
        protocolManager.addPacketListener(packetAdapter);
        sender.sendMessage("Belnetec configuration reloaded.");
        return true;
    }

    private AntiEspPacketAdapter createPacketAdapter() {
        BlockStateIdResolver stateIdResolver = new BlockStateIdResolver(settings.obfuscationBlock());
        ChunkPacketObfuscator obfuscator = new ChunkPacketObfuscator(settings, stateIdResolver, alerts, this, undergroundChunkMasker);
        return new AntiEspPacketAdapter(this, settings, tracker, obfuscator, entityHider, structureHider, alerts);
    }
}
