/*
 * Revives a wireless modem block entity by clearing its removed flag and invoking its no-argument
 * blockTick, which is found through the superclass chain and cached per class. Non-matching class
 * names return early, and failures are swallowed.
 */
package dev.alsanex.ccsablefix;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class CCWirelessModemRefresher {
    /**
     * When findBlockTick returns null, computeIfAbsent stores no mapping, so classes without
     * blockTick are searched again on every call.
     */
    private static final Map<Class<?>, Method> BLOCK_TICKS = new ConcurrentHashMap<>();

    private CCWirelessModemRefresher() {
    }

    public static void refresh(BlockEntity blockEntity) {
        String className = blockEntity.getClass().getName();
        if (!className.startsWith("dan200.computercraft.shared.peripheral.modem.wireless.")) return;
        if (!className.contains("WirelessModemBlockEntity")) return;

        try {
            blockEntity.clearRemoved();
            Method blockTick = BLOCK_TICKS.computeIfAbsent(blockEntity.getClass(), CCWirelessModemRefresher::findBlockTick);
            if (blockTick != null) blockTick.invoke(blockEntity);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private static Method findBlockTick(Class<?> type) {
        Class<?> current = type;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod("blockTick");
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }
}
