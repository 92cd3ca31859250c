/*
 * The network of the plain Paper stand-in in stubs/, with ProtocolLib's host side: it binds the
 * stand-in packet classes in ProtocolLib's registry, installs the ProtocolLib manager once per JVM
 * and passes every packet through the listeners that plug-ins register, in priority order, before
 * the client view applies it. The manager answers only the methods plug-ins call here and always
 * acts on the running server.
 */
package org.bukkit.craftbukkit.protocol;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.injector.packet.PacketRegistry;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundDebugSamplePacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Packets reach listeners only when code here calls send or receive, not from a connection
 * pipeline as under ProtocolLib on Paper, and a delivered packet is applied to the player's client
 * view instead of being written out.
 */
public final class StandInNetwork {
    /** The plug-in that plugin.yml files name as ProtocolLib. */
    public static final Plugin PROTOCOL_LIB = new Plugin() {
        @Override
        public String getName() {
            return "ProtocolLib";
        }

        @Override
        public Server getServer() {
            return Bukkit.getServer();
        }

        @Override
        public Logger getLogger() {
            return Bukkit.getServer().getLogger();
        }

        @Override
        public boolean isEnabled() {
            // Reports enabled at every call, where a real plug-in's answer follows its enabling
            // and disabling.
            return true;
        }
    };

    private static final Map<Class<?>, PacketType> TYPES = Map.ofEntries(
            Map.entry(ClientboundLevelChunkWithLightPacket.class, PacketType.Play.Server.MAP_CHUNK),
            Map.entry(ClientboundLightUpdatePacket.class, PacketType.Play.Server.LIGHT_UPDATE),
            Map.entry(ClientboundBlockUpdatePacket.class, PacketType.Play.Server.BLOCK_CHANGE),
            Map.entry(ClientboundSectionBlocksUpdatePacket.class, PacketType.Play.Server.MULTI_BLOCK_CHANGE),
            Map.entry(ClientboundBlockEntityDataPacket.class, PacketType.Play.Server.TILE_ENTITY_DATA),
            Map.entry(ClientboundAddEntityPacket.class, PacketType.Play.Server.SPAWN_ENTITY),
            Map.entry(ClientboundRemoveEntitiesPacket.class, PacketType.Play.Server.ENTITY_DESTROY),
            Map.entry(ClientboundTeleportEntityPacket.class, PacketType.Play.Server.ENTITY_TELEPORT),
            Map.entry(ClientboundPlayerInfoRemovePacket.class, PacketType.Play.Server.PLAYER_INFO_REMOVE),
            Map.entry(ClientboundCustomPayloadPacket.class, PacketType.Play.Server.CUSTOM_PAYLOAD),
            Map.entry(ClientboundDebugSamplePacket.class, PacketType.Play.Server.DEBUG_SAMPLE),
            Map.entry(ServerboundPlayerActionPacket.class, PacketType.Play.Client.BLOCK_DIG),
            Map.entry(ServerboundMovePlayerPacket.Pos.class, PacketType.Play.Client.POSITION),
            Map.entry(ServerboundMovePlayerPacket.PosRot.class, PacketType.Play.Client.POSITION_LOOK));

    private static ProtocolManager manager;

    private final CraftServer server;
    private final List<PacketListener> listeners = new CopyOnWriteArrayList<>();

    public StandInNetwork(CraftServer server) {
        this.server = server;
        install();
    }

    private static synchronized void install() {
        if (manager != null) {
            return;
        }
        TYPES.forEach(Registry::bind);
        manager = (ProtocolManager) Proxy.newProxyInstance(StandInNetwork.class.getClassLoader(), new Class<?>[] {ProtocolManager.class},
                (proxy, method, args) -> method.getDeclaringClass() == Object.class
                        ? method.invoke(StandInNetwork.class, args)
                        : ((CraftServer) Bukkit.getServer()).network().answer(method, args));
        Library.install(manager);
    }

    private Object answer(Method method, Object[] args) {
        switch (method.getName()) {
            case "addPacketListener" -> listeners.add((PacketListener) args[0]);
            case "removePacketListener" -> listeners.remove((PacketListener) args[0]);
            case "removePacketListeners" -> listeners.removeIf(listener -> listener.getPlugin() == args[0]);
            case "createPacket" -> {
                return new PacketContainer((PacketType) args[0]);
            }
            case "sendServerPacket" -> deliver((CraftPlayer) args[0], (PacketContainer) args[1], args.length < 3 || (Boolean) args[2]);
            case "getEntityFromID" -> {
                return server.entityById((World) args[0], (Integer) args[1]);
            }
            default -> throw new UnsupportedOperationException("The stand-in server does not answer " + method.getName());
        }
        return null;
    }

    public int listenerCount() {
        return listeners.size();
    }

    /** Sends a server packet to a player; with filters it first passes the sending listeners. */
    public void send(CraftPlayer player, Object packet, boolean filters) {
        deliver(player, new PacketContainer(TYPES.get(packet.getClass()), packet), filters);
    }

    private void deliver(CraftPlayer player, PacketContainer packet, boolean filters) {
        if (!player.isOnline()) {
            return;
        }
        String type = packet.getType().name();
        if (filters) {
            PacketEvent event = PacketEvent.fromServer(this, packet, player);
            for (PacketListener listener : listeners(packet.getType(), true)) {
                try {
                    listener.onPacketSending(event);
                } catch (RuntimeException ex) {
                    server.getLogger().log(Level.WARNING, listener.getPlugin().getName() + " failed on " + type, ex);
                }
            }
            if (event.isCancelled()) {
                server.console(player.getName() + " x " + type);
                return;
            }
            packet = event.getPacket();
        }
        server.console(player.getName() + " <- " + type + " " + packet.getHandle());
        player.view().apply(packet.getHandle());
    }

    /** Passes a client packet through the receiving listeners; false when one cancelled it. */
    public boolean receive(Player player, Object packet) {
        PacketEvent event = PacketEvent.fromClient(this, new PacketContainer(TYPES.get(packet.getClass()), packet), player);
        String type = event.getPacketType().name();
        for (PacketListener listener : listeners(event.getPacketType(), false)) {
            try {
                listener.onPacketReceiving(event);
            } catch (RuntimeException ex) {
                server.getLogger().log(Level.WARNING, listener.getPlugin().getName() + " failed on " + type, ex);
            }
        }
        server.console(player.getName() + (event.isCancelled() ? " x " + type : " -> " + type + " " + packet));
        return !event.isCancelled();
    }

    private List<PacketListener> listeners(PacketType type, boolean sending) {
        return listeners.stream()
                .filter(listener -> (sending ? listener.getSendingWhitelist() : listener.getReceivingWhitelist()).getTypes().contains(type))
                .sorted(Comparator.comparing(listener -> (sending ? listener.getSendingWhitelist() : listener.getReceivingWhitelist()).getPriority()))
                .toList();
    }

    /** Binds a stand-in packet class to its type in ProtocolLib's registry. */
    private static final class Registry extends PacketRegistry {
        static void bind(Class<?> packetClass, PacketType type) {
            isSupported(type);
            REGISTER.registerPacket(type, packetClass, type.getSender(), null);
        }
    }

    /** Installs the manager through ProtocolLib's own start-up hook. */
    private static final class Library extends ProtocolLibrary {
        static void install(ProtocolManager manager) {
            init(PROTOCOL_LIB, null, manager, null, getErrorReporter());
        }
    }
}
