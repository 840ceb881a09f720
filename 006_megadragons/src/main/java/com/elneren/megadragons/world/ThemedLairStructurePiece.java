/*
 * Generates one themed dragon lair: a sunken circular arena plus a straight entrance corridor
 * toward negative Z, built column by column around a saved anchor. postProcess limits the work to
 * the columns of the chunk being generated, and buildColumn lays foundation, floor, optional rim
 * ridge and cleared air, then adds pillars, nest, lights and the reward chest. The theme sets the
 * arena radius, every block palette and the pillar heights, so anchor and theme are the only state
 * saved to NBT. The same footprint test and an approach point are exposed through
 * PreparedTerrainGeometry for terrain preparation.
 */
package com.elneren.megadragons.world;

import com.elneren.megacore.location.PreparedLocationTerrain;
import com.elneren.megacore.location.PreparedTerrainGeometry;
import com.elneren.megacore.quest.QuestRewardBlocks;
import com.elneren.megacore.world.road.WildernessTerrainPlan;
import com.elneren.megadragons.content.DragonEggNestBlock;
import com.elneren.megadragons.content.MegaDragonContent;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

final class ThemedLairStructurePiece extends StructurePiece implements PreparedTerrainGeometry {
    private static final String ANCHOR = "anchor";
    private static final String THEME = "theme";
    /**
     * Local offsets from the anchor that bound the piece: 51 by 22 by 54 blocks. postProcess
     * clamps to the X and Z limits, so nothing outside them is ever built.
     */
    private static final int MIN_X = -25;
    private static final int MAX_X = 25;
    private static final int MIN_Y = -6;
    private static final int MAX_Y = 15;
    private static final int MIN_Z = -28;
    private static final int MAX_Z = 25;

    private final BlockPos anchor;
    private final DragonLairTheme theme;

    ThemedLairStructurePiece(BlockPos anchor, DragonLairTheme theme) {
        // Generation depth 0, with the bounding box set to the anchor plus the offsets above.
        super(ThemedLairWorldgen.THEMED_LAIR_PIECE.get(), 0, new BoundingBox(
                anchor.getX() + MIN_X, anchor.getY() + MIN_Y, anchor.getZ() + MIN_Z,
                anchor.getX() + MAX_X, anchor.getY() + MAX_Y, anchor.getZ() + MAX_Z
        ));
        this.anchor = anchor.immutable();
        this.theme = theme;
        // With a null orientation, placeBlock uses the given coordinates without rotation or
        // mirroring, so place can pass plain anchor-relative world positions.
        this.setOrientation(null);
    }

    /**
     * Load path used by the registered piece type; it must read back exactly the keys written by
     * addAdditionalSaveData.
     */
    ThemedLairStructurePiece(CompoundTag tag) {
        super(ThemedLairWorldgen.THEMED_LAIR_PIECE.get(), tag);
        this.anchor = BlockPos.of(tag.getLong(ANCHOR));
        this.theme = DragonLairTheme.fromSavedName(tag.getString(THEME));
    }

    @Override
    protected void addAdditionalSaveData(
            StructurePieceSerializationContext context,
            CompoundTag tag
    ) {
        // asLong packs the position into one long, and BlockPos.of in the load constructor unpacks
        // it.
        tag.putLong(ANCHOR, this.anchor.asLong());
        tag.putString(THEME, this.theme.name());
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
        // Converts the chunk box to local offsets and intersects it with the piece bounds. For
        // example, anchor x=100 and chunk x 96..111 give startX=max(-25,-4)=-4 and
        // endX=min(25,11)=11. Y is not clamped, because placeBlock drops positions outside
        // chunkBox.
        int startX = Math.max(MIN_X, chunkBox.minX() - this.anchor.getX());
        int endX = Math.min(MAX_X, chunkBox.maxX() - this.anchor.getX());
        int startZ = Math.max(MIN_Z, chunkBox.minZ() - this.anchor.getZ());
        int endZ = Math.min(MAX_Z, chunkBox.maxZ() - this.anchor.getZ());

        for (int localX = startX; localX <= endX; localX++) {
            for (int localZ = startZ; localZ <= endZ; localZ++) {
                buildColumn(level, chunkBox, localX, localZ);
            }
        }
    }

    private void buildColumn(WorldGenLevel level, BoundingBox chunkBox, int localX, int localZ) {
        int arenaRadius = this.arenaRadius();
        int radiusSquared = radiusSquared(localX, localZ);
        // Corridor band 7 wide (|x|<=3) and 11 long. For radius 17 it covers z=-24..-14, so its
        // last four rows overlap the arena edge.
        boolean entrance = localZ <= -arenaRadius + 3
                && localZ >= -arenaRadius - 7
                && Math.abs(localX) <= 3;
        // Columns outside both the circle and the corridor are left untouched.
        if (!containsColumn(localX, localZ)) return;

        int floorY = floorLevel(radiusSquared, entrance);
        // Fills solid ground from the piece bottom up to just below the floor, so the sunken floor
        // never floats.
        for (int y = MIN_Y; y < floorY; y++) {
            place(level, foundationState(localX, y, localZ), localX, y, localZ, chunkBox);
        }

        place(level, floorState(localX, localZ, radiusSquared, entrance), localX, floorY, localZ, chunkBox);
        int ridgeHeight = ridgeHeight(localX, localZ, radiusSquared, entrance, arenaRadius);
        // Above the floor, ridge blocks reach floorY+ridgeHeight and everything else up to MAX_Y
        // becomes air, which carves out the arena's open space.
        for (int y = floorY + 1; y <= MAX_Y; y++) {
            BlockState state = y <= floorY + ridgeHeight
                    ? ridgeState(localX, y, localZ)
                    : Blocks.AIR.defaultBlockState();
            place(level, state, localX, y, localZ, chunkBox);
        }

        // Runs after the carving, so pillars and the nest replace the air placed just above.
        decorate(level, chunkBox, localX, localZ, floorY);
        // The sealed chest sits three blocks east of the nest at the centre.
        if (localX == 3 && localZ == 0) {
            place(level, QuestRewardBlocks.SEALED_REWARD_CHEST.get().defaultBlockState(), localX, floorY + 1, localZ, chunkBox);
        }
    }

    /**
     * Also passed to terrain formation, so the prepared terrain follows the same
     * circle-plus-corridor outline that gets built.
     */
    private boolean containsColumn(int localX, int localZ) {
        int radius = arenaRadius();
        boolean arena = radiusSquared(localX, localZ) <= radius * radius;
        boolean entrance = localZ <= -radius + 3 && localZ >= -radius - 7 && Math.abs(localX) <= 3;
        return arena || entrance;
    }

    @Override
    public BlockPos terrainApproach() {
        // One block above the anchor and three blocks beyond the corridor end, with the end
        // clamped to MIN_Z. Radius 17 gives z -24-3=-27; radius 25 gives max(-28,-32)-3=-31.
        return this.anchor.offset(0, 1, Math.max(MIN_Z, -this.arenaRadius() - 7) - 3);
    }

    @Override
    public WildernessTerrainPlan.Formation terrainFormation(BlockPos approach) {
        // The base height is four blocks below the lowest foundation layer.
        return PreparedLocationTerrain.shaped(
                this.anchor,
                MIN_X,
                MIN_Z,
                MAX_X,
                MAX_Z,
                this.anchor.getY() + MIN_Y - 4,
                approach,
                this::containsColumn
        );
    }

    private void decorate(WorldGenLevel level, BoundingBox chunkBox, int localX, int localZ, int floorY) {
        // Four fixed pillar columns, plus two outer ones only when the radius is at least 21
        // (STORM_SPIRES and BLACK_CALDERA). Each cap sits one block above the pillar top.
        if ((localX == -10 && localZ == -2)
                || (localX == 10 && localZ == 1)
                || (localX == -5 && localZ == 10)
                || (localX == 6 && localZ == 11)
                || (this.arenaRadius() >= 21 && ((localX == -18 && localZ == 4) || (localX == 18 && localZ == 5)))) {
            int height = switch (this.theme) {
                case STORM_SPIRES, BLACK_CALDERA -> 7;
                case ASHEN_RAVINE -> 5;
                // The default case covers FROZEN_BASIN and SAPPHIRE_SANCTUM.
                default -> 4;
            };
            for (int y = floorY + 1; y <= floorY + height; y++) {
                place(level, pillarState(localX, y, localZ), localX, y, localZ, chunkBox);
            }
            place(level, pillarCap(), localX, floorY + height + 1, localZ, chunkBox);
        }

        // The centre gets an accent floor and the nest, whose LINEAGE property comes from the
        // theme.
        if (localX == 0 && localZ == 0) {
            place(level, accentFloor(), localX, floorY, localZ, chunkBox);
            place(level, MegaDragonContent.DRAGON_EGG_NEST.get().defaultBlockState()
                            .setValue(DragonEggNestBlock.LINEAGE, this.theme.lineage()),
                    localX, floorY + 1, localZ, chunkBox);
        } else if ((localX == -8 && localZ == 6) || (localX == 8 && localZ == 6)) {
            place(level, accentFloor(), localX, floorY, localZ, chunkBox);
            place(level, lightState(), localX, floorY + 1, localZ, chunkBox);
        }

        // Scatters bones on a ring with squared distance 20..55, about 4.5 to 7.4 blocks out. The
        // coordinate hash keeps roughly one column in eleven.
        if (this.theme == DragonLairTheme.ASHEN_RAVINE
                && radiusSquared(localX, localZ) >= 20
                && radiusSquared(localX, localZ) <= 55
                && Math.floorMod(localX * 17 + localZ * 29, 11) == 0) {
            place(level, Blocks.BONE_BLOCK.defaultBlockState(), localX, floorY + 1, localZ, chunkBox);
        }
    }

    private BlockState foundationState(int localX, int localY, int localZ) {
        // A deterministic hash picks the accent block for residue 0, about one block in five. At
        // (0,0,0) the variant is 0 (accent); at (1,0,0) it is 31 mod 5=1 (base).
        int variant = Math.floorMod(localX * 31 + localY * 7 + localZ * 17, 5);
        return switch (this.theme) {
            case STORM_SPIRES -> variant == 0 ? Blocks.COPPER_BLOCK.defaultBlockState() : Blocks.TUFF.defaultBlockState();
            case BLACK_CALDERA -> variant == 0 ? Blocks.OBSIDIAN.defaultBlockState() : Blocks.DEEPSLATE.defaultBlockState();
            case ASHEN_RAVINE -> variant == 0 ? Blocks.BASALT.defaultBlockState() : Blocks.BLACKSTONE.defaultBlockState();
            case FROZEN_BASIN -> variant == 0 ? Blocks.BLUE_ICE.defaultBlockState() : Blocks.PACKED_ICE.defaultBlockState();
            case SAPPHIRE_SANCTUM -> variant == 0 ? Blocks.CALCITE.defaultBlockState() : Blocks.DEEPSLATE.defaultBlockState();
        };
    }

    private BlockState floorState(int localX, int localZ, int radiusSquared, boolean entrance) {
        // Residues 0..1 of 13 get the accent block; FROZEN_BASIN widens this to 0..2.
        int variant = Math.floorMod(localX * 31 + localZ * 17, 13);
        return switch (this.theme) {
            case STORM_SPIRES -> variant <= 1 ? Blocks.EXPOSED_COPPER.defaultBlockState() : Blocks.TUFF_BRICKS.defaultBlockState();
            case BLACK_CALDERA -> variant <= 1 ? Blocks.CRYING_OBSIDIAN.defaultBlockState() : Blocks.POLISHED_BLACKSTONE.defaultBlockState();
            case ASHEN_RAVINE -> variant <= 1 ? Blocks.MAGMA_BLOCK.defaultBlockState() : Blocks.BLACKSTONE.defaultBlockState();
            case FROZEN_BASIN -> variant <= 2 ? Blocks.BLUE_ICE.defaultBlockState() : Blocks.PACKED_ICE.defaultBlockState();
            case SAPPHIRE_SANCTUM -> variant <= 1 ? Blocks.AMETHYST_BLOCK.defaultBlockState() : Blocks.DEEPSLATE_TILES.defaultBlockState();
        };
    }

    /**
     * Ridges reuse the foundation mix, so the rim matches the ground beneath it.
     */
    private BlockState ridgeState(int localX, int y, int localZ) {
        return foundationState(localX, y, localZ);
    }

    private BlockState pillarState(int localX, int y, int localZ) {
        return switch (this.theme) {
            case STORM_SPIRES -> Blocks.CUT_COPPER.defaultBlockState();
            case BLACK_CALDERA -> Blocks.OBSIDIAN.defaultBlockState();
            case ASHEN_RAVINE -> Blocks.BASALT.defaultBlockState();
            case FROZEN_BASIN -> Blocks.PACKED_ICE.defaultBlockState();
            case SAPPHIRE_SANCTUM -> Blocks.CALCITE.defaultBlockState();
        };
    }

    private BlockState pillarCap() {
        return switch (this.theme) {
            case STORM_SPIRES -> Blocks.LIGHTNING_ROD.defaultBlockState();
            case BLACK_CALDERA -> Blocks.CRYING_OBSIDIAN.defaultBlockState();
            case ASHEN_RAVINE -> Blocks.MAGMA_BLOCK.defaultBlockState();
            case FROZEN_BASIN -> Blocks.BLUE_ICE.defaultBlockState();
            case SAPPHIRE_SANCTUM -> Blocks.AMETHYST_BLOCK.defaultBlockState();
        };
    }

    private BlockState accentFloor() {
        return switch (this.theme) {
            case STORM_SPIRES -> Blocks.COPPER_BLOCK.defaultBlockState();
            case BLACK_CALDERA -> Blocks.SOUL_SOIL.defaultBlockState();
            case ASHEN_RAVINE -> Blocks.SOUL_SAND.defaultBlockState();
            case FROZEN_BASIN -> Blocks.SNOW_BLOCK.defaultBlockState();
            case SAPPHIRE_SANCTUM -> Blocks.AMETHYST_BLOCK.defaultBlockState();
        };
    }

    private BlockState lightState() {
        return switch (this.theme) {
            case STORM_SPIRES -> Blocks.LIGHTNING_ROD.defaultBlockState();
            case BLACK_CALDERA, ASHEN_RAVINE -> Blocks.SOUL_CAMPFIRE.defaultBlockState();
            case FROZEN_BASIN, SAPPHIRE_SANCTUM -> Blocks.SEA_LANTERN.defaultBlockState();
        };
    }

    /**
     * Stepped bowl: within 6 blocks the floor is -4, within 10 it is -3, within 14 it is -1, and
     * beyond that 0. The corridor always stays at 0, level with the rim. For example, (5,5) has
     * r²=50, giving -3.
     */
    private static int floorLevel(int radiusSquared, boolean entrance) {
        if (entrance) return 0;
        if (radiusSquared <= 36) return -4;
        if (radiusSquared <= 100) return -3;
        if (radiusSquared <= 196) return -1;
        return 0;
    }

    private static int ridgeHeight(
            int localX,
            int localZ,
            int radiusSquared,
            boolean entrance,
            int arenaRadius
    ) {
        // Ridges appear only on the outer ring, whose inner edge is at least 12. Radius 17 gives
        // an inner radius of 13, so only columns with r²>=169 get a ridge.
        int innerRadius = Math.max(12, arenaRadius - 4);
        if (entrance || radiusSquared < innerRadius * innerRadius) return 0;
        // The hash gives a ridge height of 2..6 blocks.
        return 2 + Math.floorMod(localX * 13 + localZ * 17, 5);
    }

    /**
     * BLACK_CALDERA's 25 equals the X half-width of the bounding box.
     */
    private int arenaRadius() {
        return switch (this.theme) {
            case STORM_SPIRES -> 21;
            case BLACK_CALDERA -> 25;
            case ASHEN_RAVINE -> 17;
            case FROZEN_BASIN -> 18;
            case SAPPHIRE_SANCTUM -> 19;
        };
    }

    private static int radiusSquared(int localX, int localZ) {
        return localX * localX + localZ * localZ;
    }

    private void place(
            WorldGenLevel level,
            BlockState state,
            int localX,
            int localY,
            int localZ,
            BoundingBox chunkBox
    ) {
        // placeBlock writes only positions inside chunkBox, so each chunk's pass fills just its
        // own part of the lair.
        this.placeBlock(
                level,
                state,
                this.anchor.getX() + localX,
                this.anchor.getY() + localY,
                this.anchor.getZ() + localZ,
                chunkBox
        );
    }
}
