package dev.belnetec.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Instances come only from load, since the constructor is private; accessors return stored values
 * directly, and the three collections are unmodifiable copies.
 */
public final class AntiEspSettings {
    private final int deepslateYLevel;
    private final int undergroundChunkRadius;
    /**
     * Holds world names trimmed and lower-cased with Locale.ROOT, so isWorldDisabled must
     * lower-case its argument the same way for lookups to match.
     */
    private final Set<String> disabledWorlds;
    private final Material obfuscationBlock;

    private final boolean mapChunkObfuscation;
    private final boolean postChunkMasking;
    /**
     * Clamped to 0..20 by load; a configured 40 becomes 20 and a negative value becomes 0.
     */
    private final long postChunkMaskDelayTicks;
    private final int postChunkMaskSectionsPerTick;
    private final int postChunkMaskLayersPerStep;
    /**
     * Either Long.MAX_VALUE, meaning no per-tick time limit, or at least 100_000 nanoseconds as
     * computed in load.
     */
    private final long postChunkMaskTickBudgetNanos;
    private final int postChunkMaskMaxQueuedChunksPerPlayer;
    private final int nearbyRevealRadiusBlocks;
    private final int nearbyRevealVerticalRadiusBlocks;
    private final long nearbyRevealMillis;
    private final boolean amethystClusterHider;
    private final int amethystClusterRenderDistanceBlocks;
    private final int amethystClusterScanMinY;
    private final int amethystClusterScanMaxY;
    /**
     * Guaranteed by load to be a block material and never one of the six materials listed in
     * isProtectedAmethystMaterial.
     */
    private final Material amethystClusterObfuscationBlock;
    private final int localMiningRevealRadiusBlocks;
    private final long localMiningRevealMillis;
    private final boolean freecamDetection;
    private final boolean entityHider;
    private final int entityHiderRadiusBlocks;
    private final long entityHiderIntervalTicks;
    private final int entityHiderPlayersPerTick;
    private final boolean playerHider;
    private final int playerHiderDistanceBlocks;
    private final long playerHiderCacheMillis;
    private final boolean espDecoys;
    private final long espDecoyIntervalTicks;
    private final int espDecoysPerPlayer;
    private final long espDecoyLifetimeMillis;
    private final int espDecoyMinDistanceBlocks;
    private final int espDecoyMaxDistanceBlocks;
    /**
     * Never empty and never contains EntityType.PLAYER; load falls back to ARMOR_STAND alone when
     * no usable entry remains.
     */
    private final List<EntityType> espDecoyTypes;
    private final boolean fakeBlockDecoys;
    private final long fakeBlockDecoyIntervalTicks;
    private final int fakeBlockDecoysPerPlayer;
    private final int fakeBlockDecoyMaxActivePerPlayer;
    private final long fakeBlockDecoyLifetimeMillis;
    private final int fakeBlockDecoyRevealDistanceBlocks;
    private final int fakeBlockDecoyMinDistanceBlocks;
    private final int fakeBlockDecoyMaxDistanceBlocks;
    private final int fakeBlockDecoyMinY;
    private final int fakeBlockDecoyMaxY;
    private final int fakeBlockDecoySpawnAttempts;
    /**
     * Never empty; every entry is a non-air block material and none is an amethyst material from
     * isProtectedAmethystMaterial.
     */
    private final List<Material> fakeBlockDecoyMaterials;
    private final boolean structureHider;
    private final boolean structureHiderBlockDebugPayloads;
    private final boolean logSuspiciousPlayers;
    private final String adminAlertPermission;
    private final int chunkDistanceMargin;
    private final double movementDesyncThreshold;
    private final long movementQuarantineMillis;
    private final long alertCooldownMillis;

    /**
     * Receives values that load has already validated and clamped, and performs no checks of its
     * own apart from the defensive copies of the three collections.
     */
    private AntiEspSettings(
            int deepslateYLevel,
            int undergroundChunkRadius,
            Set<String> disabledWorlds,
            Material obfuscationBlock,
            boolean mapChunkObfuscation,
            boolean postChunkMasking,
            long postChunkMaskDelayTicks,
            int postChunkMaskSectionsPerTick,
            int postChunkMaskLayersPerStep,
            long postChunkMaskTickBudgetNanos,
            int postChunkMaskMaxQueuedChunksPerPlayer,
            int nearbyRevealRadiusBlocks,
            int nearbyRevealVerticalRadiusBlocks,
            long nearbyRevealMillis,
            boolean amethystClusterHider,
            int amethystClusterRenderDistanceBlocks,
            int amethystClusterScanMinY,
            int amethystClusterScanMaxY,
            Material amethystClusterObfuscationBlock,
            int localMiningRevealRadiusBlocks,
            long localMiningRevealMillis,
            boolean freecamDetection,
            boolean entityHider,
            int entityHiderRadiusBlocks,
            long entityHiderIntervalTicks,
            int entityHiderPlayersPerTick,
            boolean playerHider,
            int playerHiderDistanceBlocks,
            long playerHiderCacheMillis,
            boolean espDecoys,
            long espDecoyIntervalTicks,
            int espDecoysPerPlayer,
            long espDecoyLifetimeMillis,
            int espDecoyMinDistanceBlocks,
            int espDecoyMaxDistanceBlocks,
            List<EntityType> espDecoyTypes,
            boolean fakeBlockDecoys,
            long fakeBlockDecoyIntervalTicks,
            int fakeBlockDecoysPerPlayer,
            int fakeBlockDecoyMaxActivePerPlayer,
            long fakeBlockDecoyLifetimeMillis,
            int fakeBlockDecoyRevealDistanceBlocks,
            int fakeBlockDecoyMinDistanceBlocks,
            int fakeBlockDecoyMaxDistanceBlocks,
            int fakeBlockDecoyMinY,
            int fakeBlockDecoyMaxY,
            int fakeBlockDecoySpawnAttempts,
            List<Material> fakeBlockDecoyMaterials,
            boolean structureHider,
            boolean structureHiderBlockDebugPayloads,
            boolean logSuspiciousPlayers,
            String adminAlertPermission,
            int chunkDistanceMargin,
            double movementDesyncThreshold,
            long movementQuarantineMillis,
            long alertCooldownMillis
    ) {
        this.deepslateYLevel = deepslateYLevel;
        this.undergroundChunkRadius = undergroundChunkRadius;
        // Set.copyOf yields an unmodifiable set and throws on null elements; loadDisabledWorlds
        // never adds null, so the copy succeeds.
        this.disabledWorlds = Set.copyOf(disabledWorlds);
        this.obfuscationBlock = obfuscationBlock;
        this.mapChunkObfuscation = mapChunkObfuscation;
        this.postChunkMasking = postChunkMasking;
        this.postChunkMaskDelayTicks = postChunkMaskDelayTicks;
        this.postChunkMaskSectionsPerTick = postChunkMaskSectionsPerTick;
        this.postChunkMaskLayersPerStep = postChunkMaskLayersPerStep;
        this.postChunkMaskTickBudgetNanos = postChunkMaskTickBudgetNanos;
        this.postChunkMaskMaxQueuedChunksPerPlayer = postChunkMaskMaxQueuedChunksPerPlayer;
        this.nearbyRevealRadiusBlocks = nearbyRevealRadiusBlocks;
        this.nearbyRevealVerticalRadiusBlocks = nearbyRevealVerticalRadiusBlocks;
        this.nearbyRevealMillis = nearbyRevealMillis;
        this.amethystClusterHider = amethystClusterHider;
        this.amethystClusterRenderDistanceBlocks = amethystClusterRenderDistanceBlocks;
        this.amethystClusterScanMinY = amethystClusterScanMinY;
        this.amethystClusterScanMaxY = amethystClusterScanMaxY;
        this.amethystClusterObfuscationBlock = amethystClusterObfuscationBlock;
        this.localMiningRevealRadiusBlocks = localMiningRevealRadiusBlocks;
        this.localMiningRevealMillis = localMiningRevealMillis;
        this.freecamDetection = freecamDetection;
        this.entityHider = entityHider;
        this.entityHiderRadiusBlocks = entityHiderRadiusBlocks;
        this.entityHiderIntervalTicks = entityHiderIntervalTicks;
        this.entityHiderPlayersPerTick = entityHiderPlayersPerTick;
        this.playerHider = playerHider;
        this.playerHiderDistanceBlocks = playerHiderDistanceBlocks;
        this.playerHiderCacheMillis = playerHiderCacheMillis;
        this.espDecoys = espDecoys;
        this.espDecoyIntervalTicks = espDecoyIntervalTicks;
        this.espDecoysPerPlayer = espDecoysPerPlayer;
        this.espDecoyLifetimeMillis = espDecoyLifetimeMillis;
        this.espDecoyMinDistanceBlocks = espDecoyMinDistanceBlocks;
        this.espDecoyMaxDistanceBlocks = espDecoyMaxDistanceBlocks;
        // List.copyOf keeps order and duplicates but makes the list unmodifiable, so callers of
        // espDecoyTypes cannot alter the stored types.
        this.espDecoyTypes = List.copyOf(espDecoyTypes);
        this.fakeBlockDecoys = fakeBlockDecoys;
        this.fakeBlockDecoyIntervalTicks = fakeBlockDecoyIntervalTicks;
        this.fakeBlockDecoysPerPlayer = fakeBlockDecoysPerPlayer;
        this.fakeBlockDecoyMaxActivePerPlayer = fakeBlockDecoyMaxActivePerPlayer;
        this.fakeBlockDecoyLifetimeMillis = fakeBlockDecoyLifetimeMillis;
        this.fakeBlockDecoyRevealDistanceBlocks = fakeBlockDecoyRevealDistanceBlocks;
        this.fakeBlockDecoyMinDistanceBlocks = fakeBlockDecoyMinDistanceBlocks;
        this.fakeBlockDecoyMaxDistanceBlocks = fakeBlockDecoyMaxDistanceBlocks;
        this.fakeBlockDecoyMinY = fakeBlockDecoyMinY;
        this.fakeBlockDecoyMaxY = fakeBlockDecoyMaxY;
        this.fakeBlockDecoySpawnAttempts = fakeBlockDecoySpawnAttempts;
        // Same unmodifiable copy as espDecoyTypes; duplicates from the config survive, which can
        // weight a material more heavily if a consumer picks by index.
        this.fakeBlockDecoyMaterials = List.copyOf(fakeBlockDecoyMaterials);
        this.structureHider = structureHider;
        this.structureHiderBlockDebugPayloads = structureHiderBlockDebugPayloads;
        this.logSuspiciousPlayers = logSuspiciousPlayers;
        this.adminAlertPermission = adminAlertPermission;
        this.chunkDistanceMargin = chunkDistanceMargin;
        this.movementDesyncThreshold = movementDesyncThreshold;
        this.movementQuarantineMillis = movementQuarantineMillis;
        this.alertCooldownMillis = alertCooldownMillis;
    }

    /**
     * Builds a settings instance from plugin.getConfig(): block names are resolved and validated
     * first, the map-chunk gate and time budget are derived next, and every remaining key is read,
     * defaulted and clamped inline as a constructor argument.
     */
    public static AntiEspSettings load(JavaPlugin plugin) {
        FileConfiguration config = plugin.getConfig();
        String obfuscationBlockName = config.getString("obfuscation-block", "STONE");
        // matchMaterial returns null for an unknown name; the null guard also covers getString
        // yielding null, so either way the lookup starts from "STONE".
        Material obfuscationBlock = Material.matchMaterial(obfuscationBlockName == null ? "STONE" : obfuscationBlockName);
        // isBlock rejects item-only materials, so a configured DIAMOND resolves but is replaced by
        // STONE with a warning.
        if (obfuscationBlock == null || !obfuscationBlock.isBlock()) {
            plugin.getLogger().warning("Invalid obfuscation-block in config.yml. Falling back to STONE.");
            obfuscationBlock = Material.STONE;
        }

        String amethystBlockName = config.getString("amethyst-cluster-obfuscation-block", "STONE");
        Material amethystObfuscationBlock = Material.matchMaterial(amethystBlockName == null ? "STONE" : amethystBlockName);
        if (amethystObfuscationBlock == null || !amethystObfuscationBlock.isBlock()) {
            plugin.getLogger().warning("Invalid amethyst-cluster-obfuscation-block in config.yml. Falling back to STONE.");
            amethystObfuscationBlock = Material.STONE;
        } else if (isProtectedAmethystMaterial(amethystObfuscationBlock)) {
            plugin.getLogger().warning("amethyst-cluster-obfuscation-block may not be an amethyst material. Falling back to STONE so real amethyst is not leaked to ESP clients.");
            amethystObfuscationBlock = Material.STONE;
        }

        boolean mapChunkEnabled = config.getBoolean("map-chunk-obfuscation", false);
        boolean unsafeMapChunkAllowed = config.getBoolean("allow-unsafe-map-chunk-obfuscation", false);
        // Both flags must be true: enabled without the allow flag yields false and a warning,
        // while the allow flag alone yields false silently.
        boolean mapChunkObfuscation = mapChunkEnabled && unsafeMapChunkAllowed;
        if (mapChunkEnabled && !unsafeMapChunkAllowed) {
            plugin.getLogger().warning("map-chunk-obfuscation is disabled by safety gate to prevent client kicks. Set allow-unsafe-map-chunk-obfuscation: true only if you accept disconnect risk.");
        }

        // A non-positive budget means no per-tick time limit.
        double budgetMillis = config.getDouble("post-chunk-mask-budget-ms", 0.75D);
        // Example: 0.75 ms becomes 750_000 ns; 0.05 ms rounds to 50_000 ns and is raised to the
        // 100_000 ns floor; 0 or -1 becomes Long.MAX_VALUE.
        long budgetNanos = budgetMillis <= 0.0D
                ? Long.MAX_VALUE
                : Math.max(100_000L, Math.round(budgetMillis * 1_000_000.0D));

        // Arguments are positional and must follow the constructor's parameter order exactly; many
        // neighbours share a type, so a swap still compiles. Math.min(hi, Math.max(lo, v)) clamps
        // v into lo..hi, for example sections-per-tick 10 becomes 4 and 0 becomes 1. A lone
        // Math.max sets only a floor, such as entity-hider-radius 10 becoming 32.
        // deepslate-y-level and both min/max Y pairs are taken as read with no bounds.
        return new AntiEspSettings(
                config.getInt("deepslate-y-level", 16),
                Math.max(0, config.getInt("underground-chunk-radius", 0)),
                loadDisabledWorlds(config),
                obfuscationBlock,
                mapChunkObfuscation,
                config.getBoolean("post-chunk-mask", true),
                Math.min(20L, Math.max(0L, config.getLong("post-chunk-mask-delay-ticks", 0L))),
                Math.min(4, Math.max(1, config.getInt("post-chunk-mask-sections-per-tick", 1))),
                Math.min(16, Math.max(1, config.getInt("post-chunk-mask-layers-per-step", 2))),
                budgetNanos,
                Math.min(128, Math.max(16, config.getInt("post-chunk-mask-max-queued-chunks-per-player", 64))),
                Math.min(8, Math.max(0, config.getInt("nearby-reveal-radius-blocks", 5))),
                Math.min(6, Math.max(1, config.getInt("nearby-reveal-vertical-radius-blocks", 3))),
                Math.max(1000L, config.getLong("nearby-reveal-ms", 4000L)),
                config.getBoolean("amethyst-cluster-hider", false),
                Math.min(3, Math.max(1, config.getInt("amethyst-cluster-render-distance-blocks", 2))),
                config.getInt("amethyst-cluster-scan-min-y", -64),
                config.getInt("amethyst-cluster-scan-max-y", 64),
                amethystObfuscationBlock,
                Math.max(0, config.getInt("local-mining-reveal-radius-blocks", 0)),
                Math.max(250L, config.getLong("local-mining-reveal-ms", 1500L)),
                config.getBoolean("freecam-detection", true),
                config.getBoolean("entity-hider", true),
                Math.max(32, config.getInt("entity-hider-radius-blocks", 160)),
                Math.max(1L, config.getLong("entity-hider-interval-ticks", 1L)),
                Math.max(1, config.getInt("entity-hider-players-per-tick", 2)),
                config.getBoolean("player-hider", true),
                Math.max(16, config.getInt("player-hider-distance-blocks", 96)),
                Math.max(50L, config.getLong("player-hider-cache-ms", 150L)),
                config.getBoolean("esp-decoys", true),
                Math.max(10L, config.getLong("esp-decoy-interval-ticks", 40L)),
                Math.min(4, Math.max(0, config.getInt("esp-decoys-per-player", 2))),
                Math.max(1000L, config.getLong("esp-decoy-lifetime-ms", 5000L)),
                Math.max(12, config.getInt("esp-decoy-min-distance-blocks", 24)),
                Math.max(16, config.getInt("esp-decoy-max-distance-blocks", 96)),
                loadDecoyTypes(config, plugin),
                config.getBoolean("fake-block-decoys", false),
                Math.max(20L, config.getLong("fake-block-decoy-interval-ticks", 20L)),
                Math.min(12, Math.max(0, config.getInt("fake-block-decoys-per-player", 8))),
                Math.min(96, Math.max(0, config.getInt("fake-block-decoy-max-active-per-player", 64))),
                Math.max(5000L, config.getLong("fake-block-decoy-lifetime-ms", 30000L)),
                Math.min(16, Math.max(2, config.getInt("fake-block-decoy-reveal-distance-blocks", 7))),
                Math.max(6, config.getInt("fake-block-decoy-min-distance-blocks", 10)),
                Math.max(16, config.getInt("fake-block-decoy-max-distance-blocks", 128)),
                config.getInt("fake-block-decoy-min-y", -64),
                config.getInt("fake-block-decoy-max-y", 15),
                Math.min(64, Math.max(4, config.getInt("fake-block-decoy-spawn-attempts", 24))),
                loadFakeBlockDecoyMaterials(config, plugin),
                config.getBoolean("structure-hider", true),
                config.getBoolean("structure-hider-block-debug-payloads", true),
                config.getBoolean("log-suspicious-players", true),
                config.getString("admin-alert-permission", "belnetec.alerts"),
                Math.max(0, config.getInt("chunk-distance-margin", 2)),
                Math.max(4.0D, config.getDouble("movement-desync-threshold", 48.0D)),
                Math.max(250L, config.getLong("movement-quarantine-ms", 3000L)),
                Math.max(500L, config.getLong("alert-cooldown-ms", 5000L))
        );
    }

    /**
     * isSet separates a missing key, which yields the defaults "spawn" and "afk", from an explicit
     * list; an explicit empty list disables no world.
     */
    private static Set<String> loadDisabledWorlds(FileConfiguration configuration) {
        List<String> worldNames = configuration.isSet("disabled-worlds")
                ? configuration.getStringList("disabled-worlds")
                : List.of("spawn", "afk");
        // A set collapses duplicates, so " Spawn " and "spawn" end up as one entry.
        Set<String> names = new HashSet<>();
        for (String worldName : worldNames) {
            // Null and blank entries are dropped without a warning.
            if (worldName != null && !worldName.isBlank()) {
                // Example: " AFK " is stored as "afk".
                names.add(worldName.trim().toLowerCase(Locale.ROOT));
            }
        }
        return names;
    }

    /**
     * Resolves entity type names with EntityType.valueOf after trimming and upper-casing, so
     * "zombie" becomes ZOMBIE; a missing key uses four default types.
     */
    private static List<EntityType> loadDecoyTypes(FileConfiguration configuration, JavaPlugin plugin) {
        List<String> typeNames = configuration.isSet("esp-decoy-types")
                ? configuration.getStringList("esp-decoy-types")
                : List.of("ARMOR_STAND", "ZOMBIE", "SKELETON", "CREEPER");
        List<EntityType> types = new ArrayList<>();
        for (String typeName : typeNames) {
            if (typeName == null || typeName.isBlank()) {
                continue;
            }
            try {
                // valueOf needs the exact enum constant name, so a misspelling such as "zombi"
                // throws IllegalArgumentException and lands in the catch.
                EntityType type = EntityType.valueOf(typeName.trim().toUpperCase(Locale.ROOT));
                // PLAYER is dropped silently, with no warning, unlike an unknown name.
                if (type != EntityType.PLAYER) {
                    types.add(type);
                }
            } catch (IllegalArgumentException ex) {
                // The {0} placeholder is filled with the raw, untrimmed entry by
                // java.util.logging's parameter formatting; the loop then moves to the next entry.
                plugin.getLogger().log(Level.WARNING, "Invalid esp-decoy-types entry {0}. Ignoring it.", typeName);
            }
        }
        // Returns the mutable working list, which the constructor copies; ARMOR_STAND alone is
        // used when every entry was blank, invalid or PLAYER, or when the list was set empty.
        return types.isEmpty() ? List.of(EntityType.ARMOR_STAND) : types;
    }

    /**
     * Builds the fake-block decoy material list; a missing key falls back to the built-in names
     * below, which pass through the same validation as user entries.
     */
    private static List<Material> loadFakeBlockDecoyMaterials(FileConfiguration configuration, JavaPlugin plugin) {
        List<String> materialNames = configuration.isSet("fake-block-decoy-types")
                ? configuration.getStringList("fake-block-decoy-types")
                : List.of(
                        "DIAMOND_ORE",
                        "DEEPSLATE_DIAMOND_ORE",
                        "EMERALD_ORE",
                        "DEEPSLATE_EMERALD_ORE",
                        "ANCIENT_DEBRIS",
                        "GOLD_ORE",
                        "DEEPSLATE_GOLD_ORE",
                        "LAPIS_ORE",
                        "DEEPSLATE_LAPIS_ORE",
                        "REDSTONE_ORE",
                        "DEEPSLATE_REDSTONE_ORE",
                        "CHEST",
                        "TRAPPED_CHEST",
                        "ENDER_CHEST",
                        "BARREL",
                        "SPAWNER",
                        "TRIAL_SPAWNER",
                        "VAULT",
                        "SHULKER_BOX"
                );
        List<Material> materials = new ArrayList<>();
        for (String materialName : materialNames) {
            if (materialName == null || materialName.isBlank()) {
                continue;
            }
            // Upper-casing before matchMaterial means lower-case names such as "chest" resolve; a
            // default name the running server's Material does not know is logged and skipped like
            // any other.
            Material material = Material.matchMaterial(materialName.trim().toUpperCase(Locale.ROOT));
            // isBlock rejects item-only materials and isAir rejects the air variants, so a decoy
            // always renders as a visible block.
            if (material == null || !material.isBlock() || material.isAir()) {
                plugin.getLogger().log(Level.WARNING, "Invalid fake-block-decoy-types entry {0}. Ignoring it.", materialName);
                continue;
            }
            // Amethyst materials are skipped without a warning, unlike invalid names.
            if (isProtectedAmethystMaterial(material)) {
                continue;
            }
            materials.add(material);
        }
        // Used when no entry survived, including an explicitly empty list, so consumers can always
        // pick from a non-empty list.
        return materials.isEmpty()
                ? List.of(Material.DEEPSLATE_DIAMOND_ORE, Material.ANCIENT_DEBRIS, Material.CHEST, Material.BARREL, Material.SPAWNER)
                : materials;
    }

    private static boolean isProtectedAmethystMaterial(Material material) {
        return material == Material.AMETHYST_BLOCK
                || material == Material.BUDDING_AMETHYST
                || material == Material.AMETHYST_CLUSTER
                || material == Material.LARGE_AMETHYST_BUD
                || material == Material.MEDIUM_AMETHYST_BUD
                || material == Material.SMALL_AMETHYST_BUD;
    }

    public int deepslateYLevel() {
        return deepslateYLevel;
    }

    public int undergroundChunkRadius() {
        return undergroundChunkRadius;
    }

    /**
     * Returns the unmodifiable lower-cased set built at construction, so callers cannot add or
     * remove worlds.
     */
    public Set<String> disabledWorlds() {
        return disabledWorlds;
    }

    /**
     * A null name returns false instead of throwing; the argument is lower-cased with Locale.ROOT
     * but not trimmed before the lookup.
     */
    public boolean isWorldDisabled(String worldName) {
        return worldName != null && disabledWorlds.contains(worldName.toLowerCase(Locale.ROOT));
    }

    public Material obfuscationBlock() {
        return obfuscationBlock;
    }

    public boolean mapChunkObfuscation() {
        return mapChunkObfuscation;
    }

    public boolean postChunkMasking() {
        return postChunkMasking;
    }

    public long postChunkMaskDelayTicks() {
        return postChunkMaskDelayTicks;
    }

    /**
     * Always in 1..4 after clamping.
     */
    public int postChunkMaskSectionsPerTick() {
        return postChunkMaskSectionsPerTick;
    }

    /**
     * Always in 1..16 after clamping.
     */
    public int postChunkMaskLayersPerStep() {
        return postChunkMaskLayersPerStep;
    }

    /**
     * Consumers should treat Long.MAX_VALUE as unlimited; adding it to a System.nanoTime() value
     * would overflow.
     */
    public long postChunkMaskTickBudgetNanos() {
        return postChunkMaskTickBudgetNanos;
    }

    /**
     * Always in 16..128, so a configured 0 becomes 16.
     */
    public int postChunkMaskMaxQueuedChunksPerPlayer() {
        return postChunkMaskMaxQueuedChunksPerPlayer;
    }

    /**
     * Always in 0..8; zero is allowed here, unlike the vertical radius, whose floor is 1.
     */
    public int nearbyRevealRadiusBlocks() {
        return nearbyRevealRadiusBlocks;
    }

    public int nearbyRevealVerticalRadiusBlocks() {
        return nearbyRevealVerticalRadiusBlocks;
    }

    /**
     * At least 1000 ms, so a configured 200 becomes 1000.
     */
    public long nearbyRevealMillis() {
        return nearbyRevealMillis;
    }

    public boolean amethystClusterHider() {
        return amethystClusterHider;
    }

    /**
     * Always in 1..3.
     */
    public int amethystClusterRenderDistanceBlocks() {
        return amethystClusterRenderDistanceBlocks;
    }

    /**
     * Read without bounds; defaults to -64, with 64 as the default upper Y.
     */
    public int amethystClusterScanMinY() {
        return amethystClusterScanMinY;
    }

    public int amethystClusterScanMaxY() {
        return amethystClusterScanMaxY;
    }

    public Material amethystClusterObfuscationBlock() {
        return amethystClusterObfuscationBlock;
    }

    public int localMiningRevealRadiusBlocks() {
        return localMiningRevealRadiusBlocks;
    }

    /**
     * At least 250 ms.
     */
    public long localMiningRevealMillis() {
        return localMiningRevealMillis;
    }

    public boolean freecamDetection() {
        return freecamDetection;
    }

    public boolean entityHider() {
        return entityHider;
    }

    /**
     * At least 32 blocks; the default is 160.
     */
    public int entityHiderRadiusBlocks() {
        return entityHiderRadiusBlocks;
    }

    /**
     * At least 1 tick, so the interval is never zero.
     */
    public long entityHiderIntervalTicks() {
        return entityHiderIntervalTicks;
    }

    public int entityHiderPlayersPerTick() {
        return entityHiderPlayersPerTick;
    }

    public boolean playerHider() {
        return playerHider;
    }

    public int playerHiderDistanceBlocks() {
        return playerHiderDistanceBlocks;
    }

    /**
     * At least 50 ms; the default is 150.
     */
    public long playerHiderCacheMillis() {
        return playerHiderCacheMillis;
    }

    public boolean espDecoys() {
        return espDecoys;
    }

    public long espDecoyIntervalTicks() {
        return espDecoyIntervalTicks;
    }

    /**
     * Always in 0..4; zero leaves the list of decoy types unused by count.
     */
    public int espDecoysPerPlayer() {
        return espDecoysPerPlayer;
    }

    public long espDecoyLifetimeMillis() {
        return espDecoyLifetimeMillis;
    }

    /**
     * At least 12 blocks; the max accessor below has its own separate floor of 16.
     */
    public int espDecoyMinDistanceBlocks() {
        return espDecoyMinDistanceBlocks;
    }

    public int espDecoyMaxDistanceBlocks() {
        return espDecoyMaxDistanceBlocks;
    }

    public List<EntityType> espDecoyTypes() {
        return espDecoyTypes;
    }

    public boolean fakeBlockDecoys() {
        return fakeBlockDecoys;
    }

    public long fakeBlockDecoyIntervalTicks() {
        return fakeBlockDecoyIntervalTicks;
    }

    /**
     * Always in 0..12 per interval, and the active cap below is bounded to 0..96.
     */
    public int fakeBlockDecoysPerPlayer() {
        return fakeBlockDecoysPerPlayer;
    }

    public int fakeBlockDecoyMaxActivePerPlayer() {
        return fakeBlockDecoyMaxActivePerPlayer;
    }

    /**
     * At least 5000 ms; the default is 30000.
     */
    public long fakeBlockDecoyLifetimeMillis() {
        return fakeBlockDecoyLifetimeMillis;
    }

    /**
     * Always in 2..16.
     */
    public int fakeBlockDecoyRevealDistanceBlocks() {
        return fakeBlockDecoyRevealDistanceBlocks;
    }

    public int fakeBlockDecoyMinDistanceBlocks() {
        return fakeBlockDecoyMinDistanceBlocks;
    }

    public int fakeBlockDecoyMaxDistanceBlocks() {
        return fakeBlockDecoyMaxDistanceBlocks;
    }

    /**
     * Read without bounds; the defaults are -64 for min and 15 for max.
     */
    public int fakeBlockDecoyMinY() {
        return fakeBlockDecoyMinY;
    }

    public int fakeBlockDecoyMaxY() {
        return fakeBlockDecoyMaxY;
    }

    /**
     * Always in 4..64.
     */
    public int fakeBlockDecoySpawnAttempts() {
        return fakeBlockDecoySpawnAttempts;
    }

    public List<Material> fakeBlockDecoyMaterials() {
        return fakeBlockDecoyMaterials;
    }

    public boolean structureHider() {
        return structureHider;
    }

    public boolean structureHiderBlockDebugPayloads() {
        return structureHiderBlockDebugPayloads;
    }

    public boolean logSuspiciousPlayers() {
        return logSuspiciousPlayers;
    }

    /**
     * Comes from getString with default "belnetec.alerts" and is not validated.
     */
    public String adminAlertPermission() {
        return adminAlertPermission;
    }

    /**
     * At least 0 chunks; the default is 2.
     */
    public int chunkDistanceMargin() {
        return chunkDistanceMargin;
    }

    /**
     * At least 4.0; a configured 1.5 becomes 4.0.
     */
    public double movementDesyncThreshold() {
        return movementDesyncThreshold;
    }

    public long movementQuarantineMillis() {
        return movementQuarantineMillis;
    }

    /**
     * At least 500 ms; the default is 5000.
     */
    public long alertCooldownMillis() {
        return alertCooldownMillis;
    }
}
