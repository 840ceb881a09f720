/*
 * Checks a map-requested teleport destination on the server and moves the player there only if a
 * safe standing spot is found. request wraps a client payload in a MapRequest and hands it to
 * JourneyMap's packet handler. teleport takes any Location, rejects bad or out-of-border
 * coordinates, picks a search mode and lets JourneyMapArrivalResolver search through
 * ServerTerrain, which answers terrain questions for one level and player. Every failure sends one
 * translated refusal message and returns false.
 */
package com.elneren.megacore.travel;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.network.JourneyMapTeleportRequestPayload;

import java.util.Optional;

import journeymap.common.Journeymap;
import journeymap.common.network.model.Location;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public final class JourneyMapTeleportSafety {
    private JourneyMapTeleportSafety() {}

    /**
     * The component names match Location's getters, so the record's generated accessors implement
     * the interface, and the extra mode rides along for teleport to read back.
     */
    public record MapRequest(double getX, double getY, double getZ, String getDim, JourneyMapArrivalResolver.Mode mode) implements Location {}

    public static void request(ServerPlayer player, JourneyMapTeleportRequestPayload packet) {
        Journeymap.getInstance().getPacketHandler().handleTeleportPacket(
                player,
                new MapRequest(
                        packet.pos().getX(),
                        packet.pos().getY(),
                        packet.pos().getZ(),
                        packet.dimension().toString(),
                        packet.mode()));
    }

    /**
     * Returns true only after the player has actually been moved, and every rejection goes through
     * deny. Y only has to be finite here, while X and Z must also lie below 2.9999984E7 in
     * magnitude.
     */
    public static boolean teleport(ServerLevel level, ServerPlayer player, Location data) {
        if (!Double.isFinite(data.getX()) || !Double.isFinite(data.getY()) || !Double.isFinite(data.getZ())
                || Math.abs(data.getX()) >= 2.9999984E7D || Math.abs(data.getZ()) >= 2.9999984E7D) {
            return deny(player);
        }

        // Flooring maps a fractional request to its block column, so -0.5 becomes -1 rather than
        // 0.
        int x = Mth.floor(data.getX());
        int z = Mth.floor(data.getZ());
        if (!level.getWorldBorder().isWithinBounds(new BlockPos(x, level.getMinBuildHeight(), z))) {
            return deny(player);
        }

        // A Location that did not come from request carries no mode and defaults to NEAR_HEIGHT.
        // Dimensions with a ceiling are forced to NEAR_HEIGHT whatever was asked.
        JourneyMapArrivalResolver.Mode mode = data instanceof MapRequest request ? request.mode() : JourneyMapArrivalResolver.Mode.NEAR_HEIGHT;
        if (level.dimensionType().hasCeiling()) mode = JourneyMapArrivalResolver.Mode.NEAR_HEIGHT;
        Optional<JourneyMapArrivalResolver.Arrival> found = JourneyMapArrivalResolver
                .resolve(new ServerTerrain(level, player), x, Mth.floor(data.getY()), z, mode);
        if (found.isEmpty()) return deny(player);
        JourneyMapArrivalResolver.Arrival arrival = found.get();

        // The half-block offsets centre the player in the resolved column, matching the box that
        // safe tested.
        player.teleportTo(level, arrival.x() + 0.5D, arrival.y(), arrival.z() + 0.5D, player.getYRot(), player.getXRot());
        // Clearing fall distance and velocity stops damage or drift carried over from before the
        // jump.
        player.fallDistance = 0F;
        player.setDeltaMovement(0D, 0D, 0D);
        MegaCore.LOGGER.info("JourneyMap safe teleport: player={}, dimension={}, mode={}, requested=({}, {}, {}), arrival=({}, {}, {})",
                player.getGameProfile().getName(), level.dimension().location(), mode, data.getX(), data.getY(), data.getZ(),
                arrival.x() + 0.5D, arrival.y(), arrival.z() + 0.5D);
        return true;
    }

    private static boolean deny(ServerPlayer player) {
        player.sendSystemMessage(Component.translatable("message.megacore.journeymap.unsafe_destination"));
        return false;
    }

    private record ServerTerrain(ServerLevel level, ServerPlayer player) implements JourneyMapArrivalResolver.Terrain {
        @Override public int minY() { return level.getMinBuildHeight(); }

        /**
         * In a ceiling dimension the usable top is capped at the logical height. For example, a
         * minimum of 0, a logical height of 128 and a build top of 256 give 128, keeping arrivals
         * below the roof.
         */
        @Override public int maxY() {
            return level.dimensionType().hasCeiling()
                    ? Math.min(level.getMaxBuildHeight(), level.getMinBuildHeight() + level.dimensionType().logicalHeight())
                    : level.getMaxBuildHeight();
        }

        @Override public int surfaceY(int x, int z) {
            // A column outside the world border reports the bottom of the world instead of loading
            // anything.
            if (!level.getWorldBorder().isWithinBounds(new BlockPos(x, minY(), z))) return minY();
            // Forces the chunk to load so the heightmap reflects real terrain.
            level.getChunk(x >> 4, z >> 4);
            return level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        }

        /**
         * Tests a standing player box centred on the block with its feet at y. The box must lie
         * strictly above minY, not above maxY and inside the border. The block below must be solid
         * or water, and neither a hazard nor another fluid.
         */
        @Override public boolean safe(int x, int y, int z) {
            AABB box = player.getDimensions(Pose.STANDING).makeBoundingBox(x + 0.5D, y, z + 0.5D);
            if (box.minY <= minY() || box.maxY > maxY() || !level.getWorldBorder().isWithinBounds(box)) return false;
            // Loads every chunk the box overlaps so the block, fluid and collision lookups below
            // see generated terrain.
            for (int chunkX = Mth.floor(box.minX) >> 4; chunkX <= Mth.floor(box.maxX) >> 4; chunkX++) {
                for (int chunkZ = Mth.floor(box.minZ) >> 4; chunkZ <= Mth.floor(box.maxZ) >> 4; chunkZ++) {
                    level.getChunk(chunkX, chunkZ);
                }
            }
            BlockPos below = new BlockPos(x, y - 1, z);
            BlockState floor = level.getBlockState(below);
            if (hazard(floor) || !level.getFluidState(below).isEmpty() && !level.getFluidState(below).is(FluidTags.WATER)) {
                return false;
            }
            // Water below counts as support even without a collision shape.
            if (floor.getCollisionShape(level, below).isEmpty() && !level.getFluidState(below).is(FluidTags.WATER)) return false;
            if (!level.noCollision(player, box)) return false;
            // The tiny subtraction keeps an edge lying exactly on a block boundary from pulling in
            // the next block, so a 0.6-wide box at x plus 0.5 covers only column x. Any fluid is
            // rejected here, water included, so water may serve only as floor.
            for (BlockPos pos : BlockPos.betweenClosed(
                    BlockPos.containing(box.minX, box.minY, box.minZ),
                    BlockPos.containing(box.maxX - 1.0E-7D, box.maxY - 1.0E-7D, box.maxZ - 1.0E-7D))) {
                if (!level.getFluidState(pos).isEmpty() || hazard(level.getBlockState(pos))) return false;
            }
            return true;
        }
    }

    /**
     * Lists the blocks that harm or trap a player. It is checked for the floor and for every block
     * inside the standing box.
     */
    private static boolean hazard(BlockState state) {
        return state.is(BlockTags.FIRE) || state.is(Blocks.LAVA) || state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.CACTUS) || state.is(Blocks.POWDER_SNOW)
                || state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.WITHER_ROSE)
                || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE);
    }
}
