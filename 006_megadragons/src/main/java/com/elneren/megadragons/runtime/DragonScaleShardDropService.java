/*
 * Issues at most one dragon scale shard per dragon when a named or wandering dragon finally dies.
 * It spawns a glowing item entity that never despawns and then sets a flag in the dragon's
 * persistent data. DragonScaleShardRewardPolicy returns zero once that flag is set, so later
 * attempts for the same dragon drop nothing. If the world refuses the entity, the shard goes to a
 * fallback player's inventory, or into a pending counter on that player when the inventory has no
 * room. recoverPending later pays that counter out one shard per call, and copyPending carries it
 * over to a replacement player.
 */
package com.elneren.megadragons.runtime;

import com.elneren.megadragons.MegaDragons;
import com.elneren.megadragons.content.MegaDragonContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class DragonScaleShardDropService {
    /**
     * Boolean key on the dragon's persistent data; once true, the policy grants this dragon zero
     * further shards.
     */
    private static final String REWARD_ISSUED = "MegaDragonsScaleShardRewardIssued";
    /**
     * Integer key on a player's persistent data counting shards owed but not yet delivered; getInt
     * reads an absent key as 0.
     */
    private static final String PENDING_REWARDS = "MegaDragonsPendingScaleShardRewards";

    private DragonScaleShardDropService() {}

    static boolean dropNamedVictory(
            ServerLevel level,
            Mob dragon,
            BlockPos activeNest,
            ServerPlayer combatant
    ) {
        // The shard appears 1.25 blocks above the bottom centre of the nest block, and the
        // combatant receives it if the entity is rejected.
        return dropExactlyOne(level, dragon,
                DragonScaleShardRewardPolicy.Source.NAMED_FINAL_DEATH,
                Vec3.atBottomCenterOf(activeNest).add(0.0D, 1.25D, 0.0D), combatant);
    }

    static boolean dropWanderingVictory(
            ServerLevel level,
            Mob dragon,
            @Nullable ServerPlayer target
    ) {
        // The target may be null; then a rejected entity cannot be delivered and false comes back.
        return dropExactlyOne(level, dragon,
                DragonScaleShardRewardPolicy.Source.WANDERING_FINAL_DEATH,
                wanderingDropPosition(level, dragon, target), target);
    }

    /**
     * Pays out at most one owed shard per call, and the counter falls only after the inventory
     * accepts it. Example: pending 3 with a free slot adds one shard and stores 2.
     */
    static void recoverPending(ServerPlayer player) {
        int pending = player.getPersistentData().getInt(PENDING_REWARDS);
        if (pending <= 0) return;
        ItemStack reward = rewardStack(1);
        if (!player.getInventory().add(reward)) return;
        // Removes the key at the last shard instead of storing 0; reads still see 0.
        if (pending == 1) player.getPersistentData().remove(PENDING_REWARDS);
        else {
            player.getPersistentData().putInt(PENDING_REWARDS, pending - 1);
        }
        player.displayClientMessage(
                Component.translatable("message.megadragons.scale_shard.recovered"), false);
    }

    /**
     * Only a positive count is written, replacing the replacement player's own count; zero or
     * absent leaves it untouched.
     */
    static void copyPending(ServerPlayer original, ServerPlayer replacement) {
        int pending = original.getPersistentData().getInt(PENDING_REWARDS);
        if (pending > 0) replacement.getPersistentData().putInt(PENDING_REWARDS, pending);
    }

    /**
     * True means the shard exists now or was issued earlier; false only when the entity was
     * rejected and there is no fallback player.
     */
    private static boolean dropExactlyOne(
            ServerLevel level,
            Mob dragon,
            DragonScaleShardRewardPolicy.Source source,
            Vec3 position,
            @Nullable ServerPlayer fallbackRecipient
    ) {
        boolean alreadyIssued = dragon.getPersistentData().getBoolean(REWARD_ISSUED);
        int quantity = DragonScaleShardRewardPolicy.quantity(source, alreadyIssued);
        // Zero means either already issued (true, still counted as a victory) or a source that
        // never rewards (false).
        if (quantity == 0) return alreadyIssued;
        ItemStack reward = rewardStack(quantity);
        ItemEntity drop = new ItemEntity(
                level, position.x, position.y, position.z, reward);
        // Pickup is immediate, the item never despawns, cannot be destroyed and glows so players
        // can find it.
        drop.setNoPickUpDelay();
        drop.setUnlimitedLifetime();
        drop.setInvulnerable(true);
        drop.setGlowingTag(true);
        // The flag is set only after the world accepts the entity, so a rejection with no fallback
        // player leaves the dragon eligible for another attempt.
        if (!level.addFreshEntity(drop)) {
            return deliverFallback(dragon, reward, fallbackRecipient);
        }
        markIssued(dragon);
        announceDrop(level, position);
        return true;
    }

    private static boolean deliverFallback(
            Mob dragon,
            ItemStack reward,
            @Nullable ServerPlayer fallbackRecipient
    ) {
        if (fallbackRecipient == null) {
            MegaDragons.LOGGER.error(
                    "Could not materialize the guaranteed scale shard for dragon {}",
                    dragon.getUUID());
            return false;
        }
        // Marks the dragon before the inventory attempt, because from here the shard is either
        // delivered or recorded as owed.
        markIssued(dragon);
        if (!fallbackRecipient.getInventory().add(reward)) {
            // Adds the stack's count to any shards already owed.
            int pending = fallbackRecipient.getPersistentData().getInt(PENDING_REWARDS);
            fallbackRecipient.getPersistentData()
                    .putInt(PENDING_REWARDS, pending + reward.getCount());
            fallbackRecipient.displayClientMessage(
                    Component.translatable("message.megadragons.scale_shard.pending"), false);
            MegaDragons.LOGGER.warn(
                    "The scale shard entity for dragon {} was rejected and {} had no free slot; queued delivery",
                    dragon.getUUID(), fallbackRecipient.getGameProfile().getName());
            return true;
        }
        MegaDragons.LOGGER.warn(
                "The scale shard entity for dragon {} was rejected; delivered it to {} instead",
                dragon.getUUID(), fallbackRecipient.getGameProfile().getName());
        fallbackRecipient.displayClientMessage(
                Component.translatable("message.megadragons.scale_shard.recovered"), false);
        return true;
    }

    private static void markIssued(Mob dragon) {
        dragon.getPersistentData().putBoolean(REWARD_ISSUED, true);
    }

    private static ItemStack rewardStack(int quantity) {
        return new ItemStack(
                MegaDragonContent.DRAGON_SCALE_SHARD.get(), quantity);
    }

    /**
     * Uses the MOTION_BLOCKING_NO_LEAVES heightmap in the dragon's column, so the shard lands on
     * the ground below rather than at the dragon's height. Example: surfaceY 70 gives y 71.25.
     */
    private static Vec3 wanderingDropPosition(
            ServerLevel level,
            Mob dragon,
            @Nullable ServerPlayer target
    ) {
        BlockPos dragonPos = dragon.blockPosition();
        int surfaceY = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                dragonPos.getX(),
                dragonPos.getZ());
        // A surface at or within one block of the world bottom (no ground in that column) moves
        // the drop to the target, 0.75 above their feet, when a target exists.
        if (surfaceY <= level.getMinBuildHeight() + 1 && target != null) {
            return target.position().add(0.0D, 0.75D, 0.0D);
        }
        return new Vec3(
                dragon.getX(), surfaceY + 1.25D, dragon.getZ());
    }

    /**
     * Sends 18 dragon-breath particles slightly above the drop and plays an experience pickup
     * sound; the null player argument lets every nearby player hear it.
     */
    private static void announceDrop(ServerLevel level, Vec3 position) {
        level.sendParticles(
                ParticleTypes.DRAGON_BREATH,
                position.x,
                position.y + 0.2D,
                position.z,
                18,
                0.25D,
                0.35D,
                0.25D,
                0.01D);
        level.playSound(
                null,
                BlockPos.containing(position),
                SoundEvents.EXPERIENCE_ORB_PICKUP,
                SoundSource.PLAYERS,
                0.9F,
                0.8F);
    }
}
