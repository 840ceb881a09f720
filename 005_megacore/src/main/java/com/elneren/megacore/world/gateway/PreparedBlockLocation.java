/*
 * Keeps a map from location id to a blueprint function that turns an anchor and an approach
 * position into the exact block states of an authored exterior. register wires each blueprint into
 * two further registries. Site spacing gets the bounding box of the blueprint's blocks as its
 * reserved area. Prepared-location worldgen gets a plan that wraps a single Piece in a
 * StructureStart of the dormant gateway structure. The Piece saves only id, anchor and approach
 * and recomputes its blocks from the blueprint on load, so the blueprint must already be
 * registered when saved pieces are read. verifyReserved refuses a plan if a portal the blueprint
 * would place is already present.
 */
package com.elneren.megacore.world.gateway;

import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.world.road.AuthoredLocationSeedPlan;
import com.elneren.megacore.world.road.LocationSiteSpacing;
import com.elneren.megacore.world.road.OwnedRoadTerrain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/// Registers block blueprints for authored exteriors and turns them into
/// prepared structure plans whose piece persists only the blueprint ID.
public final class PreparedBlockLocation {
    /**
     * Keyed by location id; each value maps (anchor, approach) to the positions and states of that
     * exterior.
     */
    private static final Map<ResourceLocation, BiFunction<BlockPos, BlockPos, Map<BlockPos, BlockState>>> BLUEPRINTS =
            new HashMap<>();

    private PreparedBlockLocation() {
    }

    public static synchronized void register(
            ResourceLocation id, BiFunction<BlockPos, BlockPos, Map<BlockPos, BlockState>> blueprint) {
        // A second registration for the same id throws before spacing or worldgen registration
        // runs, so neither of those registries sees the id twice.
        if (BLUEPRINTS.putIfAbsent(id, blueprint) != null) {
            throw new IllegalStateException("Duplicate exterior " + id);
        }
        // The spacing area evaluates the blueprint at the site's anchor and resolved approach. It
        // throws if the site has no resolved approach or the blueprint yields no blocks, because
        // encapsulatingPositions is then empty.
        LocationSiteSpacing.register(id, site -> LocationSiteSpacing.Area.of(BoundingBox
                .encapsulatingPositions(blueprint.apply(site.primary().above(), site.resolvedApproach().orElseThrow()).keySet())
                .orElseThrow()));
        PreparedLocationWorldgen.register(id, (level, site, accepted) -> {
            BlockPos anchor = site.primary().above();
            // Here the approach comes from the road seed plan over the level's terrain, and this
            // same value is what the piece and its anchors receive.
            BlockPos approach = AuthoredLocationSeedPlan.roadApproach(
                    site, OwnedRoadTerrain.forLevel(level));
            ChunkPos chunk = new ChunkPos(anchor);
            Structure structure = level.registryAccess()
                    .registryOrThrow(Registries.STRUCTURE)
                    .getHolderOrThrow(DormantGatewayWorldgen.STRUCTURE_KEY)
                    .value();
            // One piece with a reference count of 0, started in the chunk that holds the anchor.
            StructureStart start = new StructureStart(structure, chunk, 0,
                    new PiecesContainer(List.of(new Piece(id, anchor, approach))));
            // PRIMARY and ENTRANCE both map to the anchor, and APPROACH and SAFE_ARRIVAL both map
            // to the approach. The check passed alongside returns true for any world and plan.
            return new PreparedLocationWorldgen.Plan(id, start, chunk,
                    Map.of(LocationAnchorRole.PRIMARY, anchor, LocationAnchorRole.ENTRANCE, anchor,
                            LocationAnchorRole.APPROACH, approach, LocationAnchorRole.SAFE_ARRIVAL, approach),
                    (world, plan) -> true, false, PreparedLocationWorldgen.Materialization.QUEST);
        });
    }

    /**
     * Throws for an id without a blueprint; both Piece constructors and verifyReserved rely on
     * this lookup.
     */
    static Map<BlockPos, BlockState> blocks(ResourceLocation id, BlockPos anchor, BlockPos approach) {
        BiFunction<BlockPos, BlockPos, Map<BlockPos, BlockState>> blueprint = BLUEPRINTS.get(id);
        if (blueprint == null) throw new IllegalStateException("Unknown exterior blueprint: " + id);
        return blueprint.apply(anchor, approach);
    }

    public static void verifyReserved(ServerLevel level, PreparedLocationWorldgen.Plan plan) {
        // Plans produced for ids without a blueprint here are left unchecked.
        if (!BLUEPRINTS.containsKey(plan.id())) return;
        BlockPos anchor = plan.anchors().get(LocationAnchorRole.PRIMARY);
        // Runs the blueprint at the plan's PRIMARY and APPROACH anchors and compares each expected
        // state with what the level holds now; only portal-on-portal matches fail.
        blocks(plan.id(), anchor, plan.anchors().get(LocationAnchorRole.APPROACH)).forEach((pos, expected) -> {
            BlockState actual = level.getBlockState(pos);
            // A blueprint portal must not already exist in the world before the quest places it.
            if (expected.getBlock() instanceof Portal
                    && actual.getBlock() instanceof Portal) {
                throw new IllegalStateException("Portal appeared before its quest: " + plan.id() + " at " + pos);
            }
        });
    }

    /**
     * Structure piece that places a blueprint's blocks; its bounding box is the tight box around
     * those positions.
     */
    static final class Piece extends StructurePiece {
        private final ResourceLocation id;
        private final BlockPos anchor;
        private final BlockPos approach;
        private final Map<BlockPos, BlockState> blocks;

        Piece(ResourceLocation id, BlockPos anchor, BlockPos approach) {
            this(id, anchor, approach, PreparedBlockLocation.blocks(id, anchor, approach));
        }

        private Piece(ResourceLocation id, BlockPos anchor, BlockPos approach,
                Map<BlockPos, BlockState> blocks) {
            // orElseThrow fails construction when the blueprint returns no blocks, since the piece
            // needs a non-empty box.
            super(DormantGatewayWorldgen.AUTHORED_EXTERIOR_PIECE.get(), 0,
                    BoundingBox.encapsulatingPositions(blocks.keySet()).orElseThrow());
            this.id = id;
            this.anchor = anchor.immutable();
            this.approach = approach.immutable();
            this.blocks = Map.copyOf(blocks);
            // A null orientation leaves rotation and mirror at none, so blueprint coordinates are
            // used as absolute world positions.
            setOrientation(null);
        }

        /**
         * The bounding box comes back from the tag through super, while the blocks are recomputed,
         * so a blueprint whose output changes after saving can place blocks outside the saved box.
         */
        Piece(CompoundTag tag) {
            super(DormantGatewayWorldgen.AUTHORED_EXTERIOR_PIECE.get(), tag);
            id = ResourceLocation.parse(tag.getString("location"));
            anchor = BlockPos.of(tag.getLong("anchor"));
            approach = BlockPos.of(tag.getLong("approach"));
            blocks = Map.copyOf(PreparedBlockLocation.blocks(id, anchor, approach));
        }

        /**
         * The block map is not written; id, anchor and approach are enough to regenerate it.
         */
        @Override
        protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
            tag.putString("location", id.toString());
            tag.putLong("anchor", anchor.asLong());
            tag.putLong("approach", approach.asLong());
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                RandomSource random, BoundingBox chunkBox, ChunkPos chunk, BlockPos pivot) {
            blocks.forEach((pos, state) -> {
                // Each call places only the blocks inside this chunk's box, so an exterior
                // spanning several chunks is finished as each of them generates. Flag 2 sends the
                // change to clients without neighbour updates.
                if (chunkBox.isInside(pos)) level.setBlock(pos, state, 2);
            });
        }
    }
}
