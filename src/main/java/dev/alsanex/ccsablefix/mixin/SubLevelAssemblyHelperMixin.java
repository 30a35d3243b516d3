package dev.alsanex.ccsablefix.mixin;

import dev.alsanex.ccsablefix.AssemblyTransferTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets Sable's block move with {@link AssemblyTransferTracker#begin()} and
 * {@link AssemblyTransferTracker#finish()}, so the other mixins and the event handlers know blocks
 * are moving and the touched positions are repaired afterwards.
 *
 * <p>The target class is named by string and not remapped.
 */
@Mixin(
    targets = "dev.ryanhcode.sable.api.SubLevelAssemblyHelper",
    remap = false)
public abstract class SubLevelAssemblyHelperMixin {
    @Inject(method = "moveBlocks", at = @At("HEAD"), require = 1)
    private static void ccSableFix$beginTransfer(CallbackInfo ci) {
        AssemblyTransferTracker.begin();
    }

    @Inject(method = "moveBlocks", at = @At("RETURN"), require = 1)
    private static void ccSableFix$finishTransfer(CallbackInfo ci) {
        AssemblyTransferTracker.finish();
    }
}
