/*
 * Changes damage that a server player deals to a living entity, using two listeners on the
 * incoming-damage event. The default-priority listener multiplies hits from developing weapons by
 * the weapon-damage rune. The LOWEST-priority listener then passes the amount through
 * WeaponCategoryDamagePolicy, by weapon origin and delivery. Both skip trophy-driven damage,
 * client levels, thorns and indirect non-projectile hits.
 */
package com.elneren.megacore.loot;

import com.elneren.megacore.quest.CampaignPowerService;
import com.elneren.megacore.trophy.ActiveTrophyDamageContext;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Applies rune bonuses and the weapon category policy to player-originated hits. */
public final class RpgWeaponEvents {
    private RpgWeaponEvents() {}

    /**
     * Each call adds both listeners again, so a second call would apply the bonus twice.
     */
    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(RpgWeaponEvents::onAllowedWeaponBonuses);
        // Registered at LOWEST so the category policy applies to the final amount.
        bus.addListener(EventPriority.LOWEST, false, RpgWeaponEvents::onWeaponCategoryPolicy);
    }

    private static void onAllowedWeaponBonuses(LivingIncomingDamageEvent event) {
        // Hits already covered by an active trophy context are left to that code.
        if (ActiveTrophyDamageContext.isActiveFor(event.getSource())) return;
        if (!(event.getEntity().level() instanceof ServerLevel)) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer attacker)) return;
        if (event.getSource().is(DamageTypes.THORNS)) return;

        // Only original direct hits and projectiles receive the rune bonus.
        if (!event.getSource().isDirect() && !(event.getSource().getDirectEntity() instanceof Projectile)) return;
        ItemStack stack = resolveWeapon(event, attacker);
        ItemStack weapon = stack;
        // Only developing weapons get the rune bonus. Others go straight to the category policy.
        if (!RpgWeaponService.isDevelopingWeapon(weapon)) return;

        // The stack must carry weapon data, but the bonus size comes from CampaignPowerService
        // rather than from that data.
        RpgWeaponService.getData(weapon).ifPresent(data -> {
            int weaponDamage = CampaignPowerService.effectiveRuneValue(
                    attacker, weapon, RpgAffixType.WEAPON_DAMAGE);
            if (weaponDamage > 0) {
                // The rune value is a percentage: with 25, a hit of 8 becomes 8 × 1.25 = 10.
                event.setAmount(event.getAmount() * (1.0F + weaponDamage / 100.0F));
            }
        });
    }

    private static void onWeaponCategoryPolicy(LivingIncomingDamageEvent event) {
        if (ActiveTrophyDamageContext.isActiveFor(event.getSource())) return;
        if (!(event.getEntity().level() instanceof ServerLevel)) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer attacker)) return;
        if (event.getSource().is(DamageTypes.THORNS)) return;
        if (!event.getSource().isDirect() && !(event.getSource().getDirectEntity() instanceof Projectile)) return;

        // Classify the hit by weapon origin and delivery, then apply the category policy.
        ItemStack stack = resolveWeapon(event, attacker);
        ItemStack weapon = stack;
        // Any weapon that is not developing, including an empty hand, counts as OTHER.
        WeaponCategoryDamagePolicy.Origin origin =
                RpgWeaponService.isDevelopingWeapon(weapon)
                        ? WeaponCategoryDamagePolicy.Origin.DEVELOPING
                        : WeaponCategoryDamagePolicy.Origin.OTHER;
        WeaponCategoryDamagePolicy.Delivery delivery =
                event.getSource().getDirectEntity() instanceof Projectile
                        ? WeaponCategoryDamagePolicy.Delivery.PROJECTILE
                        : WeaponCategoryDamagePolicy.Delivery.MELEE;
        event.setAmount(WeaponCategoryDamagePolicy.preserve(event.getAmount(), origin, delivery));
    }

    /**
     * Uses the weapon item recorded on the damage source. If there is none, or it is empty, it
     * falls back to the attacker's main-hand item.
     */
    private static ItemStack resolveWeapon(LivingIncomingDamageEvent event,
                                           ServerPlayer attacker) {
        ItemStack stack = event.getSource().getWeaponItem();
        return stack != null && !stack.isEmpty()
                ? stack
                : attacker.getMainHandItem();
    }
}
