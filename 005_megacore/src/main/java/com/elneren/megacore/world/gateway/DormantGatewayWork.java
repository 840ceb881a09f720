/*
 * Holds the block-by-block build plan for one gateway site and how far it has got. The blueprint
 * placements are flattened once into a list, and advance writes them through a Surface in bounded
 * slices, moving cursor forward. Only the site, cursor, committed flag and failure text are saved;
 * on load the block list is rebuilt from the primary position, and cursors the rebuilt list cannot
 * hold are rejected.
 */
package com.elneren.megacore.world.gateway;

import com.elneren.megacore.world.road.OwnedRoadPlanning;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

final class DormantGatewayWork {
    /**
     * Upper limit on blocks written by a single advance call.
     */
    static final int BLOCKS_PER_SLICE = 64;
    final OwnedRoadPlanning.SitePreflight site;
    final List<DormantGatewayBlueprint.Placement> blocks;
    int cursor;
    boolean committed;
    /**
     * An empty string means no failure is recorded; DormantGatewayService treats any non-empty
     * text as a failed site.
     */
    String failure = "";

    DormantGatewayWork(OwnedRoadPlanning.SitePreflight site) {
        this.site = site;
        // Later placements at the same position replace earlier ones.
        Map<BlockPos, BlockState> finalStates =
                new LinkedHashMap<>();
        // A LinkedHashMap keeps each position in its first-seen slot while put overwrites the
        // state, so a position listed first as stone and later as air is placed once, in its first
        // slot, as air.
        DormantGatewayBlueprint.placements(anchor()).forEach(
                placement -> finalStates.put(placement.position(), placement.state()));
        blocks = finalStates.entrySet().stream().map(entry ->
                new DormantGatewayBlueprint.Placement(entry.getKey(), entry.getValue())).toList();
    }

    BlockPos anchor() {
        return site.primary().above();
    }

    /**
     * Returns true only once every block is placed; false means call again. A call stops early
     * when the surface is occupied, the deadline passes, 64 blocks are written or a block is
     * unloaded, and the cursor stays on the first unplaced block. For example, 150 blocks with
     * ample time finish on the third call, after slices of 64, 64 and 22.
     */
    boolean advance(Surface surface, long deadline) {
        if (surface.occupied()) {
            return false;
        }
        for (int count = 0; cursor < blocks.size() && count < BLOCKS_PER_SLICE
                && System.nanoTime() < deadline; count++) {
            DormantGatewayBlueprint.Placement block = blocks.get(cursor);
            if (!surface.loaded(block.position())) {
                return false;
            }
            // Throws with the cursor still on the offending block, so no later block is written.
            if (surface.protectedBlock(block.position())) {
                throw new IllegalStateException(
                        "Dormant gateway footprint was modified at " + block.position());
            }
            surface.set(block.position(), block.state());
            cursor++;
        }
        return cursor == blocks.size();
    }

    /**
     * The block list is not stored; load rebuilds it from the primary position.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("primary", site.primary().asLong());
        tag.putLong("approach", site.roadApproach().asLong());
        tag.putInt("cursor", cursor);
        tag.putBoolean("committed", committed);
        tag.putString("failure", failure);
        return tag;
    }

    static DormantGatewayWork load(ResourceLocation id, CompoundTag tag) {
        DormantGatewayWork work = new DormantGatewayWork(new OwnedRoadPlanning.SitePreflight(
                id, BlockPos.of(tag.getLong("primary")), BlockPos.of(tag.getLong("approach"))));
        work.cursor = tag.getInt("cursor");
        work.committed = tag.getBoolean("committed");
        work.failure = tag.getString("failure");
        // The cursor must lie within 0..blocks.size(), and committed work must be fully placed;
        // with 150 blocks, a cursor of 151 or committed at 149 both throw.
        if (work.cursor < 0 || work.cursor > work.blocks.size()
                || work.committed && work.cursor != work.blocks.size()) {
            throw new IllegalStateException("Invalid saved dormant gateway progress: " + id);
        }
        return work;
    }

    /**
     * The world access that advance writes through; occupied defaults to false, so implementations
     * that do not override it never pause.
     */
    interface Surface {
        default boolean occupied() {
            return false;
        }

        boolean loaded(BlockPos position);
        boolean protectedBlock(BlockPos position);
        void set(BlockPos position, BlockState state);
    }
}
