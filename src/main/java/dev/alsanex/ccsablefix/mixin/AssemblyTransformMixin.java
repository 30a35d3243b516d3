/*
 * Runs after Sable's AssemblyTransform.apply returns and, for the computercraft:cable block only,
 * rewrites the returned state so the modem facing and the horizontal connection flags follow the
 * transform's rotation. Values are read from the original state and written into Sable's result,
 * so the other properties Sable set are kept. Properties are looked up by name, and any that are
 * missing or of another type are skipped.
 */
package dev.alsanex.ccsablefix.mixin;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Rotates the modem facing and the six connection flags of a CC:Tweaked cable when Sable applies an
 * assembly transform with a rotation.
 *
 * <p>The target class is named by string and not remapped.
 */
@Mixin(
    targets = "dev.ryanhcode.sable.api.SubLevelAssemblyHelper$AssemblyTransform",
    remap = false
)
public abstract class AssemblyTransformMixin {
    /**
     * The transform's rotation, read from the target instance.
     */
    @Shadow
    @Final
    private Rotation rotation;

    @Inject(
        method = "apply(Lnet/minecraft/world/level/block/state/BlockState;)Lnet/minecraft/world/level/block/state/BlockState;",
        at = @At("RETURN"),
        cancellable = true,
        require = 1
    )
    private void ccSableFix$rotateCableMultipartState(BlockState original,
                                                      CallbackInfoReturnable<BlockState> cir) {
        final ResourceLocation id = BuiltInRegistries.BLOCK.getKey(original.getBlock());
        // Requires the exact path "cable", so modem blocks are left as Sable returned them.
        if (!"computercraft".equals(id.getNamespace()) || !"cable".equals(id.getPath())) {
            return;
        }
        // Nothing to rotate for an identity transform.
        if (rotation == Rotation.NONE) {
            return;
        }

        // Starts from Sable's result rather than the original, so any other changes apply made are
        // kept.
        BlockState transformed = cir.getReturnValue();

        final Property<?> modemProperty = findProperty(original, "modem");
        // A cable state without an enum property named "modem" is returned as Sable made it, and
        // its connection flags are not rotated either.
        if (!(modemProperty instanceof EnumProperty<?> modemEnum)) {
            return;
        }

        // The modem value's text gives the facing: it must be a direction name, or a direction
        // name followed by "_". "none" or any other text leaves the modem value unchanged.
        final String facing = read(original, modemProperty).toString();
        final Direction facingDirection = parseFacing(facing);

        if (facingDirection != null) {
            // With CLOCKWISE_90, for example, north becomes east. The suffix after the direction
            // name is kept by replaceFacingPrefix.
            final Direction rotatedFacing = rotation.rotate(facingDirection);
            final String rotatedFacingName = replaceFacingPrefix(facing, facingDirection, rotatedFacing);
            // If no possible value has the rebuilt name, setEnumByName returns the state
            // unchanged.
            transformed = setEnumByName(transformed, modemEnum, rotatedFacingName);
        }

        // All six flags are read from the original before any write. With CLOCKWISE_90, north's
        // flag then goes to east while east's goes to south, and no write clobbers a value still
        // to be read.
        final boolean north = getBoolean(original, "north");
        final boolean south = getBoolean(original, "south");
        final boolean east = getBoolean(original, "east");
        final boolean west = getBoolean(original, "west");
        final boolean up = getBoolean(original, "up");
        final boolean down = getBoolean(original, "down");

        transformed = setBoolean(transformed, directionName(rotation.rotate(Direction.NORTH)), north);
        transformed = setBoolean(transformed, directionName(rotation.rotate(Direction.SOUTH)), south);
        transformed = setBoolean(transformed, directionName(rotation.rotate(Direction.EAST)), east);
        transformed = setBoolean(transformed, directionName(rotation.rotate(Direction.WEST)), west);
        // Rotation turns only about the vertical axis, so up and down keep their own flags.
        transformed = setBoolean(transformed, "up", up);
        transformed = setBoolean(transformed, "down", down);

        cir.setReturnValue(transformed);
    }

    /**
     * Returns the first property with that name, or null if the state has none.
     */
    private static Property<?> findProperty(BlockState state, String name) {
        return state.getProperties().stream()
            .filter(property -> property.getName().equals(name))
            .findFirst()
            .orElse(null);
    }

    private static Comparable<?> read(BlockState state, Property<?> property) {
        return state.getValue(property);
    }

    /**
     * Checks the exact name first, then the name followed by "_", so a value equal to "none" or
     * with no direction prefix yields null.
     */
    private static Direction parseFacing(String value) {
        if (value.equals("none")) return null;
        for (final Direction direction : Direction.values()) {
            final String name = direction.getName();
            if (value.equals(name) || value.startsWith(name + "_")) {
                return direction;
            }
        }
        return null;
    }

    private static String replaceFacingPrefix(String value, Direction oldFacing, Direction newFacing) {
        final String oldName = oldFacing.getName();
        final String newName = newFacing.getName();
        // Keeps everything after the old direction name. Rotating north to east turns "north" into
        // "east" and "north_x" into "east_x".
        return value.equals(oldName) ? newName : newName + value.substring(oldName.length());
    }

    /**
     * Matches possible values by their toString text. A raw property is used because the value
     * type is not known here.
     */
    private static BlockState setEnumByName(BlockState state,
                                            EnumProperty property,
                                            String valueName) {
        for (final Object possible : property.getPossibleValues()) {
            if (possible.toString().equals(valueName)) {
                @SuppressWarnings({"rawtypes", "unchecked"})
                final BlockState updated = state.setValue(property, (Comparable) possible);
                return updated;
            }
        }
        return state;
    }

    /**
     * Returns false when the property is missing or is not a BooleanProperty.
     */
    private static boolean getBoolean(BlockState state, String name) {
        final Property<?> property = findProperty(state, name);
        return property instanceof BooleanProperty booleanProperty
            && state.getValue(booleanProperty);
    }

    /**
     * Returns the state unchanged when the named boolean property does not exist.
     */
    private static BlockState setBoolean(BlockState state, String name, boolean value) {
        final Property<?> property = findProperty(state, name);
        return property instanceof BooleanProperty booleanProperty
            ? state.setValue(booleanProperty, value) : state;
    }

    private static String directionName(Direction direction) {
        return direction.getName();
    }
}
