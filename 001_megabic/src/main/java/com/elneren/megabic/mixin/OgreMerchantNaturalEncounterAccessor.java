/*
 * Generates a setter for the merchant's naturalEncounter field, reached by casting a merchant to
 * this interface; remap = false keeps the field name as written.
 */
package com.elneren.megabic.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "com.kingsandmonsters.entity.OgreMerchant", remap = false)
public interface OgreMerchantNaturalEncounterAccessor {
    @Accessor(value = "naturalEncounter", remap = false)
    void megabic$setNaturalEncounter(boolean naturalEncounter);
}
