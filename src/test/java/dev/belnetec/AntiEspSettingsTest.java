/*
 * The clamps and fallbacks of AntiEspSettings.load, read from config.yml as the plug-in reads it.
 */
package dev.belnetec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnetec.config.AntiEspSettings;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

class AntiEspSettingsTest {
    /**
     * reloadConfig is needed so that load sees the newly written lines, just as in the reload
     * command.
     */
    private static AntiEspSettings load(StandIn standIn, String... settings) throws Exception {
        standIn.writeConfig(settings);
        standIn.plugin.reloadConfig();
        return AntiEspSettings.load(standIn.plugin);
    }

    @Test
    void invalidAndAmethystBlocksFallBackToStoneWithAWarning() throws Exception {
        try (StandIn standIn = new StandIn()) {
            AntiEspSettings settings = load(standIn, "obfuscation-block: DIAMOND", "amethyst-cluster-obfuscation-block: AMETHYST_BLOCK");
            assertEquals(Material.STONE, settings.obfuscationBlock());
            assertEquals(Material.STONE, settings.amethystClusterObfuscationBlock());
            assertEquals(1, standIn.lines("Invalid obfuscation-block in config.yml. Falling back to STONE."));
            assertEquals(1, standIn.lines("amethyst-cluster-obfuscation-block may not be an amethyst material"));

            // A lower-case key with the minecraft namespace is accepted.
            assertEquals(Material.DEEPSLATE, load(standIn, "obfuscation-block: minecraft:deepslate").obfuscationBlock());
        }
    }

    @Test
    void listsDropBadEntriesAndFallBackWhenEmptyOrMissing() throws Exception {
        try (StandIn standIn = new StandIn()) {
            // PLAYER and BOGUS are dropped, and the lower-case zombie is kept. No fake block decoy
            // entry survives, so the five-material default takes over.
            AntiEspSettings settings = load(standIn, "esp-decoy-types: [PLAYER, BOGUS, zombie]",
                    "fake-block-decoy-types: [AIR, AMETHYST_BLOCK, DIAMOND]", "disabled-worlds: []");
            assertEquals(List.of(EntityType.ZOMBIE), settings.espDecoyTypes());
            assertEquals(1, standIn.lines("Invalid esp-decoy-types entry BOGUS"));
            assertEquals(List.of(Material.DEEPSLATE_DIAMOND_ORE, Material.ANCIENT_DEBRIS, Material.CHEST, Material.BARREL, Material.SPAWNER),
                    settings.fakeBlockDecoyMaterials());
            assertEquals(2, standIn.lines("Invalid fake-block-decoy-types entry"));
            // An explicitly empty disabled-worlds list disables nothing. A key with no value falls
            // back to a list holding spawn and afk, matched without regard to case.
            assertFalse(settings.isWorldDisabled("spawn"));

            settings = load(standIn, "esp-decoy-types: []", "disabled-worlds:");
            // An empty decoy type list falls back to ARMOR_STAND alone.
            assertEquals(List.of(EntityType.ARMOR_STAND), settings.espDecoyTypes());
            assertTrue(settings.isWorldDisabled("SPAWN"));
            assertTrue(settings.isWorldDisabled("afk"));
        }
    }

    @Test
    void mapChunkObfuscationNeedsTheUnsafeSwitchToo() throws Exception {
        try (StandIn standIn = new StandIn()) {
            assertFalse(load(standIn, "map-chunk-obfuscation: true").mapChunkObfuscation());
            assertEquals(1, standIn.lines("map-chunk-obfuscation is disabled by safety gate"));
            assertTrue(load(standIn, "map-chunk-obfuscation: true", "allow-unsafe-map-chunk-obfuscation: true").mapChunkObfuscation());
        }
    }

    @Test
    void numbersAreClampedAndTheBudgetConvertedToNanos() throws Exception {
        try (StandIn standIn = new StandIn()) {
            AntiEspSettings settings = load(standIn, "post-chunk-mask-sections-per-tick: 10", "movement-desync-threshold: 1",
                    "post-chunk-mask-budget-ms: 0.05");
            // Ten sections per tick are clamped down to 4, and a desync threshold of 1 is raised
            // to 4.0.
            assertEquals(4, settings.postChunkMaskSectionsPerTick());
            assertEquals(4.0D, settings.movementDesyncThreshold());
            // 0.05 ms is raised to 0.1 ms, which is 100,000 ns, and 0.75 ms converts to 750,000
            // ns. A budget of 0 removes the limit by becoming Long.MAX_VALUE.
            assertEquals(100_000L, settings.postChunkMaskTickBudgetNanos());
            assertEquals(750_000L, load(standIn, "post-chunk-mask-budget-ms: 0.75").postChunkMaskTickBudgetNanos());
            assertEquals(Long.MAX_VALUE, load(standIn, "post-chunk-mask-budget-ms: 0").postChunkMaskTickBudgetNanos());
        }
    }
}
