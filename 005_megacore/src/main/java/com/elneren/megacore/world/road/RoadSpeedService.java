/*
 * Grants server players a movement speed effect while they stand on dirt path. It registers the
 * effect on the mod bus and player listeners on the game bus. Each post tick checks eligibility,
 * finds the path surface under the feet in an already loaded chunk, and feeds it to that player's
 * RoadSpeedPolicy, adding or removing the effect from its answer. Join, logout, respawn and
 * dimension change drop the player's policy and effect, and server stop clears all policies.
 */
package com.elneren.megacore.world.road;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class RoadSpeedService {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("megacore", "road_speed");
    public static final ResourceKey<MobEffect> EFFECT = ResourceKey.create(Registries.MOB_EFFECT, ID);
    /**
     * Holds one policy per player UUID. Entries are created lazily on tick and removed by reset.
     */
    private static final Map<UUID, RoadSpeedPolicy> PLAYERS = new HashMap<>();

    private RoadSpeedService() {}

    public static void register(IEventBus modBus) {
        modBus.addListener(RoadSpeedService::registerEffect);
        NeoForge.EVENT_BUS.addListener(RoadSpeedService::tick);
        NeoForge.EVENT_BUS.addListener(RoadSpeedService::join);
        NeoForge.EVENT_BUS.addListener(RoadSpeedService::logout);
        NeoForge.EVENT_BUS.addListener(RoadSpeedService::respawn);
        NeoForge.EVENT_BUS.addListener(RoadSpeedService::changeDimension);
        NeoForge.EVENT_BUS.addListener(RoadSpeedService::stop);
    }

    private static void registerEffect(RegisterEvent event) {
        event.register(Registries.MOB_EFFECT, ID, RoadSpeedService::createEffect);
    }

    static MobEffect createEffect() {
        // ADD_MULTIPLIED_TOTAL with 0.5 multiplies final movement speed by 1.5 while the effect is
        // present.
        return new MobEffect(MobEffectCategory.BENEFICIAL, 0xd9b96e) {}
                .addAttributeModifier(
                        Attributes.MOVEMENT_SPEED,
                        ID,
                        RoadSpeedPolicy.SPEED_BONUS,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    private static Holder<MobEffect> effect() {
        return BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(EFFECT);
    }

    private static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Any of these states resets the player, so returning to the road needs the full ten
        // contact ticks again.
        boolean eligible = player.isAlive()
                && !player.isSpectator()
                && !player.isPassenger()
                && !player.getAbilities().flying
                && !player.isFallFlying()
                && !player.isInWaterOrBubble()
                && !player.isInLava();
        if (!eligible) {
            reset(player);
            return;
        }

        // getChunkNow does not load chunks. With no loaded chunk the surface is NaN, which the
        // policy treats as no contact.
        LevelChunk chunk = player.serverLevel().getChunkSource().getChunkNow(
                player.blockPosition().getX() >> 4,
                player.blockPosition().getZ() >> 4);
        double surfaceY = chunk == null
                ? Double.NaN
                : surfaceBelow(chunk, player.getX(), player.getY(), player.getZ());
        var state = PLAYERS.computeIfAbsent(player.getUUID(), ignored -> new RoadSpeedPolicy());
        // eligible is passed as true because ineligible players already returned above.
        boolean active = state.update(
                player.tickCount, true, player.onGround(), player.getY(), surfaceY);
        if (!active) {
            player.removeEffect(effect());
            return;
        }

        MobEffectInstance current = player.getEffect(effect());
        // The effect is reapplied only when it is missing or differs from amplifier 0 with
        // infinite duration, which avoids churn every tick. Duration -1 means infinite, and the
        // flags hide particles but keep the icon shown.
        if (current == null || current.getAmplifier() != 0 || !current.isInfiniteDuration()) {
            player.removeEffect(effect());
            player.addEffect(new MobEffectInstance(effect(), -1, 0, false, false, true));
        }
    }

    /**
     * Scans the feet block and up to three blocks below, skipping those without collision. Fluid
     * in any scanned block, or a first solid block other than dirt path, yields NaN.
     */
    static double surfaceBelow(BlockGetter loadedChunk, double x, double feetY, double z) {
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        int topY = Mth.floor(feetY);
        for (int depth = 0; depth <= 3; depth++) {
            var pos = new BlockPos(blockX, topY - depth, blockZ);
            BlockState actual = loadedChunk.getBlockState(pos);
            if (!actual.getFluidState().isEmpty()) {
                return Double.NaN;
            }
            VoxelShape shape = actual.getCollisionShape(loadedChunk, pos);
            if (shape.isEmpty()) {
                continue;
            }
            if (!actual.is(Blocks.DIRT_PATH)) {
                return Double.NaN;
            }
            // Returns the top of the collision shape. For a path block at y 63 whose shape tops
            // out at 0.9375, the surface is 63.9375, matching the feet of a player standing on it.
            return pos.getY() + shape.max(Direction.Axis.Y);
        }
        return Double.NaN;
    }

    /**
     * Shared by every lifecycle listener and by ineligible ticks. Dropping the policy restarts the
     * contact count.
     */
    private static void reset(ServerPlayer player) {
        PLAYERS.remove(player.getUUID());
        player.removeEffect(effect());
    }

    private static void join(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reset(player);
        }
    }

    private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reset(player);
        }
    }

    private static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reset(player);
        }
    }

    private static void changeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reset(player);
        }
    }

    private static void stop(ServerStoppedEvent event) {
        // Drops all policies; effects already on players are left as they are here.
        PLAYERS.clear();
    }
}
