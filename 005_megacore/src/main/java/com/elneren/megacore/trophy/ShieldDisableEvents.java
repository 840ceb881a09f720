/*
 * Turns off shield use and shield blocking. Right-clicks and use starts with items that
 * ShieldRules marks as disabled are cancelled, shield blocks are cancelled with no damage
 * absorbed, and items with shield defense get a grey tooltip line.
 */
package com.elneren.megacore.trophy;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class ShieldDisableEvents {
    private ShieldDisableEvents() {
    }

    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(EventPriority.HIGHEST, false, ShieldDisableEvents::onRightClickItem);
        bus.addListener(EventPriority.HIGHEST, false, ShieldDisableEvents::onUseStart);
        // onShieldBlock is registered twice, once at the highest priority and once at the lowest,
        // and both registrations receive cancelled events. A block that another listener
        // re-enables in between is therefore cancelled again.
        bus.addListener(EventPriority.HIGHEST, true, ShieldDisableEvents::onShieldBlock);
        bus.addListener(EventPriority.LOWEST, true, ShieldDisableEvents::onShieldBlock);
        bus.addListener(ShieldDisableEvents::onTooltip);
    }

    private static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!ShieldRules.isDisabledItem(event.getItemStack())) {
            return;
        }
        // FAIL is the interaction result returned once the event is cancelled.
        event.setCancellationResult(InteractionResult.FAIL);
        event.setCanceled(true);
    }

    private static void onUseStart(LivingEntityUseItemEvent.Start event) {
        if (ShieldRules.isDisabledItem(event.getItem())) {
            event.setCanceled(true);
        }
    }

    private static void onShieldBlock(LivingShieldBlockEvent event) {
        // Leaves the event alone only when the entity was not originally blocking and its in-use
        // item has no shield defense. Otherwise blocking is forced off, and both the blocked
        // damage and the shield damage are set to zero.
        if (!event.getOriginalBlock() && !ShieldRules.hasShieldDefense(event.getEntity().getUseItem())) {
            return;
        }
        event.setCanceled(true);
        event.setBlocked(false);
        event.setBlockedDamage(0.0F);
        event.setShieldDamage(0.0F);
    }

    private static void onTooltip(ItemTooltipEvent event) {
        if (ShieldRules.hasShieldDefense(event.getItemStack())) {
            event.getToolTip().add(Component.translatable("tooltip.megacore.shield_defense_disabled")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
