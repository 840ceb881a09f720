/*
 * Hooks damage events so damage to any non-player uses only the simple armor rule, and the damage
 * figure a non-player has when LivingDamageEvent.Pre starts is restored at its end. The
 * highest-priority capture stores that figure per damage container in a thread-local identity map,
 * and the lowest-priority enforce puts it back and removes it, undoing changes made in between.
 * Damage in an active bleed context is left untouched by the incoming-damage rules.
 */
package com.elneren.megacore.combat;

import com.elneren.megacore.skills.BleedDamageContext;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Applies simple armor rules and keeps the mob damage captured first as the final result. */
public final class SimpleArmorEvents {
    /**
     * Keyed by container identity; the map is dropped from the thread once no entries remain.
     */
    private static final ThreadLocal<Map<DamageContainer, Float>> CANONICAL_MOB_DAMAGE =
            ThreadLocal.withInitial(IdentityHashMap::new);

    private SimpleArmorEvents() {
    }

    public static void register() {
        IEventBus events = NeoForge.EVENT_BUS;
        events.addListener(EventPriority.LOWEST, false, SimpleArmorEvents::onIncomingDamage);
        events.addListener(EventPriority.HIGHEST, false, SimpleArmorEvents::captureCanonicalMobDamage);
        events.addListener(EventPriority.LOWEST, false, SimpleArmorEvents::enforceCanonicalMobDamage);
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Bleed damage skips both the reduction suppression and the armor rule.
        if (BleedDamageContext.isActiveFor(event.getSource())) {
            return;
        }
        // Non-player targets lose effect, enchantment and innate reductions; only the armor rule applies.
        if (isCoreControlledMob(event.getEntity())) {
            suppressSecondaryMobDefense(event, DamageContainer.Reduction.MOB_EFFECTS);
            suppressSecondaryMobDefense(event, DamageContainer.Reduction.ENCHANTMENTS);
            suppressSecondaryMobDefense(event, DamageContainer.Reduction.INNATE_RESISTANCE);
        }
        // Armor-bypassing damage still loses the other reductions but gets no armor rule.
        if (event.getSource().is(DamageTypeTags.BYPASSES_ARMOR)) {
            return;
        }
        // Both values are read once here and captured by the modifier below.
        double percent = SimpleArmorRules.armorPercent(event.getEntity());
        int penetration = SimpleArmorRules.penetrationPercent(event.getSource());
        // Replaces the vanilla armor reduction with the simple armor rule.
        event.addReductionModifier(
                DamageContainer.Reduction.ARMOR,
                (container, ignoredVanillaReduction) -> SimpleArmorRules.armorReduction(
                        container.getNewDamage(), percent, penetration));
    }

    private static void suppressSecondaryMobDefense(
            LivingIncomingDamageEvent event,
            DamageContainer.Reduction reduction) {
        // The reduction is always zero, whatever the native amount.
        event.addReductionModifier(reduction, (container, ignoredNativeReduction) -> 0.0F);
    }

    private static void captureCanonicalMobDamage(LivingDamageEvent.Pre event) {
        // Non-finite damage is not stored, so it passes through unchanged; negative damage is
        // stored as 0.
        if (!isCoreControlledMob(event.getEntity()) || !Float.isFinite(event.getNewDamage())) {
            return;
        }
        float canonical = Math.max(0.0F, event.getNewDamage());
        CANONICAL_MOB_DAMAGE.get().put(event.getContainer(), canonical);
    }

    private static void enforceCanonicalMobDamage(LivingDamageEvent.Pre event) {
        var active = CANONICAL_MOB_DAMAGE.get();
        // Removed so each container's value is used once; players never have an entry.
        Float canonical = active.remove(event.getContainer());
        if (canonical != null) {
            event.setNewDamage(canonical);
        }
        if (active.isEmpty()) {
            CANONICAL_MOB_DAMAGE.remove();
        }
    }

    /**
     * Every living entity except a player counts here.
     */
    private static boolean isCoreControlledMob(LivingEntity entity) {
        return !(entity instanceof Player);
    }
}
