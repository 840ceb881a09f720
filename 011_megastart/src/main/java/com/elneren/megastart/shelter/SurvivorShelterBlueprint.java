/*
 * Converts the relative layout from SurvivorShelterPlan into world-space block placements.
 * createPlacements adds an anchor to each planned offset and pairs the result with a concrete
 * BlockState chosen by stateFor. stateFor maps each plan block kind to a vanilla block state and
 * fixes orientation properties such as log axis, lantern hanging, ladder and torch facing, and
 * door halves, so blocks come out already oriented. Each Placement record keeps the plan's build
 * stage and block kind next to the state, so callers can order or filter work by stage.
 */
package com.elneren.megastart.shelter;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

final class SurvivorShelterBlueprint {

    /**
     * The private constructor means the class is never instantiated; all behaviour is in the
     * static methods.
     */
    private SurvivorShelterBlueprint() {
    }

    /**
     * Keeps the plan's order and adds each relative offset to the anchor. For example, an anchor
     * at (100, 64, -20) and a plan offset of (2, 1, -3) give (102, 65, -23). The list comes from
     * Stream.toList, so callers cannot modify it.
     */
    static List<Placement> createPlacements(BlockPos anchor) {
        return SurvivorShelterPlan.createPlacements().stream()
                .map(placement -> new Placement(
                        placement.stage(),
                        anchor.offset(placement.position().x(), placement.position().y(), placement.position().z()),
                        placement.block(),
                        stateFor(placement.block())
                ))
                .toList();
    }

    /**
     * The switch expression covers every BlockKind with no default branch, so a kind added to the
     * plan enum without a case here fails compilation rather than silently placing something else.
     */
    static BlockState stateFor(SurvivorShelterPlan.BlockKind block) {
        return switch (block) {
            // CLEAR_CANOPY and AIR both resolve to air, but they stay distinct kinds in each
            // Placement, so callers can still tell them apart.
            case CLEAR_CANOPY -> Blocks.AIR.defaultBlockState();
            case AIR -> Blocks.AIR.defaultBlockState();
            case GRASS_BLOCK -> Blocks.GRASS_BLOCK.defaultBlockState();
            case TUFF -> Blocks.TUFF.defaultBlockState();
            case DEEPSLATE -> Blocks.DEEPSLATE.defaultBlockState();
            case COBBLED_DEEPSLATE -> Blocks.COBBLED_DEEPSLATE.defaultBlockState();
            case STONE_BRICKS -> Blocks.STONE_BRICKS.defaultBlockState();
            case CRACKED_STONE_BRICKS -> Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
            case MOSSY_STONE_BRICKS -> Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
            case MOSSY_COBBLESTONE -> Blocks.MOSSY_COBBLESTONE.defaultBlockState();
            case POLISHED_ANDESITE -> Blocks.POLISHED_ANDESITE.defaultBlockState();
            case SPRUCE_LOG_Y -> Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState();
            // The Y variant relies on the log's default vertical axis. X and Z set the axis
            // explicitly so horizontal beams run in the intended direction.
            case SPRUCE_LOG_X -> Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
                    .setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
            case SPRUCE_LOG_Z -> Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
                    .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z);
            case SPRUCE_PLANKS -> Blocks.SPRUCE_PLANKS.defaultBlockState();
            case CAMPFIRE -> Blocks.CAMPFIRE.defaultBlockState();
            case SPRUCE_SLAB -> Blocks.SPRUCE_SLAB.defaultBlockState();
            case HAY_BLOCK -> Blocks.HAY_BLOCK.defaultBlockState();
            case BROWN_CARPET -> Blocks.BROWN_CARPET.defaultBlockState();
            case BARREL -> Blocks.BARREL.defaultBlockState();
            case CHEST -> Blocks.CHEST.defaultBlockState();
            case BLAST_FURNACE -> Blocks.BLAST_FURNACE.defaultBlockState();
            case SMITHING_TABLE -> Blocks.SMITHING_TABLE.defaultBlockState();
            case ANVIL -> Blocks.ANVIL.defaultBlockState();
            case CAULDRON -> Blocks.CAULDRON.defaultBlockState();
            case CRAFTING_TABLE -> Blocks.CRAFTING_TABLE.defaultBlockState();
            case CARTOGRAPHY_TABLE -> Blocks.CARTOGRAPHY_TABLE.defaultBlockState();
            case LECTERN -> Blocks.LECTERN.defaultBlockState();
            case BOOKSHELF -> Blocks.BOOKSHELF.defaultBlockState();
            case CHISELED_BOOKSHELF -> Blocks.CHISELED_BOOKSHELF.defaultBlockState();
            case POTTED_FERN -> Blocks.POTTED_FERN.defaultBlockState();
            case GREEN_CARPET -> Blocks.GREEN_CARPET.defaultBlockState();
            // Setting only east and west makes the bars connect as a pane along the X axis; north
            // and south keep the block's default values.
            case IRON_BARS -> Blocks.IRON_BARS.defaultBlockState()
                    .setValue(CrossCollisionBlock.EAST, true)
                    .setValue(CrossCollisionBlock.WEST, true);
            case POLISHED_DEEPSLATE -> Blocks.POLISHED_DEEPSLATE.defaultBlockState();
            case HANGING_LANTERN -> Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
            case STANDING_LANTERN -> Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, false);
            case LADDER_WEST -> Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.WEST);
            case WALL_TORCH_EAST -> Blocks.WALL_TORCH.defaultBlockState()
                    .setValue(WallTorchBlock.FACING, Direction.EAST);
            // Both halves come from one helper, so the upper and lower blocks always agree on
            // facing, hinge and open state, which a two-block door needs to act as one.
            case SPRUCE_DOOR_LOWER -> spruceDoor(DoubleBlockHalf.LOWER);
            case SPRUCE_DOOR_UPPER -> spruceDoor(DoubleBlockHalf.UPPER);
        };
    }

    private static BlockState spruceDoor(DoubleBlockHalf half) {
        return Blocks.SPRUCE_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.SOUTH)
                .setValue(DoorBlock.HALF, half)
                .setValue(DoorBlock.HINGE, DoorHingeSide.LEFT)
                .setValue(DoorBlock.OPEN, false);
    }

    /**
     * The compact constructor stores position.immutable(), so a mutable BlockPos passed in by a
     * caller cannot change the record afterwards.
     */
    record Placement(
            SurvivorShelterPlan.BuildStage stage,
            BlockPos position,
            SurvivorShelterPlan.BlockKind block,
            BlockState state
    ) {
        Placement {
            position = position.immutable();
        }
    }
}
