/*
 * Hides disabled jewelry items from the JEI item list once JEI's runtime is ready. It tests every
 * item stack JEI knows against the jewelry policy and removes the matches in one call.
 */
package com.elneren.megarewards.client.jei;

import com.elneren.megarewards.MegaRewards;
import com.elneren.megarewards.jewelry.JewelryDisabledContentPolicy;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public final class MegaRewardsJeiPlugin implements IModPlugin {
    /**
     * JEI needs a unique id for each plugin, so this one is namespaced under the mod id.
     */
    private static final ResourceLocation PLUGIN_ID =
            ResourceLocation.fromNamespaceAndPath(MegaRewards.MOD_ID, "disabled_jewelry_sources");

    @Override
    public ResourceLocation getPluginUid() {
        return PLUGIN_ID;
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        List<ItemStack> disabledItems = jeiRuntime.getIngredientManager().getAllItemStacks().stream()
                .filter(JewelryDisabledContentPolicy::isDisabledStack)
                .toList();

        // When no stack has a disabled id, the removal call is skipped rather than sent an empty
        // list.
        if (!disabledItems.isEmpty()) {
            jeiRuntime.getIngredientManager().removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, disabledItems);
        }
    }
}
