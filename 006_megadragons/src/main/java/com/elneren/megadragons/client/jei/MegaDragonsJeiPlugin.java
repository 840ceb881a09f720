/*
 * Hides blocked item stacks from JEI once its runtime is ready: every registered item stack is
 * tested with IceAndFirePackPolicy.isBlockedNativeStack, and the stacks that match are removed
 * from the ingredient list.
 */
package com.elneren.megadragons.client.jei;

import com.elneren.megadragons.runtime.IceAndFirePackPolicy;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public final class MegaDragonsJeiPlugin implements IModPlugin {

    /**
     * Unique id that JEI uses to tell this plugin apart from other plugins.
     */
    private static final ResourceLocation PLUGIN_ID = ResourceLocation.fromNamespaceAndPath(
            "megadragons", "dependency_isolation");

    @Override
    public ResourceLocation getPluginUid() {
        return PLUGIN_ID;
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        List<ItemStack> nativeItems = jeiRuntime.getIngredientManager()
                .getAllItemStacks()
                .stream()
                .filter(IceAndFirePackPolicy::isBlockedNativeStack)
                .toList();
        // Skips the removal call when nothing matched, so an empty list is never passed to the
        // ingredient manager.
        if (!nativeItems.isEmpty()) {
            jeiRuntime.getIngredientManager().removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, nativeItems);
        }
    }
}
