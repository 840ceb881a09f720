/*
 * Limits tree felling to blocks recorded as one generated tree, using the chop events of the
 * TreeChop library. Detection looks up the recorded tree at the chopped block and cancels if there
 * is none. Otherwise it builds a detector whose scanner jumps from the origin to every recorded
 * log that still matches, so logs that do not touch each other are still reached. Leaf breaking is
 * turned off before felling. mayFell posts a probe break event for protection checks, and a
 * thread-local flag cancels any chop that starts during that probe.
 */
package com.elneren.megacore.tree;

import ht.treechop.api.ChopEvent;
import ht.treechop.api.TreeDetectorBuilder;
import ht.treechop.common.util.BlockNeighbors;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class NativeTreeChop {
    // Set while a probe break event is posted, so that no real chop starts from it.
    private static final ThreadLocal<Boolean> CHECKING_PROTECTION = ThreadLocal.withInitial(() -> false);

    private NativeTreeChop() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(NativeTreeChop::detect);
        NeoForge.EVENT_BUS.addListener(NativeTreeChop::start);
        NeoForge.EVENT_BUS.addListener(NativeTreeChop::beforeFell);
    }

    private static void detect(ChopEvent.DetectTreeEvent event) {
        // Only server levels hold the index, so on other levels the event is left untouched.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos origin = event.getChoppedBlockPos();
        TreeIndex.Tree tree = TreeProvenance.at(level, origin);
        if (tree == null) {
            // A block with no recorded tree cancels detection instead of falling back to the
            // library's own scan.
            event.setCanceled(true);
            return;
        }
        // Logs that were replaced, re-indexed to another tree or changed block type are dropped.
        // For example, 12 recorded logs with 2 replaced give 10, which also becomes the log cap
        // below.
        List<BlockPos> logs = tree.logs().stream().filter(log -> TreeProvenance.matches(level, tree, log)).map(log -> BlockPos.of(log.pos())).toList();
        // Only the origin adds the recorded logs on top of its neighbours; every other position
        // adds just its adjacent blocks. The logs predicate accepts only positions indexed under
        // the same tree id.
        event.setTreeData(new TreeDetectorBuilder().logs((world, pos, state) -> belongs(level, tree, pos))
                .treeScanner((world, pos) -> Stream.concat(pos.equals(origin) ? logs.stream() : Stream.empty(), BlockNeighbors.ADJACENTS.asStream(pos)))
                .maxLogCount(logs.size())
                .build()
                .getTree(level, origin));
    }

    /**
     * Trees are compared by id rather than by record equality, so any two index entries that carry
     * the same id count as one tree.
     */
    public static boolean belongs(ServerLevel level, TreeIndex.Tree tree, BlockPos pos) {
        TreeIndex.Tree current = TreeProvenance.at(level, pos);
        return current != null && current.id().equals(tree.id());
    }

    private static void start(ChopEvent.StartChopEvent event) {
        // Set only while mayFell posts its probe event on this thread, so the probe can never
        // begin a real chop.
        if (CHECKING_PROTECTION.get()) event.setCanceled(true);
    }

    private static void beforeFell(ChopEvent.BeforeFellEvent event) {
        event.getFellData().setBreakLeaves(false);
    }

    public static boolean mayFell(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Vanilla restrictions for the player's game mode are checked first, and no event is
        // posted when they already deny the break.
        if (player.blockActionRestricted(level, pos, player.gameMode.getGameModeForPlayer())) return false;
        // The previous value is saved so that a nested call restores the outer flag rather than
        // clearing it early.
        boolean previous = CHECKING_PROTECTION.get();
        CHECKING_PROTECTION.set(true);
        try {
            // Protection mods cancel the break event when the player may not break here.
            return !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), player)).isCanceled();
        } finally {
            // When the flag was unset before, remove() clears the value from the thread instead of
            // storing false.
            if (previous) CHECKING_PROTECTION.set(true);
            else CHECKING_PROTECTION.remove();
        }
    }
}
