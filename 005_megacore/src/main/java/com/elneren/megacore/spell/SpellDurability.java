/*
 * Keeps spell-caused durability wear pending on item stacks and applies it later. The pending
 * record lives in each stack's custom data under KEY: a timeline UUID plus an accumulated amount.
 * reserve adds to that record, and settle removes it and applies the damage through hurtAndBreak.
 * finish settles one timeline on the given stack and across the whole inventory. Listeners
 * registered by register settle tossed items whatever their timeline, and settle each tick any
 * stack whose timeline UUID no longer resolves to a SpellMeleeEntity in the player's level.
 */
package com.elneren.megacore.spell;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Defers durability wear caused by a spell until its timeline settles the pending amount. */
final class SpellDurability {
    private static final String KEY = "megacore_pending_spell_wear";

    private SpellDurability() {}

    static void reserve(ItemStack stack, java.util.UUID timeline, int amount) {
        // Non-damageable stacks get no record, so a later settle finds nothing to apply to them.
        if (!stack.isDamageableItem()) return;
        // copyTag yields a mutable copy, so every change must be written back with stack.set, as
        // the last line does.
        CompoundTag data = stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // getCompound returns an empty compound when the key is absent, so the first reservation
        // starts from an amount of 0.
        CompoundTag wear = data.getCompound(KEY);
        // A later reservation under a different timeline rebinds the record but keeps the amount
        // already accumulated.
        wear.putUUID("Timeline", timeline);
        // Widening to long keeps the sum from overflowing before the clamp; for example, stored
        // 999_990 plus 50 gives 1_000_040, which is stored as 1_000_000. A negative amount lowers
        // the total but never below 0.
        wear.putInt("Amount", Math.clamp((long) wear.getInt("Amount") + amount, 0, 1_000_000));
        data.put(KEY, wear);
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA, CustomData.of(data));
    }

    static void finish(ServerPlayer player, java.util.UUID timeline, ItemStack original) {
        // settle removes the record it applies, so if the original stack is also in the inventory
        // it is damaged only once.
        settle(player, original, timeline);
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            settle(player, player.getInventory().getItem(slot), timeline);
        }
    }

    private static void settle(ServerPlayer player, ItemStack stack, java.util.UUID timeline) {
        if (stack.isEmpty() || !stack.has(net.minecraft.core.component.DataComponents.CUSTOM_DATA)) return;
        CompoundTag data = stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag wear = data.getCompound(KEY);
        // A null timeline matches any recorded timeline; the toss and tick listeners rely on this.
        if (!wear.hasUUID("Timeline") || (timeline != null && !timeline.equals(wear.getUUID("Timeline")))) return;
        int amount = Math.clamp(wear.getInt("Amount"), 0, 1_000_000);
        // The record is removed before damage is applied. Clearing an emptied compound stops the
        // stack from keeping an empty custom data component.
        data.remove(KEY);
        if (data.isEmpty()) stack.remove(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        else stack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA, CustomData.of(data));
        // The slot is chosen by reference, so only the exact offhand instance counts as OFFHAND;
        // every other slot, armor included, is reported as MAINHAND.
        stack.hurtAndBreak(amount, player, stack == player.getOffhandItem() ? net.minecraft.world.entity.EquipmentSlot.OFFHAND : net.minecraft.world.entity.EquipmentSlot.MAINHAND);
        player.getInventory().setChanged();
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener((ItemTossEvent event) -> {
            if (event.getPlayer() instanceof ServerPlayer player) settle(player, event.getEntity().getItem(), null);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) SpellMeleeEntity.cancel(player);
        });
        // Settle wear whose owning spell melee entity no longer exists.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                if (!stack.isEmpty() && stack.has(net.minecraft.core.component.DataComponents.CUSTOM_DATA)) {
                    CompoundTag wear = stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                            .copyTag().getCompound(KEY);
                    // The timeline UUID is looked up as an entity in the player's server level. If
                    // it is absent or of another type, the wear is settled at once.
                    if (wear.hasUUID("Timeline") && !(player.serverLevel().getEntity(wear.getUUID("Timeline")) instanceof SpellMeleeEntity))
                        settle(player, stack, null);
                }
            }
        });
    }
}
