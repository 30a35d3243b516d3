package dev.alsanex.ccsablefix;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.Level;

/**
 * Tells whether Sable runs in a level, looking up Sable's container holder interface by name
 * through reflection.
 */
final class SableLevelDetector {
    private static final String HOLDER = "dev.ryanhcode.sable.mixinterface.plot.SubLevelContainerHolder";
    private static final Map<Class<?>, Optional<Method>> GETTERS = new ConcurrentHashMap<>();

    private SableLevelDetector() {
    }

    /**
     * True when the level's class implements the holder and its container getter returns one. A
     * failed lookup counts as false.
     */
    static boolean isSableSubLevel(Level level) {
        try {
            // Lookups are cached per concrete class, failures included as empty.
            final Optional<Method> getter = GETTERS.computeIfAbsent(level.getClass(), SableLevelDetector::findGetter);
            return getter.isPresent() && getter.get().invoke(level) != null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static Optional<Method> findGetter(Class<?> type) {
        try {
            final Class<?> holder = Class.forName(HOLDER, false, type.getClassLoader());
            if (!holder.isAssignableFrom(type)) return Optional.empty();
            return Optional.of(holder.getMethod("sable$getPlotContainer"));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return Optional.empty();
        }
    }
}
