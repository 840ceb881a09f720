/*
 * Reads, writes and rolls item enhancement levels. A weapon qualifies when the loot service marks
 * it as developing and it is not armor; armor means an ArmorItem for one of the four body slots.
 * attempt is the step where a stone changes a level. It rolls against the chance for the current
 * level, stores the result, consumes one stone, refreshes weapon progress, notifies quests on
 * success, and plays feedback.
 */
package com.elneren.megacore.enhancement;

import com.elneren.megacore.loot.RpgWeaponService;
import com.elneren.megacore.loot.WeaponProgressService;
import com.elneren.megacore.quest.QuestService;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class EnhancementService {
    private EnhancementService() {
    }

    public static boolean isEnhanceable(ItemStack stack) {
        return isEnhanceableWeapon(stack) || isArmor(stack);
    }

    public static boolean isEnhanceableWeapon(ItemStack stack) {
        return RpgWeaponService.isDevelopingWeapon(stack) && !isArmor(stack);
    }

    /**
     * An empty stack is never armor. An ArmorItem whose slot is not HEAD, CHEST, LEGS or FEET
     * falls to the default case and is rejected.
     */
    public static boolean isArmor(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof ArmorItem armor)) {
            return false;
        }
        return switch (armor.getEquipmentSlot()) {
            case HEAD, CHEST, LEGS, FEET -> true;
            default -> false;
        };
    }

    /**
     * A missing component reads as 0, and the clamp keeps the result within 0..MAX_LEVEL.
     */
    public static int getLevel(ItemStack stack) {
        return EnhancementRules.clampLevel(stack.getOrDefault(EnhancementComponents.LEVEL.get(), 0));
    }

    /**
     * The requested level is clamped first. Level 0 removes the component, so unenhanced stacks
     * carry no enhancement data.
     */
    public static void setLevel(ItemStack stack, int requestedLevel) {
        int level = EnhancementRules.clampLevel(requestedLevel);
        if (level == 0) {
            stack.remove(EnhancementComponents.LEVEL.get());
        } else {
            stack.set(EnhancementComponents.LEVEL.get(), level);
        }

        // Level 5 and above forces the enchantment glint. Below 5, removing the override restores
        // the item's default glint behaviour.
        if (level >= 5) {
            stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        } else {
            stack.remove(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        }
    }

    /**
     * The target must be below MAX_LEVEL, or successChance throws before anything is changed. When
     * guaranteed is true the roll is skipped. The stone loses one item even when the attempt
     * fails.
     */
    public static AttemptResult attempt(ServerPlayer player, ItemStack stone, ItemStack target,
                                        EnhancementStoneType stoneType, boolean guaranteed) {
        int before = getLevel(target);
        double chance = EnhancementRules.successChance(before);
        // nextDouble is in [0, 1). At level 3 the chance is 0.85, so a roll of 0.84 succeeds and a
        // roll of 0.85 fails.
        boolean success = guaranteed || player.getRandom().nextDouble() < chance;
        int after = success ? before + 1 : EnhancementRules.failureLevel(before, stoneType.preventsDowngrade());
        setLevel(target, after);

        // The item is captured before shrinking, because shrinking the last stone empties the
        // stack, and an empty stack no longer reports the stone as its item when the stat is
        // awarded.
        Item usedStone = stone.getItem();
        // Players in creative-style instabuild mode keep the stone.
        if (!player.getAbilities().instabuild) {
            stone.shrink(1);
        }
        player.awardStat(Stats.ITEM_USED.get(usedStone));

        // The reported chance is the one for the level the attempt started from, not the new
        // level.
        AttemptResult result = new AttemptResult(success, before, after, EnhancementRules.chancePercent(before),
                stoneType.preventsDowngrade());
        // Progress is captured after setLevel, so the snapshot holds the new level.
        if (RpgWeaponService.isDevelopingWeapon(target)) {
            WeaponProgressService.capture(player, target);
        }
        if (success) {
            QuestService.onItemEnhanced(player, target, after);
        }
        sendFeedback(player, result);
        return result;
    }

    /**
     * Pitch rises with the new level as 0.9 + 0.025 * after, capped at 1.6. Level 20 gives 1.4.
     */
    private static void sendFeedback(ServerPlayer player, AttemptResult result) {
        ServerLevel level = player.serverLevel();
        if (result.success()) {
            player.displayClientMessage(Component.translatable("message.megacore.enhancement.success",
                    result.after(), result.chancePercent()), true);
            level.playSound(null, player.blockPosition(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS,
                    0.9F, Math.min(1.6F, 0.9F + result.after() * 0.025F));
            level.sendParticles(result.after() >= EnhancementRules.MAX_LEVEL ? ParticleTypes.END_ROD : ParticleTypes.ENCHANT,
                    player.getX(), player.getEyeY() - 0.25D, player.getZ(),
                    result.after() >= EnhancementRules.MAX_LEVEL ? 24 : 12, 0.45D, 0.35D, 0.45D, 0.08D);
        } else {
            player.displayClientMessage(Component.translatable("message.megacore.enhancement.failure_held",
                    result.after(), result.chancePercent()), true);
            level.playSound(null, player.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.65F, 0.65F);
            level.sendParticles(ParticleTypes.SMOKE, player.getX(), player.getEyeY() - 0.25D, player.getZ(),
                    8, 0.35D, 0.25D, 0.35D, 0.025D);
        }
    }

    /**
     * protectedAttempt records whether the stone type claims downgrade protection.
     */
    public record AttemptResult(boolean success, int before, int after,
                                int chancePercent, boolean protectedAttempt) {
    }
}
