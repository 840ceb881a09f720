/*
 * Adds a per-player hint to a workshop progress payload for Malum altars and crucibles that are
 * active but idle. It picks the recipe the player probably wants: first from the recipes of the
 * tracked lesson, then from a single recipe that matches the item in the main slot. It then
 * reports the first missing input (main item, spirits, then for altars the extra inputs), counted
 * in the device's inventories. WorkshopProgress.broadcast calls decorate once for each nearby
 * player.
 */
package com.elneren.megamalum;

import com.elneren.megacore.quest.QuestProgress;
import com.sammy.malum.common.block.curiosities.spirit_altar.AltarCraftingHelper;
import com.sammy.malum.common.block.curiosities.spirit_altar.SpiritAltarBlockEntity;
import com.sammy.malum.common.block.curiosities.spirit_crucible.SpiritCrucibleCoreBlockEntity;
import com.sammy.malum.common.recipe.SpiritFocusingRecipe;
import com.sammy.malum.common.recipe.SpiritInfusionRecipe;
import com.sammy.malum.core.systems.recipe.SpiritIngredient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

import team.lodestar.lodestone.systems.blockentity.LodestoneBlockEntityInventory;

final class WorkshopHints {
    private WorkshopHints() {
    }

    static WorkshopProgressPayload decorate(
            WorkshopProgressPayload payload,
            BlockEntity device,
            ServerPlayer player
    ) {
        // Only idle, active devices outside the ready state get hints; running, inactive or ready
        // payloads pass through unchanged.
        if (
                payload.running()
                        || !payload.active()
                        || payload.state().equals("workshop.megamalum.ready")
        ) {
            return payload;
        }
        // 64.0 is a squared distance, so hints reach players within 8 blocks of the block center;
        // players further out but within the 24-block broadcast range get the plain payload.
        if (
                player.distanceToSqr(device.getBlockPos().getCenter())
                        > 64.0
        ) {
            return payload;
        }
        boolean altar = device instanceof SpiritAltarBlockEntity;
        boolean crucible = device instanceof SpiritCrucibleCoreBlockEntity;
        if (!altar && !crucible) {
            return payload;
        }

        ServerLevel level = player.serverLevel();
        ResourceLocation tracked = QuestProgress.trackedQuestId(player);
        // lesson is the active quest whose id matches the tracked quest, or null when nothing is
        // tracked or nothing matches.
        var lesson = SpiritCourse.activeQuests(player).stream()
                .filter(quest -> quest.questId().equals(tracked))
                .findFirst().orElse(null);
        List<Object> choices = new ArrayList<>();
        if (lesson != null) {
            // Ids without a namespace get the "malum:" prefix, so "spirit_x" becomes
            // "malum:spirit_x"; unknown ids are skipped, and only infusion recipes count for an
            // altar and only focusing recipes for a crucible.
            for (String id : lesson.recipes()) {
                level.getRecipeManager().byKey(
                        ResourceLocation.parse(id.contains(":") ? id : "malum:" + id)
                ).ifPresent(holder -> {
                    if (
                            (altar && holder.value() instanceof SpiritInfusionRecipe)
                                    || (crucible && holder.value() instanceof SpiritFocusingRecipe)
                    ) {
                        choices.add(holder.value());
                    }
                });
            }
        }

        LodestoneBlockEntityInventory main = altar
                ? ((SpiritAltarBlockEntity) device).inventory
                : ((SpiritCrucibleCoreBlockEntity) device).inventory;
        LodestoneBlockEntityInventory spirits = altar
                ? ((SpiritAltarBlockEntity) device).spiritInventory
                : ((SpiritCrucibleCoreBlockEntity) device).spiritInventory;
        ItemStack item = main.getStackInSlot(0);
        List<?> matching = choices.stream().filter(
                choice -> matches(choice, item)
        ).toList();
        // If exactly one lesson recipe matches the item, it is chosen; otherwise a lesson listing
        // exactly one recipe is chosen even when the slot is empty or holds something else.
        // Example: two lesson recipes and an empty slot give no match and two choices, so nothing
        // is chosen and the fallback is skipped.
        Object chosen = matching.size() == 1
                ? matching.getFirst()
                : choices.size() == 1 ? choices.getFirst() : null;
        if (chosen == null && !item.isEmpty()) {
            // The fallback searches every loaded recipe of the device's kind and uses the result
            // only if exactly one matches the item.
            List<?> nativeMatches = level.getRecipeManager().getRecipes().stream()
                    .map(RecipeHolder::value)
                    .filter(recipe -> (altar && recipe instanceof SpiritInfusionRecipe)
                            || (crucible && recipe instanceof SpiritFocusingRecipe))
                    .filter(recipe -> matches(recipe, item))
                    .toList();
            if (nativeMatches.size() == 1) {
                chosen = nativeMatches.getFirst();
            }
        }
        if (chosen == null) {
            return payload;
        }

        ItemStack result;
        Component detail = null;
        // Checks go in a fixed order (main input, then spirits, then extras), and the first
        // shortfall becomes the detail.
        if (chosen instanceof SpiritInfusionRecipe recipe) {
            result = recipe.result;
            detail = missing(recipe.input, main, "inside");
            if (detail == null) {
                detail = missingSpirits(recipe.spirits, spirits);
            }
            if (detail == null) {
                SpiritAltarBlockEntity altarEntity = (SpiritAltarBlockEntity) device;
                // Pedestals around the altar are combined with its extras inventory, so an item in
                // either counts toward the extra inputs.
                IItemHandlerModifiable pedestals = AltarCraftingHelper.createPedestalInventoryCapture(
                        AltarCraftingHelper.capturePedestals(level, device.getBlockPos())
                );
                CombinedInvWrapper combined = new CombinedInvWrapper(
                        altarEntity.extrasInventory,
                        pedestals
                );
                SizedIngredient needed = AltarCraftingHelper.getFirstMissingIngredient(
                        combined,
                        recipe.extraInputs
                );
                if (needed != null) {
                    detail = missing(needed, combined, "stand");
                }
            }
        } else {
            SpiritFocusingRecipe focusing = (SpiritFocusingRecipe) chosen;
            result = focusing.output;
            // The focusing input is wrapped with count 1, so one matching item in the main slot is
            // enough.
            detail = missing(new SizedIngredient(focusing.input, 1), main, "impetus");
            if (detail == null) {
                detail = missingSpirits(focusing.spirits, spirits);
            }
        }
        // When nothing is missing, the detail only says the device is checking.
        if (detail == null) {
            detail = Component.translatable("workshop.megamalum.checking");
        }

        // Copies the payload with running set to false, remaining ticks 0, the chosen recipe's
        // result and the detail; the other fields are kept.
        return new WorkshopProgressPayload(
                payload.dimension(),
                payload.pos(),
                payload.active(),
                payload.progress(),
                payload.height(),
                false,
                payload.state(),
                result.copy(),
                0.0F,
                payload.operation(),
                detail
        );
    }

    /**
     * Only the ingredient is tested, not the count; any recipe that is not an infusion is cast to
     * a focusing recipe, so only those two kinds may be passed.
     */
    private static boolean matches(Object recipe, ItemStack item) {
        return recipe instanceof SpiritInfusionRecipe infusion
                ? infusion.input.ingredient().test(item)
                : ((SpiritFocusingRecipe) recipe).input.test(item);
    }

    /**
     * Adds up the stack counts of every slot that passes the predicate, so an empty handler gives
     * 0.
     */
    static int count(
            IItemHandler inventory,
            Predicate<ItemStack> predicate
    ) {
        int count = 0;
        for (int i = 0; i < inventory.getSlots(); i++) {
            if (predicate.test(inventory.getStackInSlot(i))) {
                count += inventory.getStackInSlot(i).getCount();
            }
        }
        return count;
    }

    /**
     * Returns null when the inventory holds enough. Otherwise it builds "add_<place>" with the
     * ingredient's first listed item (or an empty stack) plus the have and needed counts; needing
     * 4 while holding 1 gives the arguments (name, 1, 4).
     */
    private static Component missing(
            SizedIngredient required,
            IItemHandler inventory,
            String place
    ) {
        int have = count(inventory, required.ingredient()::test);
        if (have >= required.count()) {
            return null;
        }
        ItemStack example = Arrays.stream(required.ingredient().getItems())
                .findFirst().orElse(ItemStack.EMPTY);
        return Component.translatable(
                "workshop.megamalum.add_" + place,
                example.getHoverName(),
                have,
                required.count()
        );
    }

    /**
     * Reports the first spirit that is short, using the same add_inside key as a missing main
     * item, and null if every spirit is present.
     */
    private static Component missingSpirits(List<SpiritIngredient> required, IItemHandler inventory) {
        for (SpiritIngredient spirit : required) {
            int have = count(inventory, spirit::test);
            if (have < spirit.count()) {
                return Component.translatable(
                        "workshop.megamalum.add_inside",
                        spirit.asItemStack().getHoverName(),
                        have,
                        spirit.count()
                );
            }
        }
        return null;
    }
}
