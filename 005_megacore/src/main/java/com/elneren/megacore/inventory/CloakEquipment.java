/*
 * Decides which stacks count as cloaks (tagged chest armor) and reads a player's cloak from slot 0
 * of the Curios "cloak" slot type. It also keeps a per-thread armor view: view replaces the chest
 * entry of an entity's armor list with a given stack. It returns a Scope whose close restores the
 * previous view, so nested views unwind in order. The viewed* and rendering methods answer from
 * that view only for the same entity instance, and return null or false otherwise.
 */
package com.elneren.megacore.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;

/// Shared policy for the Curios cloak and its native chest-armor compatibility view.
public final class CloakEquipment {
    public static final String SLOT = "cloak";
    public static final TagKey<Item> ITEMS = TagKey.create(Registries.ITEM, ResourceLocation.parse("curios:cloak"));
    /**
     * Being thread-local, a view set on one thread is not seen by lookups on another.
     */
    private static final ThreadLocal<View> VIEW = new ThreadLocal<>();

    private CloakEquipment() {}

    public static boolean accepts(ItemStack stack) {
        // A stack needs both the curios:cloak tag and a chest-slot ArmorItem; a tagged item that
        // is not chest armor is rejected.
        return stack.is(ITEMS) && stack.getItem() instanceof ArmorItem armor && armor.getEquipmentSlot() == EquipmentSlot.CHEST;
    }

    /**
     * Non-players, players without a cloak slot and players with a zero-size one get EMPTY. A
     * stack in slot 0 that fails accepts is also reported as EMPTY.
     */
    public static ItemStack get(LivingEntity entity) {
        if (!(entity instanceof Player)) {
            return ItemStack.EMPTY;
        }
        return CuriosApi.getCuriosInventory(entity).flatMap(h -> h.getStacksHandler(SLOT))
                .map(h -> h.getStacks().getSlots() == 0 ? ItemStack.EMPTY : h.getStacks().getStackInSlot(0))
                .filter(CloakEquipment::accepts).orElse(ItemStack.EMPTY);
    }

    /**
     * Returns EMPTY when rendering is switched off for slot 0; otherwise a valid cosmetic cloak
     * takes precedence over the equipped one.
     */
    public static ItemStack visible(LivingEntity entity) {
        if (!(entity instanceof Player)) {
            return ItemStack.EMPTY;
        }
        return CuriosApi.getCuriosInventory(entity)
                .flatMap(h -> h.getStacksHandler(SLOT))
                .map(h -> {
                    if (h.getStacks().getSlots() == 0 || !h.getRenders().get(0)) {
                        return ItemStack.EMPTY;
                    }
                    ItemStack cosmetic = h.getCosmeticStacks().getSlots() > 0 ? h.getCosmeticStacks().getStackInSlot(0) : ItemStack.EMPTY;
                    return accepts(cosmetic) ? cosmetic : get(entity);
                })
                .orElse(ItemStack.EMPTY);
    }

    /**
     * A cloak stands in for the chest piece. Other slots, or a player without a cloak, fall back
     * to the entity's own item.
     */
    public static ItemStack nativeArmor(LivingEntity entity, EquipmentSlot slot) {
        ItemStack cloak = slot == EquipmentSlot.CHEST ? get(entity) : ItemStack.EMPTY;
        return cloak.isEmpty() ? entity.getItemBySlot(slot) : cloak;
    }

    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * Copies the armor list in getArmorSlots order and indexes it by EquipmentSlot.getIndex, so
     * the chest entry sits at CHEST's index. The returned Scope must be closed, for example with
     * try-with-resources, or the view stays on this thread.
     */
    public static Scope view(LivingEntity entity, ItemStack stack, boolean rendering) {
        View previous = VIEW.get();
        List<ItemStack> armor = new ArrayList<>();
        entity.getArmorSlots().forEach(armor::add);
        armor.set(EquipmentSlot.CHEST.getIndex(), stack);
        VIEW.set(new View(entity, armor, rendering));
        return () -> {
            // With no outer view the entry is removed rather than set to null.
            if (previous == null) {
                VIEW.remove();
            } else {
                VIEW.set(previous);
            }
        };
    }

    public static ItemStack viewedChest(LivingEntity entity) {
        View view = VIEW.get();
        // Entities are compared by identity, so any other entity instance gets null, meaning there
        // is no override.
        return view != null && view.entity == entity ? view.armor.get(EquipmentSlot.CHEST.getIndex()) : null;
    }

    public static ItemStack viewedSlot(LivingEntity entity, EquipmentSlot slot) {
        View view = VIEW.get();
        // Only humanoid armor slots are served; hand and body slots give null.
        return view != null && view.entity == entity && slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR
                ? view.armor.get(slot.getIndex()) : null;
    }

    public static boolean rendering(LivingEntity entity) {
        View view = VIEW.get();
        return view != null && view.entity == entity && view.rendering;
    }

    /**
     * Unlike the overload above, this ignores which entity the view belongs to.
     */
    public static boolean rendering() {
        View view = VIEW.get();
        return view != null && view.rendering;
    }

    /**
     * The original parameter is not read; null means there is no view for this entity.
     */
    public static List<ItemStack> viewedArmor(LivingEntity entity, Iterable<ItemStack> original) {
        View view = VIEW.get();
        return view != null && view.entity == entity ? view.armor : null;
    }

    private record View(LivingEntity entity, List<ItemStack> armor, boolean rendering) {}
}
