/*
 * Rules of the packet handlers and the alerts: light arrays kept with their sections, structure
 * channels matched by part, and alerts without a resolved player.
 */
package dev.belnetec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.belnetec.alert.AdminAlertService;
import dev.belnetec.config.AntiEspSettings;

import java.util.BitSet;

import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;

import org.bukkit.Material;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

/**
 * Checks light update masking, matching of payload channels by part, and the shared cooldown for
 * alerts that have no player.
 */
class PacketRulesTest {
    @Test
    void lightMaskingDropsHiddenSectionsAndKeepsEachOtherArrayWithItsSection() throws Exception {
        try (StandIn standIn = new StandIn()) {
            // Glowstone below and above deepslate level 16 puts block light in both a hidden
            // section and a kept section of chunk 0,0.
            standIn.server.setBlock(5, -30, 5, Material.GLOWSTONE, "world");
            standIn.server.setBlock(5, 20, 5, Material.GLOWSTONE, "world");
            CraftPlayer alice = standIn.join("alice", 8, 64, 8);
            ClientboundLightUpdatePacketData light = standIn.server.getWorld("world").lightData(0, 0);
            // The assertions read the same data object after sending, so they see it as the
            // adapter left it.
            standIn.server.network().send(alice, new ClientboundLightUpdatePacket(0, 0, light), true);

            // Bit 0 is the section below the world; with deepslate-y-level 16, Y -64 to 15 is hidden.
            assertEquals(BitSet.valueOf(new long[] {0b111000000L}), light.getBlockYMask());
            // The five sections from Y -64 to 15, bits 1 to 5, are moved into the empty mask.
            assertEquals(5, light.getEmptyBlockYMask().get(1, 6).cardinality());
            // Three arrays remain, one for each set bit and in the mask's order, so the first
            // array belongs to the section from Y 16.
            assertEquals(3, light.getBlockUpdates().size());
            // Glowstone at 5 20 5 is entry 4 << 8 | 5 << 4 | 5 of the section from Y 16, a high nibble.
            assertEquals(15, light.getBlockUpdates().get(0)[(4 << 8 | 5 << 4 | 5) >> 1] >> 4 & 15);
        }
    }

    @Test
    void channelsAreMatchedByPartAndDebugSamplesFollowTheirSwitch() throws Exception {
        try (StandIn standIn = new StandIn("structure-hider-block-debug-payloads: false")) {
            standIn.join("alice", 8, 64, 8);
            // With debug-payload blocking off, only one of these three channels is expected to be
            // cancelled, and the debug sample is delivered.
            standIn.server.payload("alice", "mymod:Village_Sync");
            standIn.server.payload("alice", "minecraft:debug/paths");
            standIn.server.payload("alice", "minecraft:brand");
            standIn.server.debugSample("alice");
            assertEquals(1, standIn.lines("alice x CUSTOM_PAYLOAD"));
            assertEquals(1, standIn.lines("alice <- DEBUG_SAMPLE"));
        }
    }

    @Test
    void alertsWithoutAPlayerShareOneCooldown() throws Exception {
        try (StandIn standIn = new StandIn()) {
            AdminAlertService alerts = new AdminAlertService(standIn.plugin, AntiEspSettings.load(standIn.plugin));
            // Both calls fall back to the shared unknown-player key. The second therefore lands
            // inside the cooldown and logs nothing.
            alerts.suspicious(null, "first");
            alerts.suspicious(null, "second");
            assertEquals(1, standIn.lines("Suspicious player unknown player: first"));
            assertEquals(0, standIn.lines("second"));
        }
    }
}
