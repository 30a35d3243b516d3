/*
 * On the server, hooks the start of the wireless modem block's updateShape. While Sable is moving
 * blocks, it records the position and gives it transfer grace. If the modem cannot survive while
 * moving or under grace, it returns its current state, so the modem is not replaced.
 */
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
 * Same as {@link CableBlockMixin}, for the wireless modem block.
 */
@Mixin(
    targets = "dan200.computercraft.shared.peripheral.modem.wireless.WirelessModemBlock",
    remap = false)
public abstract class WirelessModemBlockMixin {
    /**
     * Runs at the head of updateShape and can cancel it by setting a return value.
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
        if (!(levelAccessor instanceof Level level) || level.isClientSide()) return;

        // Read once, so the recording step and the survival test below use the same answer.
        final boolean moving = AssemblyTransferTracker.isMovingBlocks();
        if (moving) {
            AssemblyTransferTracker.touch(level, pos);
            // Protected before the check below, so a modem being moved also passes the grace test.
            TransferGraceRegistry.protect(level, pos, state);
        }
        // Returning the unchanged state cancels the original updateShape, which keeps the modem in
        // place.
        if ((moving || TransferGraceRegistry.isProtected(level, pos)) && !state.canSurvive(level, pos)) {
            cir.setReturnValue(state);
        }
    }
}
