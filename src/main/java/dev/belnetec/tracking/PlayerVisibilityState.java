/*
 * Holds one player's cached position, world height bounds and two chunk-key sets: every chunk
 * within view distance plus margin, and, below the deepslate level, a smaller square where real
 * underground content may be shown. rebuild recomputes all of it from one Location, and readers
 * query the sets through ChunkKey. Fields are volatile and the sets are replaced whole rather than
 * modified, so a concurrent reader sees either the old set or the new one. A position mismatch
 * reported through markInvalidUntil blocks chunk sending until the deadline passes or the next
 * rebuild.
 */
package dev.belnetec.tracking;

import dev.belnetec.config.AntiEspSettings;
import dev.belnetec.util.ChunkKey;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public final class PlayerVisibilityState {
    private final UUID playerId;

    private volatile String worldName;
    private volatile int minHeight;
    private volatile int maxHeight;
    private volatile int chunkX;
    private volatile int chunkZ;
    private volatile int blockY;
    private volatile double x;
    private volatile double y;
    private volatile double z;
    private volatile boolean underground;
    private volatile long updatedAtMillis;
    /**
     * Zero means no quarantine; canReceiveChunk refuses every chunk while the current time is
     * before this value.
     */
    private volatile long invalidUntilMillis;

    /**
     * Empty until the first rebuild, so no chunk is sendable and nothing underground is revealed
     * before then.
     */
    private volatile Set<Long> sendableChunks = Collections.emptySet();
    private volatile Set<Long> realUndergroundChunks = Collections.emptySet();

    public PlayerVisibilityState(UUID playerId) {
        this.playerId = playerId;
    }

    public UUID playerId() {
        return playerId;
    }

    public void rebuild(Location location, AntiEspSettings settings, int serverViewDistance) {
        World world = location.getWorld();
        // Returning early leaves the previous cached state, including any quarantine, unchanged.
        if (world == null) {
            return;
        }

        // An arithmetic shift floors toward negative infinity, so block -1 maps to chunk -1 and
        // block 15 to chunk 0.
        int centerChunkX = location.getBlockX() >> 4;
        int centerChunkZ = location.getBlockZ() >> 4;
        // View distance 10 with margin 2 gives radius 12, a 25 by 25 square of 625 chunks; the
        // floor of 1 keeps at least a 3 by 3 square.
        int matrixRadius = Math.max(1, serverViewDistance + settings.chunkDistanceMargin());
        boolean underDeepslate = location.getBlockY() < settings.deepslateYLevel();

        this.worldName = world.getName();
        this.minHeight = world.getMinHeight();
        this.maxHeight = world.getMaxHeight();
        this.chunkX = centerChunkX;
        this.chunkZ = centerChunkZ;
        this.blockY = location.getBlockY();
        this.x = location.getX();
        this.y = location.getY();
        this.z = location.getZ();
        this.underground = underDeepslate;
        this.sendableChunks = buildMatrix(centerChunkX, centerChunkZ, matrixRadius);
        // The underground square is built only below the deepslate level and with a positive
        // radius; radius 2 yields 25 chunks around the player.
        this.realUndergroundChunks = underDeepslate && settings.undergroundChunkRadius() > 0
                ? buildMatrix(centerChunkX, centerChunkZ, settings.undergroundChunkRadius())
                : Collections.emptySet();
        this.updatedAtMillis = System.currentTimeMillis();
        // Every rebuild clears the quarantine, whatever deadline was set.
        this.invalidUntilMillis = 0L;
    }

    public boolean canReceiveChunk(int chunkX, int chunkZ, long nowMillis) {
        if (nowMillis < invalidUntilMillis) {
            return false;
        }
        // The quarantine check comes first, so a quarantined player is refused even chunks inside
        // their matrix.
        return sendableChunks.contains(ChunkKey.of(chunkX, chunkZ));
    }

    public boolean canSeeRealUnderground(int chunkX, int chunkZ) {
        // Requires the underground flag too, though the set is already empty whenever that flag is
        // false.
        return underground && realUndergroundChunks.contains(ChunkKey.of(chunkX, chunkZ));
    }

    public double distanceSquared(double otherX, double otherY, double otherZ) {
        double dx = x - otherX;
        double dy = y - otherY;
        double dz = z - otherZ;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean isBlockNearPlayer(int blockX, int blockY, int blockZ, int radius) {
        if (radius <= 0) {
            // A zero or negative radius never matches, even for the block the player stands in.
            return false;
        }
        // Measures to the block's centre, so radius 1 reaches a neighbouring block only if the
        // player is near their shared face.
        double dx = x - (blockX + 0.5D);
        double dy = y - (blockY + 0.5D);
        double dz = z - (blockZ + 0.5D);
        // Multiplying as doubles keeps a large radius from overflowing int before the comparison.
        double maxDistanceSquared = (double) radius * radius;
        return dx * dx + dy * dy + dz * dz <= maxDistanceSquared;
    }

    // Only ever extends the quarantine; an earlier deadline never shortens it.
    public void markInvalidUntil(long millis) {
        invalidUntilMillis = Math.max(invalidUntilMillis, millis);
    }

    public String worldName() {
        return worldName;
    }

    public int minHeight() {
        return minHeight;
    }

    public int maxHeight() {
        return maxHeight;
    }

    public int chunkX() {
        return chunkX;
    }

    public int chunkZ() {
        return chunkZ;
    }

    public int blockY() {
        return blockY;
    }

    public boolean underground() {
        return underground;
    }

    public long updatedAtMillis() {
        return updatedAtMillis;
    }

    private static Set<Long> buildMatrix(int centerChunkX, int centerChunkZ, int radius) {
        // Presized to the exact square count, for example 9 for radius 1, to avoid rehashing while
        // filling.
        Set<Long> chunks = new HashSet<>((radius * 2 + 1) * (radius * 2 + 1));
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                chunks.add(ChunkKey.of(centerChunkX + dx, centerChunkZ + dz));
            }
        }
        // Wrapped so callers of canReceiveChunk's sets cannot change a matrix that other threads
        // may be reading.
        return Collections.unmodifiableSet(chunks);
    }
}
