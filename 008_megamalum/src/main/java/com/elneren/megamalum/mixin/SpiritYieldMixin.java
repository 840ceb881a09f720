/*
 * Doubles the count of the eight ordinary malum spirit items in the soul-harvest drop list, then
 * splits every stack, doubled or not, into pieces no larger than the item's max stack size.
 */
package com.elneren.megamalum.mixin;

import com.sammy.malum.core.handlers.SoulHarvestHandler;
import com.sammy.malum.core.systems.spirit.EntitySpiritDropData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SoulHarvestHandler.class, remap = false)
public abstract class SpiritYieldMixin {
    /**
     * Paths here only count when the item's namespace is malum.
     */
    private static final Set<String> ORDINARY = Set.of("sacred_spirit", "wicked_spirit", "arcane_spirit", "eldritch_spirit", "aerial_spirit", "aqueous_spirit", "earthen_spirit", "infernal_spirit");
    @Inject(method = "applySpiritLootBonuses", at = @At("RETURN"), cancellable = true)
    private static void amplify(EntitySpiritDropData data, LivingEntity victim, LivingEntity target, CallbackInfoReturnable<List<ItemStack>> callback) {
        List<ItemStack> result = new ArrayList<>();
        for (var stack : callback.getReturnValue()) {
            var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // A stack with count 0 gives amount 0, so the loop below adds nothing for it.
            int amount = stack.getCount() * (id.getNamespace().equals("malum") && ORDINARY.contains(id.getPath()) ? 2 : 1);
            // For example, 40 sacred spirits with a max stack of 64 become 80, which is emitted as
            // one stack of 64 and one of 16.
            while (amount > 0) {
                int count = Math.min(amount, stack.getMaxStackSize());
                result.add(stack.copyWithCount(count));
                amount -= count;
            }
        }
        callback.setReturnValue(result);
    }
}
