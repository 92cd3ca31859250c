/*
 * Blocks outgoing packets that could reveal structure or world-generation details to a client.
 * handlePacket cancels debug sample packets when debug blocking is on. For custom payload packets
 * it reads the channel name by reflection over the server packet object and cancels the packet if
 * the name matches the blocking rules. The lookup finds the payload field, asks it for an id
 * through an id() or getId() method or an id field, and falls back to parsing the payload's
 * toString text. Any reflection failure yields no channel, so the packet goes through.
 */
package dev.belnetec.packet;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import dev.belnetec.config.AntiEspSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class StructureHider {

    /**
     * The packet types this class handles; the matching set backs isStructurePacket.
     */
    public static final List<PacketType> PACKET_TYPES = List.of(
        PacketType.Play.Server.CUSTOM_PAYLOAD,
        PacketType.Play.Server.DEBUG_SAMPLE
    );
    private static final Set<PacketType> STRUCTURE_PACKET_TYPES = Set.copyOf(PACKET_TYPES);

    /**
     * Lowercase substrings tested against the lowercased channel name.
     */
    private static final List<String> BLOCKED_CHANNEL_PARTS = List.of(
        "debug/",
        "structure",
        "worldgen",
        "poi_",
        "village",
        "stronghold",
        "mineshaft",
        "monument",
        "fortress",
        "bastion",
        "end_city",
        "ancient_city",
        "trail_ruins",
        "trial_chambers",
        "jigsaw"
    );

    private volatile AntiEspSettings settings;

    public StructureHider(AntiEspSettings settings) {
        this.settings = settings;
    }

    public static boolean isStructurePacket(PacketType type) {
        return STRUCTURE_PACKET_TYPES.contains(type);
    }

    public void updateSettings(AntiEspSettings settings) {
        this.settings = settings;
    }

    /**
     * The volatile settings are read once, so a concurrent updateSettings cannot change them
     * partway through one decision.
     */
    public void handlePacket(PacketEvent event) {
        AntiEspSettings current = settings;
        if (!current.structureHider()) {
            return;
        }

        PacketType type = event.getPacketType();
        if (type == PacketType.Play.Server.DEBUG_SAMPLE) {
            if (current.structureHiderBlockDebugPayloads()) {
                event.setCancelled(true);
            }
            return;
        }

        if (type != PacketType.Play.Server.CUSTOM_PAYLOAD) {
            return;
        }

        String channel = readPayloadChannel(event.getPacket());
        if (channel != null && shouldBlockChannel(channel, current)) {
            event.setCancelled(true);
        }
    }

    private static boolean shouldBlockChannel(String channel, AntiEspSettings settings) {
        String normalized = channel.toLowerCase(Locale.ROOT);
        // The substring list below applies whether or not this setting is on; only its debug/ part
        // follows the setting.
        if (settings.structureHiderBlockDebugPayloads() && normalized.startsWith("minecraft:debug/")) {
            return true;
        }

        for (String part : BLOCKED_CHANNEL_PARTS) {
            // A channel such as "minecraft:worldgen/x" is blocked regardless, while "mod:debug/x"
            // is blocked only with debug blocking on.
            if (normalized.contains(part) && (settings.structureHiderBlockDebugPayloads() || !part.equals("debug/"))) {
                return true;
            }
        }
        return false;
    }

    private static String readPayloadChannel(PacketContainer packet) {
        try {
            Object payload = findPayloadObject(packet.getHandle());
            if (payload == null) {
                return null;
            }

            Object id = readPayloadId(payload);
            if (id != null) {
                String idChannel = normalizeChannel(id.toString());
                if (idChannel != null) {
                    return idChannel;
                }
            }

            return normalizeChannel(payload.toString());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Walks declared fields from the packet class up through its superclasses, skipping static
     * ones, and returns the first non-null value whose field name or runtime class name contains
     * "payload".
     */
    private static Object findPayloadObject(Object packetHandle) throws IllegalAccessException {
        if (packetHandle == null) {
            return null;
        }

        for (Field field : allFields(packetHandle.getClass())) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }

            field.setAccessible(true);
            Object value = field.get(packetHandle);
            if (value == null) {
                continue;
            }

            String fieldName = field.getName().toLowerCase(Locale.ROOT);
            String className = value.getClass().getName().toLowerCase(Locale.ROOT);
            if (fieldName.contains("payload") || className.contains("payload")) {
                return value;
            }
        }
        return null;
    }

    /**
     * Tries an id() method, then getId(), then an id field; the first non-null result wins.
     */
    private static Object readPayloadId(Object payload) throws ReflectiveOperationException {
        Object id = readNoArgMethod(payload, "id");
        if (id != null) {
            return id;
        }

        id = readNoArgMethod(payload, "getId");
        if (id != null) {
            return id;
        }

        return readField(payload, "id");
    }

    /**
     * getDeclaredMethod searches only the object's own class, so an inherited method is not found
     * and null is returned.
     */
    private static Object readNoArgMethod(Object target, String methodName) throws ReflectiveOperationException {
        try {
            Method method = target.getClass().getDeclaredMethod(methodName);
            if (method.getParameterCount() != 0) {
                return null;
            }
            method.setAccessible(true);
            return method.invoke(target);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * Returns the value of the first non-static field with this exact name, searching the class
     * before its superclasses.
     */
    private static Object readField(Object target, String fieldName) throws IllegalAccessException {
        for (Field field : allFields(target.getClass())) {
            if (Modifier.isStatic(field.getModifiers()) || !field.getName().equals(fieldName)) {
                continue;
            }
            field.setAccessible(true);
            return field.get(target);
        }
        return null;
    }

    /**
     * Pulls a namespaced id from free text. When "id=" is present, the text from there up to the
     * next whitespace, comma, ']' or ')' is taken, so "Payload[id=minecraft:debug/paths, x=1]"
     * yields "minecraft:debug/paths". A result without a colon becomes null.
     */
    private static String normalizeChannel(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        String trimmed = value.trim();
        int idIndex = trimmed.indexOf("id=");
        if (idIndex >= 0) {
            int start = idIndex + 3;
            int end = start;
            while (end < trimmed.length()) {
                char character = trimmed.charAt(end);
                if (Character.isWhitespace(character) || character == ',' || character == ']' || character == ')') {
                    break;
                }
                end++;
            }
            trimmed = trimmed.substring(start, end);
        }

        return trimmed.contains(":") ? trimmed : null;
    }

    /**
     * Subclass fields come first, then those of each superclass in turn up to Object.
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
}
