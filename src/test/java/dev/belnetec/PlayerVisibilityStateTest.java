/*
 * The chunk matrices and the quarantine of PlayerVisibilityState.
 */
package dev.belnetec;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnetec.config.AntiEspSettings;
import dev.belnetec.tracking.PlayerVisibilityState;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

/**
 * Checks PlayerVisibilityState directly: which chunks a rebuilt state accepts, which chunks count
 * as real underground, and how quarantine deadlines end.
 */
class PlayerVisibilityStateTest {
    @Test
    void matrixCoversViewDistancePlusMarginAndTheUndergroundSquareOnlyBelowDeepslate() throws Exception {
        try (StandIn standIn = new StandIn("underground-chunk-radius: 1")) {
            AntiEspSettings settings = AntiEspSettings.load(standIn.plugin);
            World world = standIn.server.getWorld("world");
            PlayerVisibilityState state = new PlayerVisibilityState(UUID.randomUUID());
            long now = System.currentTimeMillis();
            // A state that has never been rebuilt accepts no chunk.
            assertFalse(state.canReceiveChunk(0, 0, now));

            // Block X -1 lies in chunk -1; view distance 2 plus margin 2 gives chunks -5 to 3.
            state.rebuild(new Location(world, -1, -30, 8), settings, 2);
            // Z 8 lies in chunk 0, which gives chunks -4 to 4 along Z. So chunk -5,4 is a corner
            // inside the range, while X chunk -6 is outside it.
            assertTrue(state.canReceiveChunk(-5, 4, now));
            assertFalse(state.canReceiveChunk(-6, 0, now));
            // With radius 1 around chunk -1,0, chunk 0,1 is inside the real underground square.
            // Chunk 1,0 is two chunks away on X, so it is not.
            assertTrue(state.canSeeRealUnderground(0, 1));
            assertFalse(state.canSeeRealUnderground(1, 0));

            // At Y 16, which is not below the deepslate level, even the player's own chunk is not
            // real underground.
            state.rebuild(new Location(world, -1, 16, 8), settings, 2);
            assertFalse(state.canSeeRealUnderground(-1, 0));
        }
    }

    @Test
    void quarantineRefusesChunksUntilItsDeadlineOrTheNextRebuild() throws Exception {
        try (StandIn standIn = new StandIn()) {
            AntiEspSettings settings = AntiEspSettings.load(standIn.plugin);
            Location location = new Location(standIn.server.getWorld("world"), 8, 64, 8);
            PlayerVisibilityState state = new PlayerVisibilityState(UUID.randomUUID());
            state.rebuild(location, settings, 2);
            long now = System.currentTimeMillis();

            state.markInvalidUntil(now + 1000);
            // The shorter second deadline does not cut the first one short. Chunks are refused
            // until now + 1000 and accepted from that moment on.
            state.markInvalidUntil(now + 10);
            assertFalse(state.canReceiveChunk(0, 0, now + 500));
            assertTrue(state.canReceiveChunk(0, 0, now + 1000));

            // Rebuilding ends the quarantine at once.
            state.rebuild(location, settings, 2);
            assertTrue(state.canReceiveChunk(0, 0, now));
        }
    }
}
