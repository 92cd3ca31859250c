/*
 * Stand-in of CraftBukkit's server, part of the plain Paper stand-in in stubs/: the worlds world
 * and spawn, the online players, a tick-driven scheduler, event dispatch, plug-in loading and what
 * the console verbs do. It runs on the thread that created it, which counts as the main thread;
 * view distance is 2, so each player holds the 5 by 5 chunks around them.
 */
package org.bukkit.craftbukkit;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.DiscardedPayload;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundDebugSamplePacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.resources.ResourceLocation;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.block.data.CraftBlockData;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.protocol.StandInNetwork;
import org.bukkit.craftbukkit.scheduler.CraftScheduler;
import org.bukkit.craftbukkit.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class CraftServer implements Server {
    /**
     * Fixed here, where a real server reads view distance from its settings.
     */
    private static final int VIEW_DISTANCE = 2;
    private static final double MAX_MOVE_BLOCKS = 10.0D;

    private final Consumer<String> console;
    private final Path pluginsFolder;
    private final Logger logger = Logger.getAnonymousLogger();
    private final Thread mainThread = Thread.currentThread();
    private final Map<String, CraftWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, CraftPlayer> players = new LinkedHashMap<>();
    private final Set<String> operators = new HashSet<>();
    private final CraftScheduler scheduler = new CraftScheduler(logger);
    private final CraftPluginManager pluginManager = new CraftPluginManager(this);
    private final StandInNetwork network;
    private int nextEntityId = 1;

    public CraftServer(Path pluginsFolder, Consumer<String> console) {
        this.pluginsFolder = pluginsFolder;
        this.console = console;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                console.accept("[" + record.getLevel() + "] " + formatter.formatMessage(record)
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
        worlds.put("world", new CraftWorld(this, "world"));
        worlds.put("spawn", new CraftWorld(this, "spawn"));
        this.network = new StandInNetwork(this);
        pluginManager.addPlugin(StandInNetwork.PROTOCOL_LIB);
    }

    /** Loads a plug-in jar, or a classes folder, as Paper does and enables it. */
    public JavaPlugin loadPlugin(File jar) throws Exception {
        return enable(pluginManager.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()), pluginsFolder));
    }

    /** Loads the plug-in whose plugin.yml the given class loader serves, and enables it. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        return enable(pluginManager.load(loader, pluginsFolder));
    }

    private JavaPlugin enable(JavaPlugin plugin) {
        logger.info("Enabling " + plugin.getName());
        plugin.setEnabled(true);
        return plugin;
    }

    public void stop() {
        // Plug-ins are disabled in load order, whereas Bukkit disables them in reverse load order.
        for (JavaPlugin plugin : pluginManager.javaPlugins()) {
            logger.info("Disabling " + plugin.getName());
            plugin.setEnabled(false);
            scheduler.cancelTasks(plugin);
            pluginManager.unregister(plugin);
        }
    }

    public void console(String line) {
        console.accept(line);
    }

    public StandInNetwork network() {
        return network;
    }

    @Override
    public String getVersion() {
        // A fixed value; a real server reports the build it runs.
        return "1.21.4-R0.1-SNAPSHOT (MC: 1.21.4)";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot copy, whereas CraftBukkit returns an unmodifiable live view of its player
        // list.
        return List.copyOf(players.values());
    }

    @Override
    public CraftPlayer getPlayer(UUID id) {
        return players.get(id);
    }

    public CraftPlayer getPlayer(String name) {
        // Matches the whole name ignoring case and throws when nobody matches, whereas Bukkit's
        // getPlayer(String) also accepts a name prefix and returns null when nobody matches.
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(name + " is not online"));
    }

    @Override
    public Entity getEntity(UUID id) {
        Entity player = players.get(id);
        return player != null ? player : worlds.values().stream().flatMap(world -> world.entities().stream())
                .filter(entity -> entity.getUniqueId().equals(id) && entity.isValid()).findFirst().orElse(null);
    }

    public Entity entityById(World world, int id) {
        return entitiesIn((CraftWorld) world).stream().filter(entity -> entity.getEntityId() == id).findFirst().orElse(null);
    }

    public CraftWorld getWorld(String name) {
        CraftWorld world = worlds.get(name);
        if (world == null) {
            throw new IllegalArgumentException("No world " + name);
        }
        return world;
    }

    @Override
    public int getViewDistance() {
        return VIEW_DISTANCE;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public CraftScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public CraftPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public BlockData createBlockData(Material material) {
        return CraftBlockData.of(material);
    }

    public boolean isOp(String name) {
        // Operators are kept only by lowercased name and only in memory, whereas a real server
        // stores them by player profile in ops.json.
        return operators.contains(name.toLowerCase(java.util.Locale.ROOT));
    }

    public void op(String name) {
        operators.add(name.toLowerCase(java.util.Locale.ROOT));
        logger.info("Made " + name + " a server operator");
    }

    List<CraftPlayer> playersIn(World world) {
        return players.values().stream().filter(player -> player.getWorld() == world).toList();
    }

    private List<CraftEntity> entitiesIn(CraftWorld world) {
        List<CraftEntity> entities = new ArrayList<>(world.entities());
        entities.addAll(playersIn(world));
        return entities;
    }

    /** Runs ticks at 20 a second, as a server does, so time-based expiries pass too. */
    public void tick(int ticks) throws InterruptedException {
        for (int tick = 0; tick < ticks; tick++) {
            long start = System.nanoTime();
            // Only the scheduler advances; worlds, entities and players are not ticked, unlike a
            // real server.
            scheduler.tick();
            long left = 50_000_000L - (System.nanoTime() - start);
            if (left > 0) {
                Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
            }
        }
    }

    public CraftPlayer join(String name, double x, double y, double z, String worldName) {
        if (players.values().stream().anyMatch(player -> player.getName().equalsIgnoreCase(name))) {
            throw new IllegalArgumentException(name + " is already online");
        }
        CraftPlayer player = new CraftPlayer(this, nextEntityId++, name, new Location(getWorld(worldName), x, y, z));
        players.put(player.getUniqueId(), player);
        for (CraftPlayer online : players.values()) {
            online.view().tabList().put(player.getUniqueId(), name);
            player.view().tabList().put(online.getUniqueId(), online.getName());
        }
        logger.info(name + " joined the game at " + player.getLocation());
        pluginManager.callEvent(new PlayerJoinEvent(player));
        updateView(player);
        updateAllTracking(player.getWorld());
        return player;
    }

    public void quit(String name) {
        CraftPlayer player = getPlayer(name);
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        logger.info(name + " left the game");
        for (CraftPlayer online : players.values()) {
            network.send(online, new ClientboundPlayerInfoRemovePacket(List.of(player.getUniqueId())), true);
            updateTracking(online);
        }
    }

    /** The client reports a position first; the server then moves the player, unless too far. */
    public boolean move(String name, double x, double y, double z) {
        CraftPlayer player = getPlayer(name);
        if (!network.receive(player, new ServerboundMovePlayerPacket.Pos(x, y, z))) {
            return false;
        }
        Location from = player.getLocation();
        Location to = new Location(from.getWorld(), x, y, z);
        if (from.distanceSquared(to) > MAX_MOVE_BLOCKS * MAX_MOVE_BLOCKS) {
            logger.warning(name + " moved too quickly!");
            return false;
        }
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        relocate(player, to);
        return true;
    }

    public void teleport(String name, double x, double y, double z, String worldName) {
        CraftPlayer player = getPlayer(name);
        Location from = player.getLocation();
        Location to = new Location(getWorld(worldName), x, y, z);
        PlayerTeleportEvent event = new PlayerTeleportEvent(player, from, to);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        if (to.getWorld() != from.getWorld()) {
            player.setLocation(to);
            player.sentChunkKeys().clear();
            player.trackedEntities().clear();
            player.view().respawn();
            updateAllTracking(from.getWorld());
            pluginManager.callEvent(new PlayerChangedWorldEvent(player));
        }
        relocate(player, to);
    }

    private void relocate(CraftPlayer player, Location to) {
        player.setLocation(to);
        updateView(player);
        for (CraftPlayer viewer : playersIn(to.getWorld())) {
            if (viewer.trackedEntities().contains(player.getEntityId())) {
                network.send(viewer, new ClientboundTeleportEntityPacket(player.getEntityId(), to.getX(), to.getY(), to.getZ()), true);
            }
        }
        updateAllTracking(to.getWorld());
    }

    /** Starts digging: the client's action packet passes the receiving listeners. */
    public void dig(String name, int x, int y, int z) {
        network.receive(getPlayer(name), new ServerboundPlayerActionPacket(new BlockPos(x, y, z), Direction.UP,
                ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, 1));
    }

    /** Sets a block and sends it, with its block-entity data for containers, to players holding the chunk. */
    public void setBlock(int x, int y, int z, Material material, String worldName) {
        CraftWorld world = getWorld(worldName);
        world.setType(x, y, z, material);
        for (CraftPlayer player : playersIn(world)) {
            if (player.sentChunkKeys().contains(CraftWorld.chunkKey(x >> 4, z >> 4))) {
                network.send(player, new ClientboundBlockUpdatePacket(new BlockPos(x, y, z), CraftMagicNumbers.getBlock(material).defaultBlockState()), true);
                if (CraftWorld.hasBlockEntity(material)) {
                    network.send(player, new ClientboundBlockEntityDataPacket(new BlockPos(x, y, z), new CompoundTag()), true);
                }
            }
        }
    }

    public CraftEntity spawn(EntityType type, double x, double y, double z, String worldName) {
        CraftWorld world = getWorld(worldName);
        CraftEntity entity = new CraftEntity(nextEntityId++, UUID.randomUUID(), type, new Location(world, x, y, z));
        world.entities().add(entity);
        logger.info("Spawned " + type.getName() + " #" + entity.getEntityId() + " at " + entity.getLocation());
        updateAllTracking(world);
        return entity;
    }

    public void payload(String name, String channel) {
        network.send(getPlayer(name), new ClientboundCustomPayloadPacket(new DiscardedPayload(ResourceLocation.parse(channel), new byte[0])), true);
    }

    public void debugSample(String name) {
        network.send(getPlayer(name), new ClientboundDebugSamplePacket(new long[] {50L, 48L, 52L}, ClientboundDebugSamplePacket.SampleType.TICK_TIME), true);
    }

    public void light(String name, int chunkX, int chunkZ) {
        CraftPlayer player = getPlayer(name);
        network.send(player, new ClientboundLightUpdatePacket(chunkX, chunkZ, ((CraftWorld) player.getWorld()).lightData(chunkX, chunkZ)), true);
    }

    public String look(String name, int x, int y, int z) {
        CraftPlayer player = getPlayer(name);
        CraftWorld world = (CraftWorld) player.getWorld();
        return name + " sees " + player.view().blockAt(x, y, z) + (player.view().hasBlockEntity(x, y, z) ? " with block entity" : "")
                + " at " + x + " " + y + " " + z + " (server: " + world.typeAt(x, y, z) + ")";
    }

    /** Runs a plug-in command for the console, which holds every permission; shows its usage when it fails. */
    public void dispatchCommand(String line) {
        String[] words = line.trim().split("\\s+");
        // The label is looked up as typed, so case matters and aliases are unknown, whereas Bukkit
        // lowercases the label and resolves aliases; vanilla commands are not handled either.
        Command command = pluginManager.command(words[0]);
        if (command == null) {
            logger.warning("Unknown command " + words[0]);
            return;
        }
        CommandSender sender = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                console.accept(message);
            }

            @Override
            public boolean hasPermission(String permission) {
                return true;
            }
        };
        String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
        if (!pluginManager.commandOwner(words[0]).onCommand(sender, command, words[0], args)) {
            sender.sendMessage(pluginManager.usage(words[0]).replace("<command>", words[0]));
        }
    }

    /** Sends the chunks entering the player's view, nearest first, and forgets those leaving it. */
    private void updateView(CraftPlayer player) {
        CraftWorld world = (CraftWorld) player.getWorld();
        int centerX = player.getLocation().getBlockX() >> 4;
        int centerZ = player.getLocation().getBlockZ() >> 4;
        Set<Long> wanted = new LinkedHashSet<>();
        for (int ring = 0; ring <= VIEW_DISTANCE; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) {
                        wanted.add(CraftWorld.chunkKey(centerX + dx, centerZ + dz));
                    }
                }
            }
        }
        for (long key : new ArrayList<>(player.sentChunkKeys())) {
            if (!wanted.contains(key)) {
                player.sentChunkKeys().remove(key);
                player.view().forgetChunk(key);
            }
        }
        for (long key : wanted) {
            if (player.sentChunkKeys().add(key)) {
                network.send(player, world.chunkPacket((int) (key >> 32), (int) key), true);
            }
        }
    }

    private void updateAllTracking(World world) {
        playersIn(world).forEach(this::updateTracking);
    }

    /** Spawns the entities a viewer may see within view distance, and destroys the others it had. */
    public void updateTracking(CraftPlayer viewer) {
        int centerX = viewer.getLocation().getBlockX() >> 4;
        int centerZ = viewer.getLocation().getBlockZ() >> 4;
        Set<Integer> wanted = new HashSet<>();
        for (CraftEntity entity : entitiesIn((CraftWorld) viewer.getWorld())) {
            Location at = entity.getLocation();
            // Every entity type is tracked within the same square of chunks as the view, whereas a
            // real server gives each entity type its own tracking range.
            if (entity != viewer && entity.isValid() && viewer.canSee(entity)
                    && Math.abs((at.getBlockX() >> 4) - centerX) <= VIEW_DISTANCE && Math.abs((at.getBlockZ() >> 4) - centerZ) <= VIEW_DISTANCE) {
                wanted.add(entity.getEntityId());
                if (viewer.trackedEntities().add(entity.getEntityId())) {
                    network.send(viewer, new ClientboundAddEntityPacket(entity.getEntityId(), entity.getUniqueId(),
                            net.minecraft.world.entity.EntityType.byString(entity.getType().getName()).orElseThrow(), at.getX(), at.getY(), at.getZ()), true);
                }
            }
        }
        for (int id : new ArrayList<>(viewer.trackedEntities())) {
            if (!wanted.contains(id) && viewer.trackedEntities().remove(id)) {
                network.send(viewer, new ClientboundRemoveEntitiesPacket(IntArrayList.of(id)), true);
            }
        }
    }
}
