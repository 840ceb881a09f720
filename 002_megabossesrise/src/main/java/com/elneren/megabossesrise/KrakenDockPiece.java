/*
 * Generates a fixed sailor pier with a stone-founded cabin as a structure piece. The whole build
 * is a position-to-state map computed from shore, outward direction and approachY. Only those
 * three values are saved, and the map is recomputed on load. Later puts replace earlier ones in
 * the LinkedHashMap, so the order of steps in blueprint decides what remains at shared positions.
 * postProcess writes the part of the map inside each chunk's clip box.
 */
package com.elneren.megabossesrise;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public final class KrakenDockPiece extends StructurePiece {
    private final BlockPos shore;
    private final Direction outward;
    private final int approachY;
    /**
     * Derived from the three fields above and never saved, so it must always be rebuilt with
     * blueprint.
     */
    private final Map<BlockPos, BlockState> blocks;

    KrakenDockPiece(BlockPos shore, Direction facing, int approachY) {
        super(KrakenContent.DOCK_PIECE.get(), 0, bounds(shore, facing));
        this.shore = shore.immutable();
        this.outward = facing;
        this.approachY = approachY;
        this.blocks = blueprint(shore, facing, approachY);
        // Positions in the map are already world coordinates, so the piece keeps no rotation or
        // mirror of its own.
        setOrientation(null);
    }

    KrakenDockPiece(CompoundTag tag) {
        super(KrakenContent.DOCK_PIECE.get(), tag);
        shore = BlockPos.of(tag.getLong("shore"));
        outward = Direction.from2DDataValue(tag.getInt("outward"));
        approachY = tag.getInt("approachY");
        blocks = blueprint(shore, outward, approachY);
        setOrientation(null);
    }

    /**
     * distance runs along outward, right along its clockwise side, and elevation up. Example:
     * shore (0,64,0) facing north with right 2, elevation -1, distance 3 gives (2,63,-3).
     */
    static BlockPos local(BlockPos shore, Direction outward, int right, int elevation, int distance) {
        return shore.relative(outward, distance).relative(outward.getClockWise(), right).above(elevation);
    }

    static BoundingBox bounds(BlockPos shore, Direction outward) {
        // The corners span right -8 to 8, elevation -6 to 10 and distance -26 to 25 around the
        // shore.
        return BoundingBox.encapsulatingPositions(List.of(local(shore, outward, -8, -6, -26), local(shore, outward, 8, 10, 25))).orElseThrow();
    }

    static Map<BlockPos, BlockState> blueprint(BlockPos shore, Direction outward) {
        // An approach at shore height gives a flat landward end.
        return blueprint(shore, outward, shore.getY());
    }

    static Map<BlockPos, BlockState> blueprint(BlockPos shore, Direction outward, int approachY) {
        // approachY must lie between shore Y minus 2 and shore Y; for shore Y 64 that allows 62 to
        // 64.
        if (approachY > shore.getY() || shore.getY() - approachY > 2) throw new IllegalArgumentException("Pier approach needs a walkable ramp");
        var blocks = new LinkedHashMap<BlockPos, BlockState>();
        // A 5-wide deck from distance -25 to 24: planks one below shore level with four blocks of
        // air above them.
        for (int d=-25; d<=24; d++) {
            for (int r=-2; r<=2; r++) {
                blocks.put(local(shore, outward, r, -1, d), Blocks.SPRUCE_PLANKS.defaultBlockState());
                for (int h=0; h<=3; h++) blocks.put(local(shore, outward, r, h, d), Blocks.AIR.defaultBlockState());
            }
        }

        // Stone foundation with a plank cabin and roof on top of it.
        for (int d=-23; d<=-8; d++) for (int r=-6; r<=6; r++) {
            // Stone fills elevations -5 to -2 under the whole cabin area, below its plank floor.
            for (int depth=-5; depth<-1; depth++) blocks.put(local(shore, outward, r, depth, d), Blocks.STONE.defaultBlockState());
            blocks.put(local(shore, outward, r, -1, d), Blocks.SPRUCE_PLANKS.defaultBlockState());
            // Clears nine blocks of headroom so terrain does not cut into the cabin or the roof.
            for (int h=0; h<=8; h++) blocks.put(local(shore, outward, r, h, d), Blocks.AIR.defaultBlockState());
        }
        for (int d=-22; d<=-9; d++) for (int r=-5; r<=5; r++) for (int h=0; h<4; h++) {
            // Only the outer ring gets walls; the inner area keeps the air placed above.
            if (d==-22 || d==-9 || r==-5 || r==5) {
                // Doorways are 3 wide and 3 tall at both ends; they win over windows.
                boolean door = (d==-9 || d==-22) && Math.abs(r)<=1 && h<=2;
                boolean window = h==1 || h==2;
                // Glass panes sit at heights 1 and 2 in the side walls at distances -13 and -18,
                // and in the seaward wall at r plus or minus 3.
                blocks.put(local(shore, outward, r, h, d), door ? Blocks.AIR.defaultBlockState() :
                        window && ((Math.abs(r)==5 && (d==-13 || d==-18)) || (d==-9 && Math.abs(r)==3)) ? Blocks.GLASS.defaultBlockState() : Blocks.SPRUCE_PLANKS.defaultBlockState());
            }
        }
        // Roof height is 4 plus (6 minus |r|) / 2 with integer division: r 0 gives 7, r 1 and 2
        // give 6, r 6 gives 4, giving a stepped ridge.
        for (int r=-6; r<=6; r++) for (int d=-23; d<=-8; d++) blocks.put(local(shore, outward, r, 4+(6-Math.abs(r))/2, d), Blocks.DARK_OAK_PLANKS.defaultBlockState());

        // Posts sit at distances -4, 3, 10, 17 and 24 on both sides, with logs from elevation -5
        // to 1 and a lantern at 2.
        for (int d=-4; d<=24; d+=7) for (int r : new int[]{-3, 3}) {
            for (int h=-5; h<=1; h++) blocks.put(local(shore, outward, r, h, d), Blocks.SPRUCE_LOG.defaultBlockState());
            blocks.put(local(shore, outward, r, 2, d), Blocks.LANTERN.defaultBlockState());
        }
        for (int d : new int[]{-19, -17}) blocks.put(local(shore, outward, 4, 0, d), Blocks.BARREL.defaultBlockState());
        blocks.put(local(shore, outward, -4, 0, -20), Blocks.CRAFTING_TABLE.defaultBlockState());
        blocks.put(local(shore, outward, -4, 0, -17), Blocks.FURNACE.defaultBlockState());
        for (int h=5; h<=6; h++) blocks.put(local(shore, outward, 0, h, -15), Blocks.CHAIN.defaultBlockState());
        // The hanging lantern sits just below the two chain links, centered over the cabin.
        blocks.put(local(shore, outward, 0, 4, -15), Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));

        for (int d=-25; d<=-24; d++) for (int r=-2; r<=2; r++) {
            // The ramp rises one block per step from approachY and is capped at shore level. For
            // shore 64 and approach 62, distance -25 gives feet 62 and -24 gives 63.
            int feetY = Math.min(shore.getY(), approachY + d + 25);
            blocks.put(local(shore,outward,r,feetY-shore.getY()-1,d), Blocks.SPRUCE_PLANKS.defaultBlockState());
            // Air from the ramp feet up to shore Y plus 2 replaces the deck planks placed earlier
            // at these two distances.
            for (int y=feetY; y<=shore.getY()+2; y++) blocks.put(local(shore,outward,r,y-shore.getY(),d), Blocks.AIR.defaultBlockState());
        }
        // These loops use absolute Y values: a plank column at the seaward end from Y 61, and a
        // ladder beyond it from Y 62 that is waterlogged only at Y 62.
        for (int y=61; y<shore.getY(); y++) blocks.put(local(shore, outward, 0, y-shore.getY(), 24), Blocks.SPRUCE_PLANKS.defaultBlockState());
        for (int y=62; y<shore.getY(); y++) blocks.put(local(shore, outward, 0, y-shore.getY(), 25), Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, outward).setValue(LadderBlock.WATERLOGGED, y < 63));
        return Collections.unmodifiableMap(blocks);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // Only the inputs are stored; the block map is rebuilt from them in the tag constructor.
        tag.putLong("shore", shore.asLong());
        tag.putInt("outward", outward.get2DDataValue());
        tag.putInt("approachY", approachY);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos pivot) {
        // Place the part of the blueprint that falls inside the chunk being generated.
        blocks.forEach((position, state) -> { if (clip.isInside(position)) level.setBlock(position, state, Block.UPDATE_CLIENTS); });
    }
}
