/*
 * Reads and writes a capped list of spell ids kept in an item's custom data under KEY, and
 * collects the spells an entity can reach through what it holds and wears. bound parses the list
 * and bind replaces it. equipped merges bound over every stack from containers, then adds what
 * SpellAssignments reports for the main-hand item. lockBooks and available both start from that
 * same container walk. No state is held between calls, so every result reflects the entity's
 * current equipment.
 */
package com.elneren.megacore.spell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import top.theillusivec4.curios.api.CuriosApi;

public final class SpellAccess {
    /**
     * Key of the string list in custom data, shared by the reader, the writer and lockBooks.
     */
    public static final String KEY = "megacore_spells";

    private SpellAccess() {
    }

    /**
     * Reads a copy of the custom data, so nothing here changes the stack. A stack without custom
     * data yields an empty set. Strings that do not parse as ids are skipped and duplicates
     * collapse. Only the first 64 distinct valid ids are kept, in stored order, so a list longer
     * than bind allows is cut rather than rejected.
     */
    public static Set<ResourceLocation> bound(ItemStack stack) {
        LinkedHashSet<ResourceLocation> spells = new LinkedHashSet<>();
        for (var tag : stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getList(KEY, Tag.TAG_STRING)) {
            ResourceLocation id = ResourceLocation.tryParse(tag.getAsString());
            if (id != null && spells.size() < 64) {
                spells.add(id);
            }
        }
        return Collections.unmodifiableSet(spells);
    }

    /**
     * Rejects more than 64 ids, the same cap bound applies on reading. Other custom data keys
     * survive because the copied tag is edited and then stored as a new component. The list under
     * KEY is replaced whole, so an empty set clears it.
     */
    public static void bind(ItemStack stack, Set<ResourceLocation> spells) {
        if (spells.size() > 64) {
            throw new IllegalArgumentException("Spell container exceeds 64 entries");
        }
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ListTag list = new ListTag();
        spells.forEach(id -> list.add(StringTag.valueOf(id.toString())));
        tag.put(KEY, list);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Keeps first-seen order across hands, armor and curios, then the main-hand assignments, with
     * duplicates dropped.
     */
    public static Set<ResourceLocation> equipped(LivingEntity entity) {
        LinkedHashSet<ResourceLocation> spells = new LinkedHashSet<>();
        for (ItemStack stack : containers(entity)) {
            spells.addAll(bound(stack));
        }
        spells.addAll(SpellAssignments.of(entity.getMainHandItem()));
        return Collections.unmodifiableSet(spells);
    }

    /**
     * Order is main hand, offhand, each armor slot, then every equipped curio slot in index order,
     * the last only when the entity has a Curios inventory. Empty stacks are included, and the
     * returned list cannot be modified.
     */
    public static List<ItemStack> containers(LivingEntity entity) {
        ArrayList<ItemStack> stacks = new ArrayList<>();
        stacks.add(entity.getMainHandItem());
        stacks.add(entity.getOffhandItem());
        for (ItemStack stack : entity.getArmorSlots()) {
            stacks.add(stack);
        }
        CuriosApi.getCuriosInventory(entity).ifPresent(handler -> {
            IItemHandlerModifiable worn = handler.getEquippedCurios();
            for (int slot = 0; slot < worn.getSlots(); slot++) {
                stacks.add(worn.getStackInSlot(slot));
            }
        });
        return List.copyOf(stacks);
    }

    /**
     * Only SpellBookItem stacks whose bound list contains the spell are changed. Each gets a ready
     * time 200 ticks after the current game time, for example 1200 at time 1000. Other books and
     * other custom data are left as they were.
     */
    public static void lockBooks(LivingEntity caster, ResourceLocation spell) {
        for (ItemStack stack : containers(caster)) {
            if (stack.getItem() instanceof SpellBookItem && bound(stack).contains(spell)) {
                CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                tag.putLong("megacore_book_ready_at", caster.level().getGameTime() + 200);
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            }
        }
    }

    /**
     * Rebuilds the whole equipped set on every call.
     */
    public static boolean available(LivingEntity entity, ResourceLocation spell) {
        return equipped(entity).contains(spell);
    }
}
