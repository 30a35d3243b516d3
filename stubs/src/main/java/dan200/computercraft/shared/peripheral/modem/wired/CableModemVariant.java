// Stand-in for CC: Tweaked's CableModemVariant (no registry serves CC: Tweaked): where a cable's modem
// points, whether it is on and whether a peripheral is attached.
package dan200.computercraft.shared.peripheral.modem.wired;

import java.util.Locale;

import net.minecraft.core.Direction;

public enum CableModemVariant {
    NONE,
    DOWN_OFF, DOWN_ON, DOWN_OFF_PERIPHERAL, DOWN_ON_PERIPHERAL,
    UP_OFF, UP_ON, UP_OFF_PERIPHERAL, UP_ON_PERIPHERAL,
    NORTH_OFF, NORTH_ON, NORTH_OFF_PERIPHERAL, NORTH_ON_PERIPHERAL,
    SOUTH_OFF, SOUTH_ON, SOUTH_OFF_PERIPHERAL, SOUTH_ON_PERIPHERAL,
    WEST_OFF, WEST_ON, WEST_OFF_PERIPHERAL, WEST_ON_PERIPHERAL,
    EAST_OFF, EAST_ON, EAST_OFF_PERIPHERAL, EAST_ON_PERIPHERAL;

    /** The side the modem is attached to, or null without a modem. */
    public Direction getFacing() {
        return this == NONE ? null : Direction.valueOf(name().substring(0, name().indexOf('_')));
    }

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
