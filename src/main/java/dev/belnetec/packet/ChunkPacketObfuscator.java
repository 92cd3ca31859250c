package dev.belnetec.packet;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.comphenix.protocol.wrappers.MultiBlockChangeInfo;
import com.comphenix.protocol.wrappers.WrappedBlockData;
import com.comphenix.protocol.wrappers.WrappedLevelChunkData;

import dev.belnetec.alert.AdminAlertService;
import dev.belnetec.config.AntiEspSettings;
import dev.belnetec.tracking.PlayerVisibilityState;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds no per-player data. Every per-player decision comes from the PlayerVisibilityState passed
 * to each handler, so the same instance is called for every player.
 */
public final class ChunkPacketObfuscator {

    private final AntiEspSettings settings;
    private final BlockStateIdResolver stateIdResolver;
    private final AdminAlertService alerts;
    private final JavaPlugin plugin;
    private final UndergroundChunkMasker undergroundChunkMasker;
    /**
     * Created here rather than injected, so every call goes through this one codec instance.
     */
    private final ChunkSectionCodec chunkSectionCodec = new ChunkSectionCodec();
    /**
     * Set when the reflective block-entity path first fails, and never cleared in this class. It
     * is volatile so a later read on another thread sees the write.
     */
    private volatile boolean blockEntityPacketFilteringDisabled;

    public ChunkPacketObfuscator(
            AntiEspSettings settings,
            BlockStateIdResolver stateIdResolver,
            AdminAlertService alerts,
            JavaPlugin plugin,
            UndergroundChunkMasker undergroundChunkMasker
    ) {
        this.settings = settings;
        this.stateIdResolver = stateIdResolver;
        this.alerts = alerts;
        this.plugin = plugin;
        this.undergroundChunkMasker = undergroundChunkMasker;
    }

    public void handleMapChunk(PacketEvent event, PlayerVisibilityState state) {
        PacketContainer packet = event.getPacket();
        StructureModifier<Integer> ints = packet.getIntegers();
        // A packet without at least two integer fields has no chunk coordinates to read, so it
        // passes through unchanged.
        if (ints.size() < 2) {
            return;
        }

        int chunkX = ints.read(0);
        int chunkZ = ints.read(1);
        // Here the packet is only reported and still sent. Block-change handlers go through
        // isChunkPacketAllowed, which cancels the packet instead.
        if (settings.freecamDetection() && !state.canReceiveChunk(chunkX, chunkZ, System.currentTimeMillis())) {
            alerts.suspicious(event.getPlayer(), "chunk packet outside server-side view matrix at chunk " + chunkX + "," + chunkZ);
        }

        if (!state.canSeeRealUnderground(chunkX, chunkZ)) {
            removeHiddenBlockEntities(packet);
            maskHiddenLight(packet, state);
        }

        // With buffer rewriting disabled, the masker takes over. It queues its mask to follow the
        // chunk the client is about to receive.
        if (settings.mapChunkObfuscation()) {
            obfuscateMapChunk(event, state, chunkX, chunkZ);
        } else {
            undergroundChunkMasker.queueMaskAfterChunk(event.getPlayer(), state, chunkX, chunkZ);
        }
    }

    /**
     * Light updates get no freecam check. They are edited only for chunks whose real underground
     * is hidden.
     */
    public void handleLightUpdate(PacketEvent event, PlayerVisibilityState state) {
        PacketContainer packet = event.getPacket();
        StructureModifier<Integer> ints = packet.getIntegers();
        if (ints.size() < 2) {
            return;
        }

        int chunkX = ints.read(0);
        int chunkZ = ints.read(1);
        if (state.canSeeRealUnderground(chunkX, chunkZ)) {
            return;
        }

        maskHiddenLight(packet, state);
    }

    public void handleTileEntityData(PacketEvent event, PlayerVisibilityState state) {
        PacketContainer packet = event.getPacket();
        StructureModifier<BlockPosition> positions = packet.getBlockPositionModifier();
        if (positions.size() == 0) {
            return;
        }

        BlockPosition pos = positions.read(0);
        // An arithmetic shift floors toward negative infinity, so x = -1 maps to chunk -1 and x =
        // -17 to chunk -2, matching chunk boundaries.
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        // The comparison is strict: with a level of 0, y = -1 is cancelled and y = 0 is sent. The
        // whole packet is cancelled rather than edited.
        if (pos.getY() < settings.deepslateYLevel() && !state.canSeeRealUnderground(chunkX, chunkZ)) {
            event.setCancelled(true);
        }
    }

    /**
     * The packet itself is never changed or cancelled here. It only tells the masker which block
     * the player is working on.
     */
    public void handleBlockDig(PacketEvent event, PlayerVisibilityState state) {
        PacketContainer packet = event.getPacket();
        StructureModifier<BlockPosition> positions = packet.getBlockPositionModifier();
        if (positions.size() == 0) {
            return;
        }

        BlockPosition pos = positions.read(0);
        undergroundChunkMasker.revealLocalMiningArea(event.getPlayer(), state, pos.getX(), pos.getY(), pos.getZ());
    }

    public void handleBlockChange(PacketEvent event, PlayerVisibilityState state) {
        PacketContainer packet = event.getPacket();
        StructureModifier<BlockPosition> positions = packet.getBlockPositionModifier();
        if (positions.size() == 0) {
            return;
        }

        BlockPosition pos = positions.read(0);
        // A packet outside the view has already been cancelled and reported, so it is not
        // rewritten.
        if (!isChunkPacketAllowed(event, state, pos.getX() >> 4, pos.getZ() >> 4, "block-change outside server-side view matrix")) {
            return;
        }

        StructureModifier<WrappedBlockData> blockData = packet.getBlockData();
        // A packet without a block-data slot yields null here, and the material becomes null,
        // which the amethyst check does not match.
        WrappedBlockData wrappedData = blockData.size() > 0 ? blockData.read(0) : null;
        Material material = wrappedData == null ? null : wrappedData.getType();
        if (settings.amethystClusterHider() && UndergroundChunkMasker.isAmethystClusterMaterial(material)) {
            if (undergroundChunkMasker.shouldHideAmethystCluster(state, pos.getX(), pos.getY(), pos.getZ(), material)) {
                blockData.write(0, amethystObfuscationBlockData());
            }
            return;
        }

        // The size check is needed because shouldHideBlock can be true even for a packet with no
        // data slot to write into.
        if (shouldHideBlock(state, pos.getX(), pos.getY(), pos.getZ()) && blockData.size() > 0) {
            // Cloned so that each packet carries its own instance instead of sharing the
            // resolver's object.
            blockData.write(0, stateIdResolver.obfuscationBlockData().deepClone());
        }
    }

    /**
     * The modern layout is tried first. The legacy reader runs only when the packet lacks section
     * positions or block-data arrays.
     */
    public void handleMultiBlockChange(PacketEvent event, PlayerVisibilityState state) {
        if (handleModernMultiBlockChange(event, state)) {
            return;
        }
        handleLegacyMultiBlockChange(event, state);
    }

    /**
     * Returns true whenever the packet has the modern layout, whether it was cancelled, skipped or
     * rewritten. It returns false only to hand the packet to the legacy path.
     */
    private boolean handleModernMultiBlockChange(PacketEvent event, PlayerVisibilityState state) {
        PacketContainer packet = event.getPacket();
        StructureModifier<BlockPosition> positions = packet.getSectionPositions();
        if (positions.size() == 0) {
            return false;
        }

        BlockPosition section = positions.read(0);
        int chunkX = section.getX();
        int chunkZ = section.getZ();
        // The section position holds chunk X/Z directly and the section index as Y, so shifting
        // gives the section's lowest block Y. For example, section -4 gives -64.
        int sectionMinY = section.getY() << 4;
        if (!isChunkPacketAllowed(event, state, chunkX, chunkZ, "multi-block-change outside server-side view matrix")) {
            return true;
        }
        // A visible chunk skips the whole section, including the amethyst check that the per-block
        // loop would otherwise run.
        if (state.canSeeRealUnderground(chunkX, chunkZ)) {
            return true;
        }

        StructureModifier<WrappedBlockData[]> blockDataArrays = packet.getBlockDataArrays();
        if (blockDataArrays.size() == 0) {
            return false;
        }

        WrappedBlockData[] blockDatas = blockDataArrays.read(0);
        // A missing or empty array counts as handled, so there is no legacy fallback for it.
        if (blockDatas == null || blockDatas.length == 0) {
            return true;
        }

        short[] localPositions = null;
        StructureModifier<short[]> shortArrays = packet.getShortArrays();
        if (shortArrays.size() > 0) {
            localPositions = shortArrays.read(0);
        }

        boolean changed = false;
        for (int i = 0; i < blockDatas.length; i++) {
            int localX = 0;
            int localY = 0;
            int localZ = 0;
            if (localPositions != null && i < localPositions.length) {
                // Each short packs X in bits 8–11, Z in bits 4–7 and Y in bits 0–3. Masking with
                // 0xFFFF stops sign extension. For example, 0x0A53 gives X 10, Z 5 and Y 3.
                int encoded = localPositions[i] & 0xFFFF;
                localX = (encoded >> 8) & 0xF;
                localY = encoded & 0xF;
                localZ = (encoded >> 4) & 0xF;
            }

            // Chunk coordinates shift back to block coordinates. For example, chunkX -2 with
            // localX 10 gives x = -32 + 10 = -22.
            int x = (chunkX << 4) + localX;
            int y = sectionMinY + localY;
            int z = (chunkZ << 4) + localZ;
            WrappedBlockData data = blockDatas[i];
            if (settings.amethystClusterHider() && isAmethystClusterData(data)) {
                if (undergroundChunkMasker.shouldHideAmethystCluster(state, x, y, z, data.getType())) {
                    blockDatas[i] = amethystObfuscationBlockData();
                    changed = true;
                }
                continue;
            }
            if (shouldHideBlock(state, x, y, z)) {
                blockDatas[i] = stateIdResolver.obfuscationBlockData().deepClone();
                changed = true;
            }
        }

        // The array is written back only when at least one entry was replaced.
        if (changed) {
            blockDataArrays.write(0, blockDatas);
        }
        return true;
    }

    /**
     * Each change record carries its own chunk. The first record outside the view cancels the
     * entire packet and stops the loop. Any runtime failure while reading this layout ends the
     * method silently.
     */
    @SuppressWarnings("deprecation")
    private void handleLegacyMultiBlockChange(PacketEvent event, PlayerVisibilityState state) {
        PacketContainer packet = event.getPacket();
        try {
            StructureModifier<MultiBlockChangeInfo[]> changesModifier = packet.getMultiBlockChangeInfoArrays();
            if (changesModifier.size() == 0) {
                return;
            }

            MultiBlockChangeInfo[] changes = changesModifier.read(0);
            if (changes == null || changes.length == 0) {
                return;
            }

            boolean changed = false;
            for (MultiBlockChangeInfo change : changes) {
                int rawChunkX = change.getChunk().getChunkX();
                int rawChunkZ = change.getChunk().getChunkZ();
                if (settings.freecamDetection() && !state.canReceiveChunk(rawChunkX, rawChunkZ, System.currentTimeMillis())) {
                    event.setCancelled(true);
                    alerts.suspicious(event.getPlayer(), "legacy multi-block-change outside server-side view matrix");
                    return;
                }

                WrappedBlockData data = change.getData();
                if (settings.amethystClusterHider() && isAmethystClusterData(data)) {
                    if (undergroundChunkMasker.shouldHideAmethystCluster(state, change.getX(), change.getY(), change.getZ(), data.getType())) {
                        change.setData(amethystObfuscationBlockData());
                        changed = true;
                    }
                } else if (change.getY() < settings.deepslateYLevel() && !state.canSeeRealUnderground(rawChunkX, rawChunkZ)) {
                    change.setData(stateIdResolver.obfuscationBlockData().deepClone());
                    changed = true;
                }
            }

            if (changed) {
                changesModifier.write(0, changes);
            }
        } catch (RuntimeException ignored) {
            // Ignore unsupported legacy packet layouts instead of throwing inside packet callbacks.
        }
    }

    /**
     * Returns true when detection is off or the chunk is receivable now. Otherwise it cancels the
     * event and reports the reason with the chunk coordinates, and the false result tells the
     * caller to stop.
     */
    private boolean isChunkPacketAllowed(
            PacketEvent event,
            PlayerVisibilityState state,
            int chunkX,
            int chunkZ,
            String suspiciousReason
    ) {
        if (!settings.freecamDetection()) {
            return true;
        }
        if (state.canReceiveChunk(chunkX, chunkZ, System.currentTimeMillis())) {
            return true;
        }

        event.setCancelled(true);
        alerts.suspicious(event.getPlayer(), suspiciousReason + " at chunk " + chunkX + "," + chunkZ);
        return false;
    }

    /**
     * Blocks at or above the deepslate level are never hidden. With a level of 0, y = 0 stays
     * real, while y = -1 in a hidden chunk is hidden unless a mining reveal or decoy covers it.
     */
    private boolean shouldHideBlock(PlayerVisibilityState state, int x, int y, int z) {
        if (y >= settings.deepslateYLevel()) {
            return false;
        }
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        if (state.canSeeRealUnderground(chunkX, chunkZ)) {
            return false;
        }
        // Blocks around a position the player is digging stay real, so mining near hidden ore
        // still shows correct blocks, and the masker's fake decoy blocks stay as it sent them.
        return !undergroundChunkMasker.hasLocalMiningReveal(state.playerId(), x, y, z)
                && !undergroundChunkMasker.hasFakeBlockDecoy(state.playerId(), x, y, z);
    }

    /**
     * Builds fresh data from the configured material on every call, so no instance is shared
     * between packets.
     */
    private WrappedBlockData amethystObfuscationBlockData() {
        return WrappedBlockData.createData(settings.amethystClusterObfuscationBlock());
    }

    /**
     * Missing data counts as not amethyst, so it falls through to the normal hide rule.
     */
    private static boolean isAmethystClusterData(WrappedBlockData data) {
        if (data == null) {
            return false;
        }
        return UndergroundChunkMasker.isAmethystClusterMaterial(data.getType());
    }

    /**
     * Returns at once for visible chunks. Otherwise the codec gets the raw buffer, the world's
     * height range, the cutoff, the replacement and air state ids, and the global palette bit
     * width.
     */
    private void obfuscateMapChunk(PacketEvent event, PlayerVisibilityState state, int chunkX, int chunkZ) {
        if (state.canSeeRealUnderground(chunkX, chunkZ)) {
            return;
        }

        try {
            PacketContainer packet = event.getPacket();
            StructureModifier<WrappedLevelChunkData.ChunkData> chunkDataModifier = packet.getLevelChunkData();
            if (chunkDataModifier.size() == 0) {
                return;
            }

            WrappedLevelChunkData.ChunkData data = chunkDataModifier.read(0);
            byte[] original = data.getBuffer();
            byte[] obfuscated = chunkSectionCodec.obfuscateBelowY(
                    original,
                    state.minHeight(),
                    state.maxHeight(),
                    settings.deepslateYLevel(),
                    stateIdResolver.obfuscationStateId(),
                    stateIdResolver.airStateId(),
                    stateIdResolver.globalBlockStateBits()
            );

            // This is a reference comparison: only a different array from the codec is written
            // back and followed by block-entity stripping.
            if (obfuscated != original) {
                data.setBuffer(obfuscated);
                chunkDataModifier.write(0, data);
                // A second pass over block entities after the buffer rewrite; entries already
                // removed in handleMapChunk are simply no longer there.
                removeHiddenBlockEntities(packet);
            }
        } catch (RuntimeException error) {
            // If the buffer cannot be parsed, the unmodified packet is sent.
            plugin.getLogger().log(
                    Level.WARNING,
                    "Skipped chunk obfuscation because the chunk buffer format was not readable.",
                    error
            );
            alerts.suspicious(event.getPlayer(), "chunk obfuscation skipped for compatibility");
        }
    }

    /**
     * Best-effort: reflection, access and linkage failures all switch the path off.
     * TILE_ENTITY_DATA cancelling in handleTileEntityData keeps working without it.
     */
    private void removeHiddenBlockEntities(PacketContainer packet) {
        if (blockEntityPacketFilteringDisabled) {
            return;
        }
        try {
            Object packetHandle = packet.getHandle();
            if (packetHandle == null) {
                return;
            }

            Object chunkPacketData = findChunkPacketData(packetHandle);
            if (chunkPacketData == null) {
                return;
            }

            stripHiddenBlockEntityLists(chunkPacketData);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // After the first failure, stop reflecting into this optional path.
            blockEntityPacketFilteringDisabled = true;
            plugin.getLogger().log(
                    Level.WARNING,
                    "Chunk block-entity filtering was disabled for this server because ProtocolLib/Purpur chunk internals are incompatible. TILE_ENTITY_DATA filtering and fake block overlays remain active.",
                    error
            );
        }
    }

    /**
     * Walks instance fields of the packet class and then its superclasses, subclass fields first.
     * It returns the first non-null value that matches by field name or by value class name.
     */
    private Object findChunkPacketData(Object packetHandle) throws IllegalAccessException {
        for (Field field : allFields(packetHandle.getClass())) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            // This call can throw InaccessibleObjectException, a RuntimeException that the caller
            // catches, which disables the feature.
            field.setAccessible(true);
            Object value = field.get(packetHandle);
            if (value == null) {
                continue;
            }
            // Lowercasing with Locale.ROOT keeps the match independent of the server's default
            // locale.
            String fieldName = field.getName().toLowerCase(Locale.ROOT);
            String typeName = value.getClass().getName().toLowerCase(Locale.ROOT);
            if (fieldName.contains("chunkdata")
                    || typeName.contains("levelchunkpacketdata")
                    || typeName.contains("chunkpacketdata")) {
                return value;
            }
        }
        return null;
    }

    /**
     * Checks every non-static List field of the chunk data and drops entries whose Y is below the
     * cutoff.
     */
    private void stripHiddenBlockEntityLists(Object chunkPacketData) throws IllegalAccessException {
        for (Field field : allFields(chunkPacketData.getClass())) {
            if (Modifier.isStatic(field.getModifiers()) || !List.class.isAssignableFrom(field.getType())) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(chunkPacketData);
            if (!(value instanceof List<?> list) || list.isEmpty()) {
                continue;
            }

            List<Object> kept = new ArrayList<>(list.size());
            boolean removed = false;
            for (Object entry : list) {
                // Entries whose Y cannot be read are kept, so an unknown layout loses nothing.
                Integer y = readBlockEntityY(entry);
                if (y != null && y < settings.deepslateYLevel()) {
                    removed = true;
                    continue;
                }
                kept.add(entry);
            }

            // The list is edited in place because the field still refers to it. An unmodifiable
            // list throws here, and removeHiddenBlockEntities then disables filtering.
            if (removed) {
                @SuppressWarnings("unchecked")
                List<Object> mutable = (List<Object>) value;
                mutable.clear();
                mutable.addAll(kept);
            }
        }
    }

    /**
     * Tries, in order, a no-argument y() method, getY(), and an int field named y. As a last step,
     * with exactly two int instance fields, it takes the second in allFields order. Any other case
     * gives null.
     */
    private static Integer readBlockEntityY(Object entry) {
        if (entry == null) {
            return null;
        }

        Integer y = readIntMethod(entry, "y");
        if (y != null) {
            return y;
        }
        y = readIntMethod(entry, "getY");
        if (y != null) {
            return y;
        }
        y = readIntField(entry, "y");
        if (y != null) {
            return y;
        }

        List<Field> ints = new ArrayList<>();
        for (Field field : allFields(entry.getClass())) {
            if (!Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                ints.add(field);
            }
        }
        if (ints.size() == 2) {
            try {
                Field field = ints.get(1);
                field.setAccessible(true);
                return field.getInt(entry);
            } catch (ReflectiveOperationException ignored) {
                return null;
            }
        }
        return null;
    }

    private static Integer readIntMethod(Object target, String name) {
        try {
            // getDeclaredMethod sees only methods declared on the entry's own class, not inherited
            // ones.
            Method method = target.getClass().getDeclaredMethod(name);
            // Only a no-argument method returning a primitive int is accepted. Anything else
            // yields null so the next lookup is tried.
            if (method.getReturnType() != int.class || method.getParameterCount() != 0) {
                return null;
            }
            // An InaccessibleObjectException from this call is not a ReflectiveOperationException,
            // so it propagates to removeHiddenBlockEntities.
            method.setAccessible(true);
            return (Integer) method.invoke(target);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Returns the first int field with that exact name, searching the subclass before its
     * superclasses.
     */
    private static Integer readIntField(Object target, String name) {
        for (Field field : allFields(target.getClass())) {
            if (field.getName().equals(name) && field.getType() == int.class) {
                try {
                    field.setAccessible(true);
                    return field.getInt(target);
                } catch (ReflectiveOperationException ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Collects declared fields, private ones included, from the class up through every superclass.
     * Subclass fields come first, which the lookups above depend on for their order.
     */
    private static List<Field> allFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        Class<?> current = type;
        while (current != null) {
            fields.addAll(List.of(current.getDeclaredFields()));
            current = current.getSuperclass();
        }
        return fields;
    }

    /**
     * Reads the light data, zeroes block light in hidden sections and writes it back. Runtime
     * failures are logged only at FINE level.
     */
    private void maskHiddenLight(PacketContainer packet, PlayerVisibilityState state) {
        try {
            StructureModifier<WrappedLevelChunkData.LightData> lightModifier = packet.getLightUpdateData();
            if (lightModifier.size() == 0) {
                return;
            }

            WrappedLevelChunkData.LightData light = lightModifier.read(0);
            zeroHiddenBlockLight(light, state.minHeight(), settings.deepslateYLevel());
            lightModifier.write(0, light);
        } catch (RuntimeException error) {
            plugin.getLogger().log(Level.FINE, "Could not mask hidden block light from packet.", error);
        }
    }

    private static void zeroHiddenBlockLight(
            WrappedLevelChunkData.LightData light,
            int minHeight,
            int deepslateYLevel
    ) {
        // Light masks have one extra section below the world, so bit 0 is the section under
        // minHeight. For minHeight -64, firstSection is -4, firstLightSection is -5, and a level
        // of 0 gives maxChunkY = floorDiv(-1, 16) = -1. Sections -4 to -1, covering y -64 to -1,
        // map to bits 1 to 4.
        int firstSection = Math.floorDiv(minHeight, 16);
        int firstLightSection = firstSection - 1;
        int maxChunkY = Math.floorDiv(deepslateYLevel - 1, 16);

        // The masks are cloned so that edits go into new BitSets, which are set back at the end.
        BitSet blockMask = (BitSet) light.getBlockYMask().clone();
        BitSet emptyBlockMask = (BitSet) light.getEmptyBlockYMask().clone();
        // Block-update arrays appear in the same order as the set bits of the block mask.
        // updateIndex therefore pairs each set bit with its array, and arrays of cleared bits are
        // dropped.
        List<byte[]> originalBlockUpdates = light.getBlockUpdates();
        List<byte[]> keptBlockUpdates = new ArrayList<>(originalBlockUpdates.size());
        int updateIndex = 0;

        for (int index = blockMask.nextSetBit(0); index >= 0; index = blockMask.nextSetBit(index + 1)) {
            int chunkY = firstLightSection + index;
            // Sections inside the hidden range lose their data and are flagged empty. The
            // below-world bit 0 and sections above the cutoff keep their arrays.
            if (chunkY >= firstSection && chunkY <= maxChunkY) {
                blockMask.clear(index);
                emptyBlockMask.set(index);
            } else if (updateIndex < originalBlockUpdates.size()) {
                keptBlockUpdates.add(originalBlockUpdates.get(updateIndex));
            }
            updateIndex++;
        }

        // Every hidden section is flagged empty, even one the server did not include in the mask,
        // so all of them reach the client as empty block light.
        for (int chunkY = firstSection; chunkY <= maxChunkY; chunkY++) {
            int index = chunkY - firstLightSection;
            if (index >= 0) {
                blockMask.clear(index);
                emptyBlockMask.set(index);
            }
        }

        // The list returned by getBlockUpdates is cleared and refilled in place rather than
        // replaced, so the kept arrays stay in bit order.
        originalBlockUpdates.clear();
        originalBlockUpdates.addAll(keptBlockUpdates);
        light.setBlockYMask(blockMask);
        light.setEmptyBlockYMask(emptyBlockMask);
        light.setTrustEdges(false);
    }
}
