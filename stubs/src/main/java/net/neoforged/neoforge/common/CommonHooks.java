// Stand-in for NeoForge's CommonHooks: the event hooks this project calls or patches.
package net.neoforged.neoforge.common;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

public final class CommonHooks {
    private CommonHooks() {
    }

    /** Wears the armour in the given slots by the damage, one point at least. */
    public static void onArmorHurt(DamageSource source, EquipmentSlot[] slots, float damage, Player player) {
        for (EquipmentSlot slot : slots) {
            ItemStack armor = player.getItemBySlot(slot);
            if (!armor.isEmpty() && armor.isDamageableItem()) armor.hurtAndBreak(Math.max(1, (int) damage), player, slot);
        }
    }

    public static LivingChangeTargetEvent onLivingChangeTarget(LivingEntity entity, LivingEntity originalTarget,
            LivingChangeTargetEvent.ILivingTargetType targetType) {
        return NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(entity, originalTarget, targetType));
    }
}
