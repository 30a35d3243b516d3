/*
 * Mod entry class registered under MOD_ID; its constructor does nothing.
 */
package dev.alsanex.ccsablefix;

import net.neoforged.fml.common.Mod;

@Mod(CCSableWiredFix.MOD_ID)
public final class CCSableWiredFix {
    public static final String MOD_ID = "cc_sable_wired_fix";

    public CCSableWiredFix() {
    }
}
