/*
 * While models bake, points the megacore composite longbow's inventory model at the already baked
 * native bow model, overrides included. Loading fails if the bow or root-field model is absent or
 * is the missing-model placeholder, or if the bow has no overrides. The bake handler runs only
 * after register has been called with the mod event bus.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.MegaCore;

import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ModelEvent;

public final class NativeCombatModels {
    public static final ModelResourceLocation OWNED_BOW = inventory("megacore:composite_longbow");
    public static final ModelResourceLocation NATIVE_BOW = inventory("archers:composite_longbow");

    private NativeCombatModels() {
    }

    private static ModelResourceLocation inventory(String id) {
        return new ModelResourceLocation(ResourceLocation.parse(id), "inventory");
    }

    public static void register(IEventBus bus) {
        bus.addListener(NativeCombatModels::onBake);
    }

    private static void onBake(ModelEvent.ModifyBakingResult event) {
        BakedModel nativeBow = event.getModels().get(NATIVE_BOW);
        BakedModel roots = event.getModels().get(RootFieldRenderer.MODEL);
        BakedModel missing = event.getModels().get(ModelBakery.MISSING_MODEL_VARIANT);
        // Comparing by identity with the missing-model variant catches ids that baked to the
        // placeholder. The bow must also carry overrides, because the owned bow reuses them
        // unchanged.
        if (nativeBow == null || roots == null || nativeBow == missing || roots == missing || nativeBow.getOverrides() == ItemOverrides.EMPTY) {
            throw new IllegalStateException("Required Archers bow/root models were not baked");
        }
        event.getModels().put(OWNED_BOW, nativeBow);
        MegaCore.LOGGER.info("[NativeCombatModels] bound {} to {}; roots={}", OWNED_BOW, NATIVE_BOW, RootFieldRenderer.MODEL);
    }
}
