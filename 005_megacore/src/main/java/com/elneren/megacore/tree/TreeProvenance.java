/*
 * Records which blocks the listed world-generation tree features place, and answers ownership
 * queries for chopping. begin opens a Capture on a thread-local stack, so nested features record
 * into the innermost one. changed receives block changes: it removes index entries for altered
 * wood and adds or drops positions in the current capture. finish pops the capture and, after a
 * successful placement with at least two surviving wood blocks, stores one shared Tree in the
 * TreeIndex attachment of each chunk involved. begin and finish must be paired on the same thread,
 * because finish restores the parent capture.
 */
package com.elneren.megacore.tree;

import ht.treechop.common.block.ChoppedLogBlock;
import ht.treechop.common.chop.ChopUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class TreeProvenance {
    /**
     * This block tag defines what counts as wood, both when capturing and when matching.
     */
    public static final TagKey<Block> TREE_WOOD = TagKey.create(Registries.BLOCK, ResourceLocation.parse("megacore:tree_wood"));

    private static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "megacore");
    /**
     * Each chunk gets a new TreeIndex when first requested, and it is saved through TreeIndex's
     * NBT methods.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<TreeIndex>> INDEX = TYPES.register("tree_provenance", () -> AttachmentType.serializable(TreeIndex::new).build());

    /**
     * Matched against the feature's registry id as a string.
     */
    private static final Set<String> TREE_FEATURES = Set.of(
            "minecraft:tree", "minecraft:huge_fungus",
            "malum:runewood_tree", "malum:soulwood_tree",
            "alexscaves:pewen_tree", "alexscaves:thornwood_tree", "alexscaves:thornwood_tree_with_branches",
            "alexscaves:ancient_tree", "alexscaves:giant_ancient_tree",
            "alexscaves:licoroot_tree", "alexscaves:licoroot_tree_with_sprouts");

    // Innermost tree feature currently placing blocks on this thread.
    private static final ThreadLocal<Capture> CURRENT = new ThreadLocal<>();

    private TreeProvenance() {
    }

    public static boolean isWood(BlockState state) {
        return state.is(TREE_WOOD);
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    public static boolean isTreeFeature(ResourceLocation id) {
        return TREE_FEATURES.contains(id.toString());
    }

    public static Capture begin(Feature<?> feature, WorldGenLevel level) {
        // Other features get null, so there is no capture for them to finish.
        if (!isTreeFeature(BuiltInRegistries.FEATURE.getKey(feature))) return null;
        Capture capture = new Capture(level, CURRENT.get());
        CURRENT.set(capture);
        return capture;
    }

    public static final class Capture {
        private final WorldGenLevel level;
        private final Capture parent;
        private final Map<Long, BlockState> logs = new LinkedHashMap<>();

        private Capture(WorldGenLevel level, Capture parent) {
            this.level = level;
            this.parent = parent;
        }

        public void finish(boolean success) {
            if (parent == null) CURRENT.remove();
            else CURRENT.set(parent);
            // The stack is restored before this early return, so failed or tiny placements still
            // leave it correct. Placements with fewer than two logs are not recorded.
            if (!success || logs.size() < 2) return;
            // Keep only logs that are still in place after the feature finished.
            ArrayList<TreeIndex.Log> actual = new ArrayList<>();
            logs.forEach((key, state) -> {
                // The full state is compared, so a log that was overwritten or altered later is
                // left out. Four captured logs with one overwritten give three.
                if (level.getBlockState(BlockPos.of(key)).equals(state)) actual.add(new TreeIndex.Log(key, BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString()));
            });
            if (actual.size() < 2) return;
            // The id is random. A tree that spans two chunks puts the same Tree object into both
            // chunks' indexes.
            TreeIndex.Tree tree = new TreeIndex.Tree(UUID.randomUUID(), actual);
            for (TreeIndex.Log log : actual) {
                ChunkAccess chunk = level.getChunk(BlockPos.of(log.pos()));
                // Locking the chunk serializes these writes with at() and changed(), which lock
                // the same chunk.
                synchronized (chunk) {
                    chunk.getData(INDEX).put(log.pos(), tree);
                    chunk.setUnsaved(true);
                }
            }
        }
    }

    public static void changed(WorldGenLevel level, BlockPos pos, BlockState before, BlockState after) {
        // Skips calls made before the attachment type is bound, and changes that leave the state
        // as it was.
        if (!INDEX.isBound() || before.equals(after)) return;
        // Changes that involve no wood and no chopped log are ignored.
        if (!isWood(before) && !isWood(after) && !(before.getBlock() instanceof ChoppedLogBlock)) return;
        // Turning wood into a chopped log keeps its index entry, so a partly chopped tree stays
        // recorded.
        if (after.getBlock() instanceof ChoppedLogBlock) return;
        ChunkAccess chunk = level.getChunk(pos);
        synchronized (chunk) {
            // Only chunks that already hold an index are touched. Any other wood change, such as a
            // player replacing a log, removes the position from the index.
            if (chunk.hasData(INDEX) && chunk.getData(INDEX).remove(pos.asLong())) chunk.setUnsaved(true);
        }
        Capture capture = CURRENT.get();
        // The level must match, so a capture ignores changes made in another level. Wood that is
        // replaced by non-wood while the feature runs is dropped from the capture.
        if (capture != null && capture.level == level) {
            if (isWood(after)) capture.logs.put(pos.asLong(), after);
            else capture.logs.remove(pos.asLong());
        }
    }

    public static TreeIndex.Tree at(ServerLevel level, BlockPos pos) {
        // Returns null for chunks that are not loaded, without loading them.
        if (!level.hasChunkAt(pos)) return null;
        ChunkAccess chunk = level.getChunk(pos);
        synchronized (chunk) {
            return chunk.hasData(INDEX) ? chunk.getData(INDEX).at(pos.asLong()) : null;
        }
    }

    public static boolean matches(ServerLevel level, TreeIndex.Tree tree, TreeIndex.Log log) {
        BlockPos pos = BlockPos.of(log.pos());
        // Loads the chunk first, so that at() does not return null merely because the chunk was
        // unloaded.
        level.getChunk(pos);
        TreeIndex.Tree current = at(level, pos);
        BlockState state = ChopUtil.getLogState(level, pos);
        // A log matches only when it is still indexed under the same id, its current state is
        // wood, and its block id equals the recorded one.
        return current != null && current.id().equals(tree.id()) && isWood(state) && BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().equals(log.block());
    }
}
