/*
 * Deducts an enchantment's experience cost from a server player and reports whether it was paid.
 * Players with infinite materials pay nothing. Others must hold at least the cost as measured by
 * EnchantmentKnowledge.experience. Level, progress, total and score are saved first so they can be
 * restored.
 */
package com.elneren.megacore.enchanting;

import net.minecraft.server.level.ServerPlayer;

public final class EnchantmentExperiencePayment {
    private EnchantmentExperiencePayment() {
    }

    public static boolean charge(ServerPlayer player, int cost) {
        if (cost <= 0) throw new IllegalArgumentException("Enchantment cost must be positive");
        if (player.hasInfiniteMaterials()) return true;
        int before = EnchantmentKnowledge.experience(player);
        if (before < cost) return false;
        int level = player.experienceLevel;
        float progress = player.experienceProgress;
        int total = player.totalExperience;
        int score = player.getScore();
        boolean paid = false;
        try {
            player.giveExperiencePoints(-cost);
            // Success is judged by recomputing points from level and progress, not from
            // totalExperience. A deduction that lands anywhere else, or a thrown exception, counts
            // as unpaid.
            paid = EnchantmentKnowledge.experience(player) == before - cost;
            return paid;
        } finally {
            // Roll back to the previous experience state unless exactly the cost was taken
            if (!paid) {
                player.setExperienceLevels(level);
                player.experienceProgress = progress;
                player.totalExperience = total;
                player.setScore(score);
            }
        }
    }
}
