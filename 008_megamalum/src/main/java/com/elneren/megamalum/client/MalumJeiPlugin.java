/*
 * JEI plugin that hides the encyclopedia item from JEI's ingredient list once the JEI runtime is
 * up.
 */
package com.elneren.megamalum.client;

import com.elneren.megamalum.MegaMalum;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public final class MalumJeiPlugin implements IModPlugin {
    @Override public ResourceLocation getPluginUid() {
        return ResourceLocation.parse("megamalum:native_book");
    }

    @Override public void onRuntimeAvailable(IJeiRuntime runtime) {
        // Removal happens at runtime, so it depends on the item registry entry behind
        // MegaMalum.ENCYCLOPEDIA being resolvable here.
        runtime.getIngredientManager().removeIngredientsAtRuntime(
                VanillaTypes.ITEM_STACK, List.of(new ItemStack(MegaMalum.ENCYCLOPEDIA.get())));
    }
}
