/*
 * Holds one piece of the survivor shelter and places its blocks chunk by chunk. A piece is either
 * built from an anchor and kind, or rebuilt from a saved tag. A MANOR piece pastes an authored
 * template through the server's structure manager. Every other kind places blueprint blocks, but
 * only those inside its own region. The kind also sets the piece's terrain adjustment, its box for
 * terrain blending and its ground-level delta.
 */
package com.elneren.megastart.shelter;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.common.world.PieceBeardifierModifier;

final class SurvivorShelterStructurePiece extends StructurePiece implements PieceBeardifierModifier {
    private static final String ANCHOR = "anchor";
    private static final String KIND = "kind";
    private static final String GROUND_LEVEL_DELTA = "ground_level_delta";

    private final BlockPos anchor;
    private final Kind kind;
    private final int groundLevelDelta;

    /**
     * The kind's ordinal becomes the generation depth. The bounding box is the kind's local box
     * shifted by the anchor.
     */
    SurvivorShelterStructurePiece(BlockPos anchor, Kind kind) {
        super(
                SurvivorShelterWorldgen.SURVIVOR_SHELTER_PIECE.get(),
                kind.ordinal(),
                absoluteBox(anchor, kind.localBox)
        );
        this.anchor = anchor.immutable();
        this.kind = kind;
        // New pieces always take the current delta. The legacy value is used only when a saved tag
        // lacks the key.
        this.groundLevelDelta = kind.currentGroundLevelDelta;
        // With a null orientation, placeBlock uses the coordinates it is given without rotation or
        // mirroring. postProcess relies on this when it passes absolute world positions.
        this.setOrientation(null);
    }

    /**
     * Reads what addAdditionalSaveData writes. An unknown kind name throws here through
     * fromSerializedName.
     */
    SurvivorShelterStructurePiece(CompoundTag tag) {
        super(SurvivorShelterWorldgen.SURVIVOR_SHELTER_PIECE.get(), tag);
        this.anchor = BlockPos.of(tag.getLong(ANCHOR));
        this.kind = Kind.fromSerializedName(tag.getString(KIND));
        // Tags saved without the delta key fall back to the kind's legacy value. A SURFACE piece
        // from such a tag reports 1, while a freshly built one reports 0.
        this.groundLevelDelta = tag.contains(GROUND_LEVEL_DELTA)
                ? tag.getInt(GROUND_LEVEL_DELTA)
                : kind.legacyGroundLevelDelta;
    }

    BlockPos anchor() {
        return anchor;
    }

    Kind kind() {
        return kind;
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putLong(ANCHOR, anchor.asLong());
        tag.putString(KIND, kind.serializedName());
        tag.putInt(GROUND_LEVEL_DELTA, groundLevelDelta);
    }

    @Override
    public void postProcess(
            WorldGenLevel level,
            StructureManager structureManager,
            ChunkGenerator generator,
            RandomSource random,
            BoundingBox chunkBox,
            ChunkPos chunkPos,
            BlockPos pivot
    ) {
        // postProcess runs once per chunk the piece overlaps. Passing chunkBox as the settings'
        // bounding box keeps each call to the part of the template inside that chunk.
        if (kind == Kind.MANOR) {
            BlockPos origin = SurfaceManorLayout.templateOrigin(anchor);
            StructureTemplate template = level.getLevel().getStructureManager()
                    .get(SurfaceManorLayout.templateId())
                    .orElseThrow(() -> new IllegalStateException("Missing authored starter manor template"));
            StructurePlaceSettings settings = new StructurePlaceSettings()
                    .setIgnoreEntities(true)
                    .setBoundingBox(chunkBox)
                    .setKnownShape(true);
            // A false result means nothing was placed. The piece then fails loudly instead of
            // leaving a partial manor in this chunk.
            if (!template.placeInWorld(level, origin, origin, settings, random, 18)) {
                throw new IllegalStateException("Starter manor chunk placement failed at " + chunkPos);
            }
            return;
        }

        // The blueprint covers the whole shelter. Each non-manor kind skips the placements outside
        // its own region, so overlapping pieces never place the same block twice.
        for (SurvivorShelterBlueprint.Placement placement : SurvivorShelterBlueprint.createPlacements(anchor)) {
            BlockPos worldPos = placement.position();
            int localX = worldPos.getX() - anchor.getX();
            int localY = worldPos.getY() - anchor.getY();
            int localZ = worldPos.getZ() - anchor.getZ();
            if (!kind.accepts(localX, localY, localZ)) {
                continue;
            }
            // CLEAR_CANOPY entries replace only leaves, vines or bee nests already in the world.
            // All other entries are always placed, clipped to the chunk by placeBlock.
            if (placement.block() != SurvivorShelterPlan.BlockKind.CLEAR_CANOPY
                    || isNaturalCanopy(level.getBlockState(worldPos))) {
                placeBlock(level, placement.state(), worldPos.getX(), worldPos.getY(), worldPos.getZ(), chunkBox);
            }
        }
    }

    @Override
    public BoundingBox getBeardifierBox() {
        return absoluteBox(anchor, kind.beardifierBox);
    }

    private static boolean isNaturalCanopy(BlockState state) {
        return state.is(BlockTags.LEAVES)
                || state.is(Blocks.VINE)
                || state.is(Blocks.BEE_NEST);
    }

    @Override
    public TerrainAdjustment getTerrainAdjustment() {
        return kind.terrainAdjustment;
    }

    @Override
    public int getGroundLevelDelta() {
        return groundLevelDelta;
    }

    /**
     * Turns a box relative to the anchor into world coordinates. For example, anchor (100, 64,
     * -50) with the MANOR box gives min (68, 49, -70) and max (141, 87, -30).
     */
    private static BoundingBox absoluteBox(BlockPos anchor, SurvivorShelterLayout.IntBox local) {
        return new BoundingBox(
                anchor.getX() + local.minX(),
                anchor.getY() + local.minY(),
                anchor.getZ() + local.minZ(),
                anchor.getX() + local.maxX(),
                anchor.getY() + local.maxY(),
                anchor.getZ() + local.maxZ()
        );
    }

    /**
     * Each constant holds, in order: the piece box, the terrain-blending box, the terrain
     * adjustment, the legacy ground delta and the current ground delta. Only SURFACE uses a
     * blending box different from its piece box, and only SURFACE has a non-zero legacy delta.
     */
    enum Kind {
        MANOR(
                new SurvivorShelterLayout.IntBox(-32, -15, -20, 41, 23, 20),
                new SurvivorShelterLayout.IntBox(-32, -15, -20, 41, 23, 20),
                TerrainAdjustment.NONE,
                0,
                0
        ),
        CORE(
                SurvivorShelterLayout.CORE_PIECE,
                SurvivorShelterLayout.CORE_PIECE,
                TerrainAdjustment.ENCAPSULATE,
                0,
                0
        ),
        SHAFT(
                SurvivorShelterLayout.SHAFT_PIECE,
                SurvivorShelterLayout.SHAFT_PIECE,
                TerrainAdjustment.NONE,
                0,
                0
        ),
        SURFACE(
                SurvivorShelterLayout.SURFACE_PIECE,
                SurvivorShelterLayout.SURFACE_BEARDIFIER_PIECE,
                TerrainAdjustment.NONE,
                1,
                0
        );

        private final SurvivorShelterLayout.IntBox localBox;
        private final SurvivorShelterLayout.IntBox beardifierBox;
        private final TerrainAdjustment terrainAdjustment;
        private final int legacyGroundLevelDelta;
        private final int currentGroundLevelDelta;

        Kind(
                SurvivorShelterLayout.IntBox localBox,
                SurvivorShelterLayout.IntBox beardifierBox,
                TerrainAdjustment terrainAdjustment,
                int legacyGroundLevelDelta,
                int currentGroundLevelDelta
        ) {
            this.localBox = localBox;
            this.beardifierBox = beardifierBox;
            this.terrainAdjustment = terrainAdjustment;
            this.legacyGroundLevelDelta = legacyGroundLevelDelta;
            this.currentGroundLevelDelta = currentGroundLevelDelta;
        }

        int legacyGroundLevelDelta() {
            return legacyGroundLevelDelta;
        }

        int currentGroundLevelDelta() {
            return currentGroundLevelDelta;
        }

        /**
         * MANOR accepts any point inside its box. Every other kind defers to
         * SurvivorShelterLayout, which uses the region named the same as the constant.
         */
        boolean accepts(int x, int y, int z) {
            if (this == MANOR) {
                return localBox.contains(x, y, z);
            }
            // Enum.valueOf throws IllegalArgumentException if PieceRegion has no constant of that
            // exact name. So this line needs CORE, SHAFT and SURFACE to exist there too.
            return SurvivorShelterLayout.belongsToPiece(SurvivorShelterLayout.PieceRegion.valueOf(name()), x, y, z);
        }

        String serializedName() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Linear match against the lowercase names produced by serializedName, so "surface" maps
         * back to SURFACE. Any other string throws.
         */
        static Kind fromSerializedName(String name) {
            for (Kind kind : values()) {
                if (kind.serializedName().equals(name)) {
                    return kind;
                }
            }
            throw new IllegalArgumentException("Unknown survivor shelter piece kind: " + name);
        }
    }
}
