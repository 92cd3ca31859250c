/*
 * One test a feature: the plug-in as the stand-in server loads it, players as clients see the packets.
 */
package dev.belnetec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.math.Position;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.protocol.ClientView;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Drives the whole plug-in through StandIn. Each test starts it with the given config.yml lines,
 * joins players, places blocks or sends packets, then checks what a player's ClientView holds or
 * counts log lines. As the test names bear out, a log line with x after a player name marks a
 * cancelled packet, and one with <- marks a delivered packet. The repeating tasks started in
 * onEnable only run when ticks are advanced. So tests that depend on masking, decoys or entity
 * hiding call tick before they assert.
 */
class AntiEspPluginTest {
    @Test
    void startWritesConfigAndJoinsServicesAndStopShowsHiddenEntitiesAndRemovesListeners() throws Exception {
        // onEnable has already run at this point. saveDefaultConfig wrote config.yml into the
        // plug-in folder, and exactly one packet listener, the adapter, was added.
        try (StandIn standIn = new StandIn()) {
            assertTrue(Files.exists(standIn.folder.resolve("Belnetec/config.yml")));
            assertEquals(1, standIn.server.network().listenerCount());
            CraftPlayer alice = standIn.join("alice", 8, -30, 8);
            // The zombie stands at Y -40, below the deepslate level, so the entity hider is
            // expected to keep it from alice while the plug-in runs.
            CraftEntity zombie = standIn.server.spawn(EntityType.ZOMBIE, 20, -40, 8, "world");
            assertFalse(alice.view().entities().containsKey(zombie.getEntityId()));

            // stop runs onDisable, which removes the packet listeners before entityHider.shutdown.
            // That order lets the zombie shown on shutdown reach alice. Once the services shut
            // down, no repeating task may be left pending.
            standIn.server.stop();
            assertTrue(alice.view().entities().containsKey(zombie.getEntityId()));
            assertEquals(0, standIn.server.network().listenerCount());
            assertEquals(0, standIn.server.getScheduler().pendingTasks());
        }
    }

    @Test
    void reloadAppliesEditedConfigToServicesAndNewAdapter() throws Exception {
        // Alice joins before the edit, so any change seen below can only come from the reload.
        try (StandIn standIn = new StandIn("obfuscation-block: STONE")) {
            CraftPlayer alice = standIn.join("alice", 8, -30, 8);
            standIn.writeConfig("obfuscation-block: DIRT", "structure-hider: false");
            standIn.server.dispatchCommand("belnetec reload");

            // With structure-hider now off, the structure debug payload is delivered instead of
            // cancelled.
            standIn.server.payload("alice", "minecraft:debug/structures");
            assertEquals(1, standIn.lines("alice <- CUSTOM_PAYLOAD"));
            // The ore at Y -30 shows as DIRT, the block from the new BlockStateIdResolver, rather
            // than the STONE set before the reload.
            standIn.server.setBlock(40, -30, 8, Material.DIAMOND_ORE, "world");
            assertEquals(Material.DIRT, alice.view().blockAt(40, -30, 8));
            assertEquals(1, standIn.server.network().listenerCount());
        }
    }

    @Test
    void farPositionReportQuarantinesAndCancelsBlockChanges() throws Exception {
        try (StandIn standIn = new StandIn("log-suspicious-players: true")) {
            CraftPlayer alice = standIn.join("alice", 8, -30, 8);
            // A jump of 100 blocks in one move is expected to be refused and to log exactly one
            // desync warning.
            assertFalse(standIn.server.move("alice", 108, -30, 8));
            assertEquals(1, standIn.lines("movement packet desync"));

            standIn.server.setBlock(10, -30, 10, Material.GOLD_ORE, "world");
            assertEquals(1, standIn.lines("alice x BLOCK_CHANGE"));
            assertEquals(Material.DEEPSLATE, alice.view().blockAt(10, -30, 10));
        }
    }

    @Test
    void alertsReachOnlyAdminsOncePerCooldown() throws Exception {
        // The one-minute cooldown covers both of bob's jumps, so the second report falls inside
        // it.
        try (StandIn standIn = new StandIn("alert-cooldown-ms: 60000")) {
            // Only alice is made operator, so only she is expected to hold the admin alert
            // permission.
            standIn.server.op("alice");
            CraftPlayer alice = standIn.join("alice", 8, 64, 8);
            CraftPlayer bob = standIn.join("bob", 8, 64, 20);
            // Each of these moves is 100 blocks, so each is reported. AdminAlertService.suspicious
            // lets the first report through and drops the second, which comes within the same
            // cooldown for bob's UUID.
            standIn.server.move("bob", 8, 64, 120);
            standIn.server.move("bob", 8, 64, 220);

            // The text follows the "[Belnetec] name: reason" pattern built in suspicious, and
            // appears only once.
            assertEquals(List.of("[Belnetec] bob: movement packet desync from cached server position"), alice.view().chat());
            // Bob lacks the permission and gets no chat line. The console warning passes the same
            // cooldown gate, so it also appears once.
            assertTrue(bob.view().chat().isEmpty());
            assertEquals(1, standIn.lines("Suspicious player bob"));
        }
    }

    @Test
    void chunkPacketsLoseUndergroundBlockEntitiesAndLightAndAlertOutsideTheView() throws Exception {
        try (StandIn standIn = new StandIn()) {
            // Both chests exist before alice joins, so they reach her only inside chunk packets.
            standIn.server.setBlock(20, -40, 20, Material.CHEST, "world");
            standIn.server.setBlock(20, 40, 20, Material.CHEST, "world");
            CraftPlayer alice = standIn.join("alice", 8, 64, 8);
            assertFalse(alice.view().hasBlockEntity(20, -40, 20));
            assertTrue(alice.view().hasBlockEntity(20, 40, 20));
            // In chunk 0,0 the block light at Y -30, below the deepslate level, is dropped, while
            // the light at Y 20 is kept.
            assertFalse(alice.view().hasBlockLight(0, 0, -30));
            assertTrue(alice.view().hasBlockLight(0, 0, 20));

            // Chunk 10,10 lies far outside the chunks alice's state accepts, so sending it raises
            // an alert that names the chunk.
            standIn.server.network().send(alice, standIn.server.getWorld("world").chunkPacket(10, 10), true);
            assertEquals(1, standIn.lines("chunk packet outside server-side view matrix at chunk 10,10"));
        }
    }

    @Test
    void mapChunkObfuscationRewritesSectionsBelowTheCutoff() throws Exception {
        try (StandIn standIn = new StandIn("map-chunk-obfuscation: true", "allow-unsafe-map-chunk-obfuscation: true")) {
            standIn.server.setBlock(14, -30, 8, Material.DIAMOND_ORE, "world");
            ClientView view = standIn.join("alice", 8, 64, 8).view();
            // The ore below the cutoff is rewritten to STONE inside the chunk sections, while the
            // grass at Y 63 is kept.
            assertEquals(Material.STONE, view.blockAt(14, -30, 8));
            assertEquals(Material.GRASS_BLOCK, view.blockAt(8, 63, 8));
        }
    }

    @Test
    void lightUpdatesLoseUndergroundBlockLight() throws Exception {
        try (StandIn standIn = new StandIn()) {
            ClientView view = standIn.join("alice", 8, 64, 8).view();
            // A light update for chunk 0,0 is masked like the light in chunk packets: Y -30 loses
            // its block light and Y 20 keeps it.
            standIn.server.light("alice", 0, 0);
            assertFalse(view.hasBlockLight(0, 0, -30));
            assertTrue(view.hasBlockLight(0, 0, 20));
        }
    }

    @Test
    void blockChangesBelowDeepslateLevelShowTheObfuscationBlock() throws Exception {
        try (StandIn standIn = new StandIn()) {
            CraftPlayer alice = standIn.join("alice", 8, -30, 8);
            standIn.server.setBlock(40, -30, 8, Material.DIAMOND_ORE, "world");
            standIn.server.setBlock(40, 30, 8, Material.DIAMOND_ORE, "world");
            // One multi-block packet carries both an entry below the level and one above it, so
            // the entries must be rewritten one by one.
            alice.sendMultiBlockChange(Map.of(Position.block(30, -30, 8), Material.GOLD_ORE.createBlockData(),
                    Position.block(30, 30, 8), Material.GOLD_ORE.createBlockData()));

            assertEquals(Material.STONE, alice.view().blockAt(40, -30, 8));
            assertEquals(Material.DIAMOND_ORE, alice.view().blockAt(40, 30, 8));
            assertEquals(Material.STONE, alice.view().blockAt(30, -30, 8));
            assertEquals(Material.GOLD_ORE, alice.view().blockAt(30, 30, 8));
        }
    }

    @Test
    void blockEntityDataBelowDeepslateLevelIsCancelled() throws Exception {
        try (StandIn standIn = new StandIn()) {
            CraftPlayer alice = standIn.join("alice", 8, 64, 8);
            // These chests are placed after alice joins, so each reaches her as a TILE_ENTITY_DATA
            // packet. Only the packet for the chest below the deepslate level is cancelled.
            standIn.server.setBlock(20, -40, 20, Material.CHEST, "world");
            standIn.server.setBlock(20, 40, 20, Material.CHEST, "world");
            assertEquals(1, standIn.lines("alice x TILE_ENTITY_DATA"));
            assertFalse(alice.view().hasBlockEntity(20, -40, 20));
            assertTrue(alice.view().hasBlockEntity(20, 40, 20));
        }
    }

    @Test
    void maskerHidesChunksRevealsNearbyAndDugBlocksThenMasksAgain() throws Exception {
        // A 250 ms reveal window keeps a dug block's real type visible only briefly.
        try (StandIn standIn = new StandIn("local-mining-reveal-ms: 250")) {
            standIn.server.setBlock(14, -30, 8, Material.DIAMOND_ORE, "world");
            CraftPlayer alice = standIn.join("alice", 8, -30, 8);
            // Two ticks after joining, alice's chunk has been masked. Even the deepslate one block
            // beside her shows as STONE.
            standIn.tick(2);
            assertEquals(Material.STONE, alice.view().blockAt(14, -30, 8));
            assertEquals(Material.STONE, alice.view().blockAt(9, -30, 8));

            // After more ticks, the block beside alice is revealed as its real DEEPSLATE.
            standIn.tick(20);
            assertEquals(Material.DEEPSLATE, alice.view().blockAt(9, -30, 8));
            // Digging reveals the ore at once. The later check expects it to be masked as STONE
            // again once the reveal window has passed.
            standIn.server.dig("alice", 14, -30, 8);
            assertEquals(Material.DIAMOND_ORE, alice.view().blockAt(14, -30, 8));
            standIn.tick(20);
            assertEquals(Material.STONE, alice.view().blockAt(14, -30, 8));
        }
    }

    @Test
    void realUndergroundRadiusStaysUnmasked() throws Exception {
        // Alice is in chunk 0,0. X 20 lies in chunk 1, inside the one-chunk real underground
        // square, so it stays real. X 40 lies in chunk 2, outside the square, so it is masked.
        try (StandIn standIn = new StandIn("underground-chunk-radius: 1")) {
            standIn.server.setBlock(20, -30, 8, Material.DIAMOND_ORE, "world");
            standIn.server.setBlock(40, -30, 8, Material.DIAMOND_ORE, "world");
            CraftPlayer alice = standIn.join("alice", 8, -30, 8);
            standIn.tick(2);
            assertEquals(Material.DIAMOND_ORE, alice.view().blockAt(20, -30, 8));
            assertEquals(Material.STONE, alice.view().blockAt(40, -30, 8));
        }
    }

    @Test
    void amethystShowsOnlyWithinRenderDistance() throws Exception {
        // The cluster one block above alice is shown, while the one twelve blocks away is replaced
        // with STONE.
        try (StandIn standIn = new StandIn("amethyst-cluster-hider: true")) {
            CraftPlayer alice = standIn.join("alice", 8, 64, 8);
            standIn.server.setBlock(8, 65, 8, Material.AMETHYST_CLUSTER, "world");
            standIn.server.setBlock(20, 64, 8, Material.AMETHYST_CLUSTER, "world");
            assertEquals(Material.AMETHYST_CLUSTER, alice.view().blockAt(8, 65, 8));
            assertEquals(Material.STONE, alice.view().blockAt(20, 64, 8));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"post-chunk-mask: true", "post-chunk-mask: false"})
    void fakeBlockDecoysAppearAndVanishWhenThePlayerComesNear(String postChunkMask) throws Exception {
        // The test runs once with and once without post-chunk masking. ESP decoys are off and the
        // nearby reveal radius is zero, so only fake block decoys can make a block differ from
        // both the world and the STONE mask.
        try (StandIn standIn = new StandIn(postChunkMask, "fake-block-decoys: true", "esp-decoys: false", "nearby-reveal-radius-blocks: 0")) {
            CraftPlayer alice = standIn.join("alice", 8, -30, 8);
            standIn.tick(45);
            standIn.server.move("alice", 8, -30, 9);
            CraftWorld world = standIn.server.getWorld("world");
            int[] decoy = null;
            // The search covers chunks -2 to 2 on X and Z, and every Y from the floor up to 15. It
            // stops at the first block that matches neither the world nor STONE.
            for (int x = -32; x < 48 && decoy == null; x++) {
                for (int z = -32; z < 48 && decoy == null; z++) {
                    for (int y = -64; y < 16 && decoy == null; y++) {
                        Material seen = alice.view().blockAt(x, y, z);
                        if (seen != world.typeAt(x, y, z) && seen != Material.STONE) {
                            decoy = new int[] {x, y, z};
                        }
                    }
                }
            }
            assertNotNull(decoy);
            Material fake = alice.view().blockAt(decoy[0], decoy[1], decoy[2]);
            // Teleporting alice onto the decoy brings her near it, so the fake material is
            // expected to be taken away.
            standIn.server.teleport("alice", decoy[0] + 0.5, decoy[1] + 1, decoy[2] + 0.5, "world");
            assertNotEquals(fake, alice.view().blockAt(decoy[0], decoy[1], decoy[2]));
        }
    }

    @Test
    void undergroundEntitiesAreHiddenUntilTheirChunkIsVisible() throws Exception {
        try (StandIn standIn = new StandIn("underground-chunk-radius: 1")) {
            CraftPlayer alice = standIn.join("alice", 8, 64, 8);
            // Alice stands at Y 64, above the deepslate level, so no chunk counts as real
            // underground for her. The zombie at Y -40 therefore stays hidden.
            CraftEntity zombie = standIn.server.spawn(EntityType.ZOMBIE, 20, -40, 8, "world");
            assertFalse(alice.view().entities().containsKey(zombie.getEntityId()));
            // Its chunk unloads, then loads again: the same UUID comes back as a new entity.
            zombie.remove();
            standIn.tick(2);
            // The reloaded zombie keeps its UUID but gets entity id 100. Showing it therefore
            // relies on the new id.
            CraftEntity reloaded = new CraftEntity(100, zombie.getUniqueId(), EntityType.ZOMBIE, zombie.getLocation());
            standIn.server.getWorld("world").entities().add(reloaded);

            // Teleporting to Y -38 in the zombie's chunk makes that chunk real underground for
            // alice. Within three ticks the reloaded zombie is expected in her view.
            standIn.server.teleport("alice", 20, -38, 8, "world");
            standIn.tick(3);
            assertTrue(alice.view().entities().containsKey(reloaded.getEntityId()));
        }
    }

    @Test
    void farPlayersAreHiddenButStayInTheTabList() throws Exception {
        // Bob starts 30 blocks from alice, beyond the 16-block distance. His entity is withheld,
        // but his tab list entry stays.
        try (StandIn standIn = new StandIn("player-hider-distance-blocks: 16")) {
            CraftPlayer alice = standIn.join("alice", 8, 64, 8);
            CraftPlayer bob = standIn.join("bob", 8, 64, 38);
            assertFalse(alice.view().entities().containsKey(bob.getEntityId()));
            assertTrue(alice.view().tabList().containsKey(bob.getUniqueId()));

            // Two 9-block moves bring bob to 12 blocks from alice, inside the distance, so he is
            // expected to be shown within five ticks.
            standIn.server.move("bob", 8, 64, 29);
            standIn.server.move("bob", 8, 64, 20);
            standIn.tick(5);
            assertTrue(alice.view().entities().containsKey(bob.getEntityId()));
        }
    }

    @Test
    void espDecoysAreSentAndDestroyedAfterTheirLifetime() throws Exception {
        // Decoys are sent every 10 ticks, 12 to 16 blocks from alice, and each lives for one
        // second.
        try (StandIn standIn = new StandIn("esp-decoy-interval-ticks: 10", "esp-decoy-lifetime-ms: 1000",
                "esp-decoy-min-distance-blocks: 12", "esp-decoy-max-distance-blocks: 16")) {
            CraftPlayer alice = standIn.join("alice", 8, 64, 8);
            standIn.tick(21);
            // No real entity was spawned near alice, so every entity id she sees at this point is
            // taken to be a decoy.
            Set<Integer> decoys = Set.copyOf(alice.view().entities().keySet());
            assertFalse(decoys.isEmpty());
            // After 30 more ticks, every decoy recorded above is expected to be destroyed. New
            // decoys may appear, but they are not checked.
            standIn.tick(30);
            assertTrue(decoys.stream().noneMatch(alice.view().entities()::containsKey));
        }
    }

    @Test
    void structurePayloadsAndDebugSamplesAreCancelled() throws Exception {
        try (StandIn standIn = new StandIn()) {
            standIn.join("alice", 8, 64, 8);
            // With the default settings, the structure channel and the debug sample are cancelled,
            // while the brand payload is delivered.
            standIn.server.payload("alice", "minecraft:debug/structures");
            standIn.server.payload("alice", "minecraft:brand");
            standIn.server.debugSample("alice");
            assertEquals(1, standIn.lines("alice x CUSTOM_PAYLOAD"));
            assertEquals(1, standIn.lines("alice <- CUSTOM_PAYLOAD minecraft:brand"));
            assertEquals(1, standIn.lines("alice x DEBUG_SAMPLE"));
        }
    }

    @Test
    void disabledWorldsPassPacketsUnchanged() throws Exception {
        try (StandIn standIn = new StandIn()) {
            // The world spawn is expected to be disabled by the default config. So the ore, the
            // zombie and the chunks in it reach alice unmasked, even after 22 ticks of the
            // repeating tasks.
            standIn.server.setBlock(14, -30, 8, Material.DIAMOND_ORE, "spawn");
            CraftEntity zombie = standIn.server.spawn(EntityType.ZOMBIE, 20, -40, 8, "spawn");
            CraftPlayer alice = standIn.server.join("alice", 8, 64, 8, "spawn");
            standIn.tick(22);
            assertEquals(Material.DIAMOND_ORE, alice.view().blockAt(14, -30, 8));
            assertTrue(alice.view().entities().containsKey(zombie.getEntityId()));
        }
    }
}
