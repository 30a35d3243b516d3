/*
 * Tests the mod end to end on a simulated server. Each test builds a level with Server.newLevel or
 * new Level and drives it through text commands given to Server.run: setblock, move, tick, chunk,
 * unload and show. It then checks the text that show prints for a position, which holds the block
 * state and its block entity's connections, modem side or activity. Some tests call
 * AssemblyTransferTracker, TransferGraceRegistry, WiredRepairQueue and ModemAttachmentSettler
 * directly or post NeoForge block events, and they close every begin with a matching finish. Times
 * in the asserts are game times of the level.
 */
package dev.alsanex.ccsablefix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;
import standin.MixinHost;
import standin.Server;

/**
 * One test for each job in the mod's job list, run through the stand-in host as the start runs it.
 */
class JobsTest {
    /**
     * A north-facing modem on a cable, so it survives only while the block at z - 1 has a sturdy
     * south face; the cable is flagged as joined north and east.
     */
    static final String CABLE_WITH_MODEM = "computercraft:cable[modem=north_off_peripheral,cable=true,north=true,east=true]";

    /**
     * Lines run in order, so each command sees what the earlier ones placed or moved.
     */
    static void run(Level level, String... lines) {
        for (final String line : lines) Server.run(level, line);
    }

    /**
     * Tests match substrings of this text, such as "connections=[west]", "modem=none" or
     * "active=true", so the wording of show is part of every assert.
     */
    static String show(Level level, String pos) {
        return Server.run(level, "show " + pos);
    }

    /**
     * Moves a cable whose modem is on a stone, a plain cable east of it, a wireless modem on a stone
     * and a stone east of that ten blocks south, leaving both supports behind. A cable with a modem
     * but no support waits near where they land.
     */
    static Level moveAwayFromSupports() {
        final Level level = Server.newLevel();
        // The move takes anchor 0 64 0 to 0 64 10 with no turn and lists the four blocks to carry,
        // so each lands ten blocks south; for example 3 64 0 goes to 3 64 10. The stones at z = -1
        // are not listed and stay behind. The cable at 1 64 12 points its modem at 1 64 11, which
        // is empty.
        run(level, "setblock 0 64 -1 minecraft:stone", "setblock 0 64 0 " + CABLE_WITH_MODEM,
            "setblock 1 64 0 computercraft:cable[cable=true,west=true]", "setblock 3 64 -1 minecraft:stone",
            "setblock 3 64 0 computercraft:wireless_modem_normal[facing=north]", "setblock 4 64 0 minecraft:stone",
            "setblock 1 64 12 " + CABLE_WITH_MODEM, "move 0 64 0 0 64 10 NONE 0 64 0 1 64 0 3 64 0 4 64 0");
        return level;
    }

    @Test
    void job1LoadsTheModAndAppliesEveryMixin() {
        assertInstanceOf(CCSableWiredFix.class, Server.MODS.get(CCSableWiredFix.MOD_ID));
        // Names are compared without their package and as a set, so order does not matter but a
        // missing or extra mixin fails.
        assertEquals(Set.of("AssemblyTransformMixin", "CableBlockMixin", "SubLevelAssemblyHelperMixin", "WirelessModemBlockMixin"),
            MixinHost.APPLIED.stream().map(name -> name.substring(name.lastIndexOf('.') + 1)).collect(Collectors.toSet()));
    }

    @Test
    void job2RotatesACableWithTheBlocksAroundIt() {
        final Level level = Server.newLevel();
        // Turning clockwise about 0 64 0 sends the stone's offset (0, -1) to (1, 0), so it lands
        // at 11 64 0, east of the cable now at 10 64 0, and the modem, turned from north to east,
        // stays supported.
        run(level, "setblock 0 64 -1 minecraft:stone", "setblock 0 64 0 " + CABLE_WITH_MODEM,
            "move 0 64 0 10 64 0 CLOCKWISE_90 0 64 0 0 64 -1");
        // The flags turn with the block, north to east and east to south; the empty connections
        // with modem=null show the block entity has not formed anything yet.
        assertEquals("10 64 0: computercraft:cable[modem=east_off_peripheral,cable=true,down=false,up=false,"
            + "north=false,south=true,west=false,east=true] connections=[] modem=null", show(level, "10 64 0"));
    }

    @Test
    void rotationTurnsTheFlagsOfACableWithoutModemAndLeavesOtherBlocksToSable() {
        // Zero anchors leave positions unchanged, so only the state rotation is checked: a plain
        // cable's north flag becomes east while up stays, and a wireless modem turns from north to
        // east.
        final SubLevelAssemblyHelper.AssemblyTransform turn =
            new SubLevelAssemblyHelper.AssemblyTransform(new BlockPos(0, 0, 0), new BlockPos(0, 0, 0), Rotation.CLOCKWISE_90);
        assertEquals(Server.parseState("computercraft:cable[cable=true,east=true,up=true]"),
            turn.apply(Server.parseState("computercraft:cable[cable=true,north=true,up=true]")));
        assertEquals(Server.parseState("computercraft:wireless_modem_normal[facing=east]"),
            turn.apply(Server.parseState("computercraft:wireless_modem_normal[facing=north]")));
    }

    @Test
    void job3HoldsCablesAndModemsWhileBlocksMove() {
        final Level level = moveAwayFromSupports();
        // Both modems now point at empty blocks, 0 64 9 and 3 64 9, yet keep their attachment
        // because the move is still held.
        assertTrue(show(level, "0 64 10").contains("modem=north_off_peripheral"));
        assertTrue(show(level, "3 64 10").contains("wireless_modem_normal[facing=north]"));
    }

    @Test
    void holdsOnlyDuringAMoveOrItsGraceAndNeverOnAClient() {
        final Level level = moveAwayFromSupports();
        // Placing the stone south of 0 64 10 gives the cable a shape update; within the grace the
        // modem is kept.
        run(level, "setblock 0 64 11 minecraft:stone");
        assertTrue(show(level, "0 64 10").contains("modem=north_off_peripheral"));
        // After 101 ticks the grace from the move is over, so removing the stone again strips the
        // modem.
        run(level, "tick 101", "setblock 0 64 11 minecraft:air");
        assertTrue(show(level, "0 64 10").contains("modem=none"));

        // On a client level the hold does not apply even inside begin and finish: losing the
        // support leaves modem=none at once.
        final Level client = new Level(true);
        run(client, "setblock 0 64 -1 minecraft:stone", "setblock 0 64 0 " + CABLE_WITH_MODEM);
        AssemblyTransferTracker.begin();
        run(client, "setblock 0 64 -1 minecraft:air");
        AssemblyTransferTracker.finish();
        assertTrue(show(client, "0 64 0").contains("modem=none"));
    }

    @Test
    void job4RepairsWhatAMoveTouched() {
        final Level level = moveAwayFromSupports();
        // Only the neighbour notify of its placing tells of this modem, moved with its support.
        run(level, "setblock 20 64 -1 minecraft:stone", "setblock 20 64 0 computercraft:wireless_modem_normal[facing=north]",
            "move 20 64 0 20 64 10 NONE 20 64 -1 20 64 0");
        // Before any tick the cable at 1 64 10 has no connections; the repairs of what the moves
        // touched run on a later tick.
        assertTrue(show(level, "1 64 10").contains("connections=[]"));
        // One tick later the repairs have run. The modem at 20 64 10, supported by the stone that
        // moved with it to 20 64 9, is active. The cable at 1 64 10 joins the held cable west of
        // it, whose east flag is set. The cable at 1 64 12 has read its modem side from its state.
        run(level, "tick 1");
        assertTrue(show(level, "20 64 10").contains("active=true"));
        assertTrue(show(level, "1 64 10").contains("connections=[west]"));
        assertTrue(show(level, "1 64 12").contains("modem=north_off_peripheral"));
        // The held cable is still moving: the repairs leave it alone.
        assertTrue(show(level, "0 64 10").endsWith("connections=[] modem=null"));
    }

    @Test
    void trackerQueuesAtTheOutermostFinishOnlyWhatASpanTouched() {
        final Level level = Server.newLevel();
        // Three separate pairs of joined cables, one per case: 10 64 0 is touched before any span,
        // 0 64 0 inside the nested span, and 20 64 0 through a break event at 19 64 0 beside it.
        run(level, "setblock 0 64 0 computercraft:cable[cable=true,east=true]", "setblock 1 64 0 computercraft:cable[cable=true,west=true]",
            "setblock 10 64 0 computercraft:cable[cable=true,east=true]", "setblock 11 64 0 computercraft:cable[cable=true,west=true]",
            "setblock 20 64 0 computercraft:cable[cable=true,east=true]", "setblock 21 64 0 computercraft:cable[cable=true,west=true]");
        // A touch outside a span is not kept, so 10 64 0 still has no connections at the end.
        AssemblyTransferTracker.touch(level, new BlockPos(10, 64, 0));
        AssemblyTransferTracker.begin();
        // Two begins open a nested span, so only the second finish closes it.
        AssemblyTransferTracker.begin();
        AssemblyTransferTracker.touch(level, new BlockPos(0, 64, 0));
        // A block broken beside a cable records the cable too.
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, new BlockPos(19, 64, 0), Blocks.STONE.defaultBlockState()));
        // The inner finish queues nothing: a tick later 0 64 0 is still unconnected.
        AssemblyTransferTracker.finish();
        run(level, "tick 1");
        assertTrue(show(level, "0 64 0").contains("connections=[]"));
        // The outermost finish queues every position touched in the span, both 0 64 0 and the
        // recorded 20 64 0.
        AssemblyTransferTracker.finish();
        run(level, "tick 1");
        assertTrue(show(level, "0 64 0").contains("connections=[east]"));
        assertTrue(show(level, "20 64 0").contains("connections=[east]"));
        assertTrue(show(level, "10 64 0").contains("connections=[]"));
    }

    @Test
    void repairsRunOnceForEachDelayAndSkipAnUnloadedCentre() {
        final Level level = Server.newLevel();
        // The lone cable at 0 64 0 has no wired neighbours. The pair at -32 and -31 sits in chunk
        // -2, next to the centre -33 64 0 in chunk -3 (x from -48 to -33), which the commands load
        // only after the first 40 ticks.
        run(level, "setblock 0 64 0 computercraft:cable[cable=true]", "setblock -32 64 0 computercraft:cable[cable=true,east=true]",
            "setblock -31 64 0 computercraft:cable[cable=true,west=true]");
        final List<Long> notified = new ArrayList<>();
        // Only notifications from this level are recorded, each with the game time it came at.
        NeoForge.EVENT_BUS.addListener((BlockEvent.NeighborNotifyEvent event) -> {
            if (event.getLevel() == level) notified.add(level.getGameTime());
        });
        WiredRepairQueue.scheduleSettledRepair(level, new BlockPos(0, 64, 0));
        // The same position is scheduled twice; it must still repair only once per delay.
        WiredRepairQueue.scheduleSettledRepair(level, new BlockPos(0, 64, 0));
        WiredRepairQueue.scheduleSettledRepair(level, new BlockPos(-33, 64, 0));
        // The longest delay, 40, passes before chunk -3 loads, so the repair centred at -33 64 0
        // is skipped and loading the chunk later does not bring it back; the pair at -32 therefore
        // stays unconnected.
        run(level, "tick 40", "chunk -3 0", "tick 40");
        // Each repair of the lone cable notifies around it and around its six neighbours.
        assertEquals(Set.of(1L, 2L, 10L, 40L), Set.copyOf(notified));
        // Four delays (1, 2, 10 and 40) times those 7 positions make 28, so the duplicate schedule
        // and the skipped centre added no runs.
        assertEquals(28, notified.size());
        assertTrue(show(level, "-32 64 0").contains("connections=[]"));
    }

    @Test
    void job5RepairsCcBlocksWhenASableChunkLoadsAndIgnoresOtherLevels() {
        final Level sable = Server.newLevel();
        // The same blocks also go into a level built directly, the non-Sable case here, where the
        // chunk load must change nothing.
        final Level plain = new Level(false);
        for (final Level level : List.of(sable, plain)) {
            // Chunk 5 5 covers x and z from 80 to 95, so loading it reaches every placed block;
            // the tick lets the repairs run.
            run(level, "setblock 80 64 80 computercraft:cable[cable=true,east=true]", "setblock 81 64 80 computercraft:wired_modem_full",
                "setblock 82 64 80 computercraft:wireless_modem_normal[facing=west]", "setblock 80 64 83 computercraft:cable[cable=true,up=true]",
                "setblock 80 64 84 computercraft:cable[modem=west_off]", "chunk 5 5", "tick 1");
        }
        // Correcting the cable at 80 64 83 drops the unsupported modem beside it in mid-scan; the scan goes on.
        assertEquals(Blocks.AIR.defaultBlockState(), sable.getBlockState(new BlockPos(80, 64, 84)));
        assertTrue(show(sable, "80 64 80").contains("connections=[east]"));
        // The full modem has no modemChanged and still re-forms its connections.
        assertTrue(show(sable, "81 64 80").contains("connections=[west]"));
        assertTrue(show(sable, "82 64 80").contains("active=true"));
        // In the plain level the cable keeps its empty connections, so the load repair ran only in
        // the Sable level.
        assertTrue(show(plain, "80 64 80").contains("connections=[]"));
    }

    @Test
    void job6RefreshesAProtectedModemOnceItStaysSupported() {
        final Level level = Server.newLevel();
        run(level, "setblock 0 64 -1 minecraft:stone", "setblock 0 64 0 computercraft:wireless_modem_normal[facing=north]");
        final BlockPos pos = new BlockPos(0, 64, 0);
        AssemblyTransferTracker.begin();
        // Posting a place event inside a span protects the modem at 0 64 0 although it never
        // moved.
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, Blocks.AIR.defaultBlockState(), level.getBlockState(pos)));
        AssemblyTransferTracker.finish();
        // After two ticks with its support in place the modem is active but still protected, and
        // no tick is scheduled yet.
        run(level, "tick 2");
        assertTrue(show(level, "0 64 0").contains("active=true"));
        assertTrue(TransferGraceRegistry.isProtected(level, pos));
        assertNull(level.scheduledTicks.get(pos));
        // The third supported tick ends the protection and schedules a block tick for time 4 to
        // refresh the modem.
        run(level, "tick 1");
        assertFalse(TransferGraceRegistry.isProtected(level, pos));
        assertEquals(4L, level.scheduledTicks.get(pos));
    }

    @Test
    void graceLastsThroughItsExpiryTickAndNeedsAnUnbrokenStreak() {
        final Level level = Server.newLevel();
        run(level, "setblock 0 64 -1 minecraft:stone", "setblock 0 64 0 computercraft:wireless_modem_normal[facing=north]",
            "setblock 2 64 0 computercraft:wireless_modem_normal[facing=north]");
        final BlockPos supported = new BlockPos(0, 64, 0);
        final BlockPos unsupported = new BlockPos(2, 64, 0);
        // The unsupported modem at 2 64 0 is protected at time 0 and again at time 50.
        TransferGraceRegistry.protect(level, unsupported);
        run(level, "tick 50");
        TransferGraceRegistry.protect(level, unsupported);
        // The supported modem is protected at time 50 and again at 52, and is still protected at
        // 54.
        TransferGraceRegistry.protect(level, supported);
        run(level, "tick 2");
        TransferGraceRegistry.protect(level, supported);
        run(level, "tick 2");
        assertTrue(TransferGraceRegistry.isProtected(level, supported));
        // Support gone for one tick, without a shape update that would pop the modem.
        final BlockState stone = level.getBlockState(new BlockPos(0, 64, -1));
        level.setBlock(new BlockPos(0, 64, -1), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        run(level, "tick 1");
        level.setBlock(new BlockPos(0, 64, -1), stone, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        // The missing support broke the streak, so two more supported ticks, to time 57, are not
        // enough; the third, at 58, ends the protection as in job 6.
        run(level, "tick 2");
        assertTrue(TransferGraceRegistry.isProtected(level, supported));
        run(level, "tick 1");
        assertFalse(TransferGraceRegistry.isProtected(level, supported));
        // From time 58, 92 ticks reach 150, which is 100 ticks after the latest protect of the
        // unsupported modem: it is still protected on that tick and loses protection at 151.
        run(level, "tick 92");
        assertTrue(TransferGraceRegistry.isProtected(level, unsupported));
        run(level, "tick 1");
        assertFalse(TransferGraceRegistry.isProtected(level, unsupported));
    }

    @Test
    void job7ForgetsAnUnloadedLevel() {
        final Level level = moveAwayFromSupports();
        // Unloading drops the pending repairs and protections: 41 ticks pass the longest repair
        // delay, yet 1 64 10 stays unconnected, while job 4 saw it joined after one tick.
        run(level, "chunk 0 0", "unload", "tick 41");
        assertTrue(show(level, "1 64 10").contains("connections=[]"));
        assertFalse(TransferGraceRegistry.isProtected(level, new BlockPos(0, 64, 10)));
        // A repair scheduled after the unload runs normally, so the level works again.
        WiredRepairQueue.scheduleSettledRepair(level, new BlockPos(1, 64, 10));
        run(level, "tick 1");
        assertTrue(show(level, "1 64 10").contains("connections=[west]"));
    }

    @Test
    void job8SettlesAModemToItsIntendedStateAndLeavesOtherBlocks() {
        final Level level = Server.newLevel();
        run(level, "setblock 0 64 -1 minecraft:stone", "setblock 0 64 0 computercraft:cable[cable=true]",
            "setblock 1 64 0 computercraft:cable[cable=true,west=true]", "setblock 5 64 0 minecraft:stone");
        final BlockState intended = Server.parseState(CABLE_WITH_MODEM);
        // settleExact on the cable at 0 64 0, whose stone support sits north of it, installs the
        // exact intended state; the same call on the stone at 5 64 0 leaves it alone.
        ModemAttachmentSettler.settleExact(level, new BlockPos(0, 64, 0), intended);
        ModemAttachmentSettler.settleExact(level, new BlockPos(5, 64, 0), intended);
        assertEquals(intended, level.getBlockState(new BlockPos(0, 64, 0)));
        // The cable's block entity reads its new state at once: it joins 1 64 0, whose west flag
        // is set, and takes north as its modem side. A block tick is scheduled for time 1.
        assertTrue(show(level, "0 64 0").endsWith("connections=[east] modem=north"));
        assertEquals(1L, level.scheduledTicks.get(new BlockPos(0, 64, 0)));
        assertEquals("5 64 0: minecraft:stone", show(level, "5 64 0"));
        assertNull(level.scheduledTicks.get(new BlockPos(5, 64, 0)));
        run(level, "tick 1");
        // The neighbour at 1 64 0 joins back only after that tick.
        assertTrue(show(level, "1 64 0").contains("connections=[west]"));
    }
}
