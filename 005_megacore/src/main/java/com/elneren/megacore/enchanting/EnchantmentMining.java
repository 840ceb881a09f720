/*
 * Rewrites block drops when a server player breaks a block in the megacore:abundance_sources tag
 * with a tool carrying Abundance or Smelting Touch. Each drop goes through transform, which swaps
 * in a smelting result when one is found and doubles the count of non-block outputs. The first
 * resulting stack replaces the drop's item, and any overflow stacks become new item entities at
 * the drop's position.
 */
package com.elneren.megacore.enchanting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

public final class EnchantmentMining {
    private static final TagKey<Block> SOURCES = TagKey.create(Registries.BLOCK,
            ResourceLocation.parse("megacore:abundance_sources"));

    private EnchantmentMining() {
    }

    public static void drops(BlockDropsEvent event) {
        // Breakers that are not players, and blocks outside the tag, keep their normal drops.
        if (!(event.getBreaker() instanceof ServerPlayer) || !event.getState().is(SOURCES)) return;
        boolean abundance = EnchantmentKnowledge.has(event.getTool(), EnchantmentKind.ABUNDANCE);
        boolean smelt = EnchantmentKnowledge.has(event.getTool(), EnchantmentKind.SMELTING_TOUCH);
        if (!abundance && !smelt) return;

        // Extra entities are collected here and added after the loop, so the list being iterated
        // is not changed mid-loop.
        List<ItemEntity> added = new ArrayList<>();
        for (ItemEntity drop : event.getDrops()) {
            ItemStack input = drop.getItem();
            if (input.isEmpty()) continue;
            ItemStack result = ItemStack.EMPTY;
            if (smelt) {
                // The recipe is looked up per drop, so in one break a drop with no smelting recipe
                // keeps its own item while the other drops are smelted.
                Optional<RecipeHolder<SmeltingRecipe>> recipe = event.getLevel().getRecipeManager()
                        .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(input), event.getLevel());
                if (recipe.isPresent()) {
                    result = recipe.get().value().assemble(new SingleRecipeInput(input), event.getLevel().registryAccess());
                }
            }
            List<ItemStack> outputs = transform(input, result, abundance);
            // Empty inputs were skipped above, so transform returns at least one stack here.
            drop.setItem(outputs.getFirst());
            for (int i = 1; i < outputs.size(); i++) {
                ItemEntity extra = new ItemEntity(event.getLevel(), drop.getX(), drop.getY(), drop.getZ(), outputs.get(i));
                // Gives each new entity the standard pick-up delay.
                extra.setDefaultPickUpDelay();
                added.add(extra);
            }
        }
        event.getDrops().addAll(added);
    }

    // Applies smelting and doubling (non-block items only), split into stacks of at most the max stack size
    public static List<ItemStack> transform(ItemStack dropPerItem, ItemStack smeltingResultPerItem, boolean doubleItems) {
        if (dropPerItem.isEmpty()) return List.of();
        // The smelting result is counted per input item, so it is multiplied by the drop count: 3
        // raw iron that each smelt to 1 ingot give 3 ingots.
        ItemStack output = smeltingResultPerItem.isEmpty()
                ? dropPerItem.copy()
                : smeltingResultPerItem.copyWithCount(smeltingResultPerItem.getCount() * dropPerItem.getCount());
        // Doubling checks the output, so a smelted result that is a block item is not doubled.
        // With Abundance, 3 ingots become 6.
        int amount = output.getCount() * (doubleItems && !(output.getItem() instanceof BlockItem) ? 2 : 1);
        List<ItemStack> result = new ArrayList<>();
        // Splits the amount by max stack size: 70 items with a max of 64 give a stack of 64 and a
        // stack of 6.
        while (amount > 0) {
            result.add(output.copyWithCount(Math.min(output.getMaxStackSize(), amount)));
            amount -= output.getMaxStackSize();
        }
        return result;
    }
}
