/*
 * Builds the translated skill cost line shown on the client, pairing the stamina cost after the
 * player's efficiency percent with the base cost.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.skills.ClassStaminaService;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/** Presents skill cost on the client. */
public final class ClientSkillCastGate {
    private ClientSkillCastGate() {
    }

    public static Component price(Player player, ResourceLocation skillId) {
        float base = ClassStaminaService.skillCost(skillId);
        int efficiency = ClientClassSkillState.stats().staminaEfficiencyPercent();
        float cost = ClassStaminaService.efficientCost(base, efficiency);
        // Locale.ROOT keeps a dot as the decimal mark, and both values show two decimals, such as
        // 2.50 and 3.00.
        return Component.translatable("screen.megacore.skill_tree.mana_cost",
                String.format(Locale.ROOT, "%.2f", cost),
                String.format(Locale.ROOT, "%.2f", base));
    }
}
