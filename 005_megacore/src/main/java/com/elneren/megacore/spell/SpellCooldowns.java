/*
 * Chooses the key a spell's cooldown is stored under, either its own id or a shared group key, and
 * reads and writes ready times through ClassSkillService.
 */
package com.elneren.megacore.spell;

import com.elneren.megacore.skills.ClassSkillService;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.GsonHelper;

public final class SpellCooldowns {
    private SpellCooldowns() {}
    public static ResourceLocation key(SpellDefinition spell) {
        String group = GsonHelper.getAsString(spell.source(), "cooldown_group", "");
        if (group.isEmpty()) return spell.id();
        var id = ResourceLocation.parse(group);
        // Spells sharing a cooldown group share one key.
        return ResourceLocation.fromNamespaceAndPath("megacore", "spell_group/" + id.getNamespace() + "/" + id.getPath());
    }
    public static long readyAt(ServerPlayer player, SpellDefinition spell) {
        // Takes the later of the spell-id and group times, so an earlier cooldown stored under the
        // spell id still blocks when grouped.
        return Math.max(ClassSkillService.cooldownReadyAt(player, spell.id()), ClassSkillService.cooldownReadyAt(player, key(spell)));
    }
    public static void set(ServerPlayer player, SpellDefinition spell, long readyAt) {
        // Writes only under key(spell), which for a grouped spell is the group key.
        ClassSkillService.setCooldownReadyAt(player, key(spell), readyAt);
    }
}
