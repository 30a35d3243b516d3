/*
 * Makes a wired cable or full modem block entity rebuild its connections, using members looked up
 * once per class and cached. refresh filters by class name, fetches or builds the Accessors, then
 * clears connectionsFormed and calls modemChanged (if present), connectionsChanged and blockTick
 * in that order. Any failure, at lookup or invocation, is swallowed, so a class missing a required
 * member makes refresh a no-op.
 */
package dev.alsanex.ccsablefix;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;

final class CCWiredNetworkRefresher {
    /**
     * Keyed by concrete class; a failed lookup is stored as NONE, so the superclass search runs
     * only once per class.
     */
    private static final Map<Class<?>, Accessors> ACCESSORS = new ConcurrentHashMap<>();

    private CCWiredNetworkRefresher() {
    }

    static void refresh(BlockEntity blockEntity) {
        String className = blockEntity.getClass().getName();
        // For example, a class named "...modem.wired.CableBlockEntity" passes both checks, while
        // any other name in that package returns here.
        if (!className.startsWith("dan200.computercraft.shared.peripheral.modem.wired.")) return;
        if (!className.endsWith("CableBlockEntity") && !className.endsWith("WiredModemFullBlockEntity")) return;

        Accessors accessors = ACCESSORS.computeIfAbsent(blockEntity.getClass(), CCWiredNetworkRefresher::findAccessors);
        if (!accessors.available()) return;

        try {
            // The flag is cleared first, so the calls that follow run with the connections marked
            // as not formed.
            accessors.connectionsFormed().setBoolean(blockEntity, false);
            if (accessors.modemChanged() != null) accessors.modemChanged().invoke(blockEntity);
            accessors.connectionsChanged().invoke(blockEntity);
            accessors.blockTick().invoke(blockEntity);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * connectionsFormed, connectionsChanged and blockTick are required; if any is absent,
     * findField or findMethod throws and NONE is returned. modemChanged may be missing and stays
     * null.
     */
    private static Accessors findAccessors(Class<?> type) {
        try {
            Field connectionsFormed = findField(type, "connectionsFormed");
            Method connectionsChanged = findMethod(type, "connectionsChanged");
            Method blockTick = findMethod(type, "blockTick");
            Method modemChanged = findOptionalMethod(type, "modemChanged");
            connectionsFormed.setAccessible(true);
            connectionsChanged.setAccessible(true);
            blockTick.setAccessible(true);
            if (modemChanged != null) modemChanged.setAccessible(true);
            return new Accessors(connectionsFormed, connectionsChanged, blockTick, modemChanged);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Accessors.NONE;
        }
    }

    /**
     * getDeclaredField sees only one class's own fields, private ones included, so the search
     * climbs superclasses until it reaches null.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Method findOptionalMethod(Class<?> type, String name) {
        try {
            return findMethod(type, name);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * Only zero-argument methods match, because getDeclaredMethod is called with no parameter
     * types.
     */
    private static Method findMethod(Class<?> type, String name) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredMethod(name);
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchMethodException(name);
    }

    private record Accessors(Field connectionsFormed, Method connectionsChanged, Method blockTick, Method modemChanged) {
        private static final Accessors NONE = new Accessors(null, null, null, null);

        /**
         * modemChanged is left out on purpose, since refresh skips it when it is null.
         */
        private boolean available() {
            return connectionsFormed != null && connectionsChanged != null && blockTick != null;
        }
    }
}
