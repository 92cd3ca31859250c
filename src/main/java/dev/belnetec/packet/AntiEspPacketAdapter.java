package dev.belnetec.packet;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import dev.belnetec.alert.AdminAlertService;
import dev.belnetec.config.AntiEspSettings;
import dev.belnetec.tracking.PlayerPositionTracker;
import dev.belnetec.tracking.PlayerVisibilityState;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class AntiEspPacketAdapter extends PacketAdapter {
    private final AntiEspSettings settings;
    private final PlayerPositionTracker tracker;
    private final ChunkPacketObfuscator obfuscator;
    private final EntityHider entityHider;
    private final StructureHider structureHider;
    private final AdminAlertService alerts;

    public AntiEspPacketAdapter(Plugin plugin, AntiEspSettings settings, PlayerPositionTracker tracker,
                                ChunkPacketObfuscator obfuscator, EntityHider entityHider,
                                StructureHider structureHider, AdminAlertService alerts) {
        // HIGHEST priority makes ProtocolLib call this listener after lower-priority ones, so it
        // acts on packet contents that earlier listeners have already changed.
        super(plugin, ListenerPriority.HIGHEST, packetTypes());
        this.settings = settings;
        this.tracker = tracker;
        this.obfuscator = obfuscator;
        this.entityHider = entityHider;
        this.structureHider = structureHider;
        this.alerts = alerts;
    }

    /**
     * The adapter receives only the types in this list, so any packet type handled below must also
     * be added here, either directly or through the hiders' exported type lists.
     */
    private static PacketType[] packetTypes() {
        List<PacketType> types = new ArrayList<>(List.of(
                PacketType.Play.Server.MAP_CHUNK,
                PacketType.Play.Server.LIGHT_UPDATE,
                PacketType.Play.Server.BLOCK_CHANGE,
                PacketType.Play.Server.MULTI_BLOCK_CHANGE,
                PacketType.Play.Server.TILE_ENTITY_DATA,
                PacketType.Play.Client.BLOCK_DIG,
                PacketType.Play.Client.POSITION,
                PacketType.Play.Client.POSITION_LOOK
        ));
        types.addAll(EntityHider.PACKET_TYPES);
        types.addAll(EntityHider.TAB_LIST_PACKET_TYPES);
        types.addAll(StructureHider.PACKET_TYPES);
        return types.toArray(PacketType[]::new);
    }

    @Override
    public void onPacketSending(PacketEvent event) {
        Player player = event.getPlayer();
        // Packets with no player attached pass through unchanged.
        if (player == null) return;
        PacketType type = event.getPacketType();
        if (settings.isWorldDisabled(player.getWorld().getName())) return;

        // Structure and tab-list packets are dispatched before the state lookup, so they are
        // handled even when the player has no tracked state yet.
        if (StructureHider.isStructurePacket(type)) {
            structureHider.handlePacket(event);
            return;
        }

        if (EntityHider.isTabListPacket(type)) {
            entityHider.handleTabListPacket(event);
            return;
        }

        PlayerVisibilityState state = tracker.getState(player);
        // A missing state is created on the spot only on the main thread. On any other thread the
        // method returns early and leaves the packet unmodified.
        if (state == null && Bukkit.isPrimaryThread()) {
            state = tracker.trackNow(player);
        }
        if (state == null) return;

        if (type == PacketType.Play.Server.MAP_CHUNK) {
            obfuscator.handleMapChunk(event, state);
        } else if (type == PacketType.Play.Server.LIGHT_UPDATE) {
            obfuscator.handleLightUpdate(event, state);
        } else if (type == PacketType.Play.Server.BLOCK_CHANGE) {
            obfuscator.handleBlockChange(event, state);
        } else if (type == PacketType.Play.Server.MULTI_BLOCK_CHANGE) {
            obfuscator.handleMultiBlockChange(event, state);
        } else if (type == PacketType.Play.Server.TILE_ENTITY_DATA) {
            obfuscator.handleTileEntityData(event, state);
        } else if (EntityHider.isEntityPacket(type)) {
            entityHider.handleEntityPacket(event, state);
        }
    }

    @Override
    public void onPacketReceiving(PacketEvent event) {
        PacketType type = event.getPacketType();
        Player player = event.getPlayer();
        // Unlike the sending path, a null player does not return here. Only a non-null player in a
        // disabled world is skipped.
        if (player != null && settings.isWorldDisabled(player.getWorld().getName())) {
            return;
        }
        // Dig packets always return after this block, so the freecam setting below never applies
        // to them.
        if (type == PacketType.Play.Client.BLOCK_DIG) {
            PlayerVisibilityState state = tracker.getState(player);
            if (state == null && Bukkit.isPrimaryThread()) {
                state = tracker.trackNow(player);
            }
            if (state != null) {
                obfuscator.handleBlockDig(event, state);
            }
            return;
        }

        // Freecam checks are opt-in. With the setting off, movement packets are ignored entirely.
        if (!settings.freecamDetection()) return;
        if (type != PacketType.Play.Client.POSITION && type != PacketType.Play.Client.POSITION_LOOK) return;

        PacketContainer packet = event.getPacket();
        // The first three double fields are read as x, y and z. Packets with fewer than three
        // doubles are skipped instead of being read out of range.
        if (packet.getDoubles().size() < 3) return;

        double x = packet.getDoubles().read(0);
        double y = packet.getDoubles().read(1);
        double z = packet.getDoubles().read(2);
        boolean acceptable = tracker.validateIncomingPosition(player, x, y, z);
        // The position packet itself is not cancelled here. Only a rejected position leads to the
        // alert.
        if (!acceptable) {
            alerts.suspicious(player, "new chunk packets temporarily blocked after invalid position report");
        }
    }
}
