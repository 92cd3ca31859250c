package dev.belnetec.packet;

import com.comphenix.protocol.utility.MinecraftReflection;
import com.comphenix.protocol.wrappers.WrappedBlockData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.bukkit.Material;

public final class BlockStateIdResolver {
    private final WrappedBlockData obfuscationBlockData;
    private final int obfuscationStateId;
    private final int airStateId;
    private final int globalBlockStateBits;

    public BlockStateIdResolver(Material obfuscationMaterial) {
        this.obfuscationBlockData = WrappedBlockData.createData(obfuscationMaterial);
        WrappedBlockData airData = WrappedBlockData.createData(Material.AIR);
        Object blockStateList = findBlockStateRegistry(obfuscationBlockData.getHandle().getClass());
        Method getId = findGetIdMethod(blockStateList.getClass(), obfuscationBlockData.getHandle().getClass());
        this.obfuscationStateId = invokeInt(getId, blockStateList, obfuscationBlockData.getHandle());
        this.airStateId = invokeInt(getId, blockStateList, airData.getHandle());
        // The size is raised to cover the larger found id. This keeps the bit width wide enough
        // for both ids even if size() reports less or the fallback is used.
        int registrySize = Math.max(findRegistrySize(blockStateList), Math.max(obfuscationStateId, airStateId) + 1);
        // With a registry size of 20000, ceilLog2 gives 15, so 15 bits are used. A size of 300
        // gives 9, and no result ever goes below 9.
        this.globalBlockStateBits = Math.max(9, ceilLog2(registrySize));
    }

    public WrappedBlockData obfuscationBlockData() {
        return obfuscationBlockData;
    }

    public int obfuscationStateId() {
        return obfuscationStateId;
    }

    public int airStateId() {
        return airStateId;
    }

    public int globalBlockStateBits() {
        return globalBlockStateBits;
    }

    /**
     * Static fields are scanned in declaration order, and the first non-null value whose class has
     * a matching id method is returned. Fields whose read throws a reflective exception are
     * skipped.
     */
    private static Object findBlockStateRegistry(Class<?> blockStateClass) {
        Class<?> blockClass = MinecraftReflection.getBlockClass();
        for (Field field : blockClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) continue;
            try {
                field.setAccessible(true);
                Object value = field.get(null);
                if (value == null) continue;
                if (findGetIdMethod(value.getClass(), blockStateClass) != null) {
                    return value;
                }
            } catch (ReflectiveOperationException ignored) {
                // Keep scanning.
            }
        }
        throw new IllegalStateException("Unable to locate the Minecraft block-state registry.");
    }

    /**
     * The search walks the class and its superclasses for int methods that take one parameter
     * accepting the block-state class or Object. A method named getId is returned at once.
     * Otherwise the last match seen is returned, or null when nothing matches.
     */
    private static Method findGetIdMethod(Class<?> listClass, Class<?> blockDataClass) {
        Method best = null;
        for (Class<?> current = listClass; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getReturnType() != int.class || method.getParameterCount() != 1) continue;
                Class<?> parameterType = method.getParameterTypes()[0];
                if (!parameterType.isAssignableFrom(blockDataClass) && parameterType != Object.class) continue;
                method.setAccessible(true);
                if (method.getName().equals("getId")) {
                    return method;
                }
                best = method;
            }
        }
        return best;
    }

    private static int findRegistrySize(Object blockStateList) {
        for (Class<?> current = blockStateList.getClass(); current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getReturnType() != int.class || method.getParameterCount() != 0) continue;
                if (method.getName().equals("size")) {
                    return invokeInt(method, blockStateList);
                }
            }
        }
        // This fallback is used when no zero-argument int method named size is found. The
        // constructor still raises it to cover the found ids.
        return 32768;
    }

    private static int invokeInt(Method method, Object target, Object... args) {
        try {
            method.setAccessible(true);
            // Reflective failures are rethrown as IllegalStateException, so a broken lookup stops
            // construction.
            return ((Number) method.invoke(target, args)).intValue();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Unable to read Minecraft block-state id.", ex);
        }
    }

    /**
     * Returns the smallest n with 2^n at least value. For example, 16 gives 15, whose 28 leading
     * zeros yield 4, and 17 gives 5. Any value of 0 or 1 yields 0.
     */
    private static int ceilLog2(int value) {
        if (value <= 1) return 0;
        return 32 - Integer.numberOfLeadingZeros(value - 1);
    }
}
