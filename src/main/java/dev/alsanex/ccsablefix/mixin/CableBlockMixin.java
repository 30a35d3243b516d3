package dev.alsanex.ccsablefix.mixin;

import dev.alsanex.ccsablefix.AssemblyTransferTracker;
import dev.alsanex.ccsablefix.TransferGraceRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps a wired cable's state unchanged in {@code updateShape()} when it cannot survive while Sable
 * is moving blocks or while its position is under transfer grace.
 *
 * <p>While blocks are moving, the position is also recorded with {@link AssemblyTransferTracker} and
 * protected in {@link TransferGraceRegistry}.
 */
@Mixin(
    targets = "dan200.computercraft.shared.peripheral.modem.wired.CableBlock",
    remap = false)
public abstract class CableBlockMixin {
    /**
     * Setting the return value at HEAD skips the original updateShape, so the cable keeps its
     * current state.
     */
    @Inject(method = "updateShape", at = @At("HEAD"), cancellable = true, require = 1)
    private void ccSableFix$deferSupportCheck(
        BlockState state,
        Direction side,
        BlockState otherState,
        LevelAccessor levelAccessor,
        BlockPos pos,
        BlockPos otherPos,
        CallbackInfoReturnable<BlockState> cir) {
        // Client levels and accessors that are not a Level go through the normal update.
        if (!(levelAccessor instanceof Level level) || level.isClientSide()) return;

        final boolean moving = AssemblyTransferTracker.isMovingBlocks();
        if (moving) {
            AssemblyTransferTracker.touch(level, pos);
            // Protect the position before the survival check below.
            TransferGraceRegistry.protect(level, pos, state);
        }
        // A cable that can survive always takes the normal update. Grace protection keeps the
        // check active after the move ends.
        if ((moving || TransferGraceRegistry.isProtected(level, pos)) && !state.canSurvive(level, pos)) {
            cir.setReturnValue(state);
        }
    }
}
