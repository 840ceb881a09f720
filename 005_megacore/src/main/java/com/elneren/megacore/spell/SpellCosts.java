/*
 * Checks and charges spell costs: mana through ManaService, a "cost_item" taken from inventory
 * slots and then quivers, removal of listed effects, and weapon wear after use. portions plans
 * which stacks cover the item count; has and pay each call it, so pay plans again rather than
 * relying on an earlier has. Creative players and casts whose item cost is already paid skip the
 * item steps. finishUse is a separate call that applies "cost_durability".
 */
package com.elneren.megacore.spell;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elneren.megacore.archery.QuiverAmmo;
import com.elneren.megacore.archery.QuiverItem;
import com.elneren.megacore.skills.ManaService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public final class SpellCosts {
    /**
     * For inventory slots, stack is the live slot stack; for a quiver it is a copy, and quiver
     * plus slot let pay edit the quiver's stored contents.
     */
    private record Portion(ItemStack stack, ItemStack quiver, int slot, int count) {}
    private SpellCosts() {}

    // Returns the stacks that cover the item cost, or null when the player cannot afford it.
    private static List<Portion> portions(ServerPlayer player, SpellDefinition spell) {
        // No item cost gives an empty plan, which counts as affordable.
        if (!spell.source().has("cost_item")) return List.of();
        JsonObject cost = spell.source().getAsJsonObject("cost_item");
        var id = ResourceLocation.parse(GsonHelper.getAsString(cost, "id")); int remaining = GsonHelper.getAsInt(cost, "count", 1);
        ArrayList<Portion> result = new ArrayList<>();
        // Inventory slots come first, in slot order; for a cost of 5 with stacks of 3 and 4, the
        // plan takes 3 and then 2.
        for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(id)) { int used = Math.min(remaining, stack.getCount()); result.add(new Portion(stack, ItemStack.EMPTY, slot, used)); remaining -= used; }
        }
        for (ItemStack quiver : QuiverAmmo.quivers(player)) {
            NonNullList<ItemStack> contents = QuiverItem.contents(quiver);
            for (int slot = 0; slot < contents.size() && remaining > 0; slot++) {
                ItemStack stack = contents.get(slot);
                if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(id)) { int used = Math.min(remaining, stack.getCount()); result.add(new Portion(stack.copy(), quiver, slot, used)); remaining -= used; }
            }
            if (remaining == 0) break;
        }
        // Partial coverage gives null; a count of 0 gives an empty list.
        return remaining == 0 ? List.copyOf(result) : null;
    }

    /**
     * Mana is always required; the item requirement is waived in creative or when itemPaid is
     * true.
     */
    public static boolean has(ServerPlayer player, SpellDefinition spell, float mana, boolean itemPaid) { return ManaService.has(player, mana) && (player.getAbilities().instabuild || itemPaid || portions(player, spell) != null); }
    public static boolean pay(ServerPlayer player, SpellDefinition spell, float mana, boolean itemPaid) {
        boolean useItems = !player.getAbilities().instabuild && !itemPaid; List<Portion> portions = useItems ? portions(player, spell) : List.of();
        // When items are short, this returns before mana is touched; a failed mana charge also
        // returns false before any item is removed.
        if (portions == null || !ManaService.tryConsume(player, mana)) return false;
        // With "consume" set to false, the items must still be present but are not removed.
        if (useItems && spell.source().has("cost_item") && GsonHelper.getAsBoolean(spell.source().getAsJsonObject("cost_item"), "consume", true)) {
            for (Portion portion : portions) {
                int units = portion.count;
                // Arrow units pass through the main-hand item's ammo-use enchantment processing,
                // and the clamp keeps the result between 0 and the planned count.
                if (portion.stack.is(ItemTags.ARROWS)) units = EnchantmentHelper.processAmmoUse(player.serverLevel(), player.getMainHandItem(), portion.stack, units);
                units = Math.clamp(units, 0, portion.count);
                if (portion.quiver.isEmpty()) portion.stack.shrink(units);
                else { NonNullList<ItemStack> contents = QuiverItem.contents(portion.quiver); contents.get(portion.slot).shrink(units); QuiverItem.save(portion.quiver, contents); }
            }
            player.getInventory().setChanged();
        }
        // Effects are removed only when items were charged here; unknown effect ids are skipped.
        if (useItems && spell.source().has("cost_remove_effects")) for (JsonElement effect : spell.source().getAsJsonArray("cost_remove_effects")) BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse(effect.getAsString())).ifPresent(player::removeEffect);
        return true;
    }
    public static void finishUse(ServerPlayer player, SpellDefinition spell) {
        // Creative players and a durability cost of zero or less cause no wear.
        if (player.getAbilities().instabuild) return; int damage = GsonHelper.getAsInt(spell.source(), "cost_durability", 0); if (damage <= 0) return;
        // For melee spells, SpellMeleeEntity.deferWear may take over the wear; when it returns
        // true, the held item is not damaged here.
        if (spell.delivery().kind() == SpellDefinition.DeliveryKind.MELEE && SpellMeleeEntity.deferWear(player, damage)) return;
        player.getMainHandItem().hurtAndBreak(damage, player, EquipmentSlot.MAINHAND);
    }
}
