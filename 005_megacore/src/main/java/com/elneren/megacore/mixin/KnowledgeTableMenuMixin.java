/*
 * After EnchantingTableBlock builds its menu provider, this swaps in the provider from
 * KnowledgeTableMenus for the same level and position, so opening the table goes through that
 * provider instead of the vanilla one.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.enchanting.KnowledgeTableMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnchantingTableBlock.class)
public abstract class KnowledgeTableMenuMixin {

    @Inject(method = "getMenuProvider", at = @At("RETURN"), cancellable = true)
    private void megacore$knowledgeMenu(
        BlockState state,
        Level level,
        BlockPos pos,
        CallbackInfoReturnable<MenuProvider> callback
    ) {
        // A null original result is kept, so the substitute only appears where vanilla would have
        // offered a menu at all.
        if (callback.getReturnValue() == null) {
            return;
        }

        // The vanilla provider is discarded, and only the level and position reach
        // KnowledgeTableMenus.
        callback.setReturnValue(KnowledgeTableMenus.provider(level, pos));
    }
}
