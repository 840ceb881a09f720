/*
 * A JEI plugin that hides disabled items from JEI's ingredient list once the JEI runtime is ready.
 * It scans every item stack JEI knows and keeps those that either
 * `BogIronContentPolicy.isDisabledStack` or `HabitatContent.disabledStack` reports. It then
 * removes them all in one runtime call.
 */
package com.elneren.megabic.client.jei;

import com.elneren.megabic.habitat.HabitatContent;
import com.elneren.megabic.ogre.BogIronContentPolicy;

import java.util.List;
import java.util.function.Predicate;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public final class MegaBicJeiPlugin implements IModPlugin {
    /**
     * JEI identifies each plugin by this id, so it must stay unique among loaded plugins.
     */
    private static final ResourceLocation PLUGIN_ID = ResourceLocation.fromNamespaceAndPath("megabic", "retired_bog_iron");

    @Override
    public ResourceLocation getPluginUid() {
        return PLUGIN_ID;
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        // The two checks are combined with `or`, so a stack is hidden if either policy disables
        // it.
        Predicate<ItemStack> retired = BogIronContentPolicy::isDisabledStack;
        List<ItemStack> disabledItems = jeiRuntime.getIngredientManager().getAllItemStacks().stream()
                .filter(retired.or(HabitatContent::disabledStack))
                .toList();
        // The removal call is skipped when no stack matched.
        if (!disabledItems.isEmpty()) {
            jeiRuntime.getIngredientManager().removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, disabledItems);
        }
    }

}
