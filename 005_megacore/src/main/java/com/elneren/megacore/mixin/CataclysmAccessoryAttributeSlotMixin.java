/*
 * Redirects every String.equals call inside the target's getAttributeModifiers so that slot ids
 * are compared by their RpgEquipmentSlotPolicy.canonical forms. The target is named as a string,
 * with remapping off and @Pseudo, so the mixin applies only where that class exists.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.inventory.RpgEquipmentSlotPolicy;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import top.theillusivec4.curios.api.SlotContext;

/**
 * Compares Curios slot ids by their canonical names for players (or when no entity is known).
 */
@Pseudo
@Mixin(
        targets = "com.github.L_Ender.cataclysm.items.CuriosItem.CuriosItem",
        remap = false
)
public abstract class CataclysmAccessoryAttributeSlotMixin {
    /**
     * The parameters after expected are the target method's own arguments, captured so the
     * redirect can read the slot context.
     */
    @Redirect(
            method = "getAttributeModifiers",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/lang/String;equals(Ljava/lang/Object;)Z"
            ),
            remap = false
    )
    private boolean megacore$canonicalAttributeSlot(
            String actual, Object expected, SlotContext slotContext, ResourceLocation uuid,
            ItemStack stack
    ) {
        // Non-player wearers keep the plain comparison; a null entity takes the canonical path.
        if (slotContext.entity() == null || slotContext.entity() instanceof Player) {
            // An argument that is not a String falls through to the plain equals below.
            if (expected instanceof String nativeId) {
                return RpgEquipmentSlotPolicy.canonical(actual)
                        .equals(RpgEquipmentSlotPolicy.canonical(nativeId));
            }
        }
        return actual.equals(expected);
    }
}
