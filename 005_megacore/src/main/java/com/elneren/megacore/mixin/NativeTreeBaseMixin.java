package com.elneren.megacore.mixin;

import com.elneren.megacore.tree.NativeTreeChop;
import com.elneren.megacore.tree.TreeIndex;
import com.elneren.megacore.tree.TreeProvenance;

import ht.treechop.common.chop.LazyTreeData;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After TreeChop builds a tree base, keeps only the blocks that belong to the chopped tree;
 * when no known tree is at the chopped position, the base is emptied.
 */
@Mixin(value = LazyTreeData.class, remap = false)
abstract class NativeTreeBaseMixin {

    @Shadow private Set<BlockPos> base;

    /**
     * TAIL so TreeChop has finished filling base before it is filtered.
     */
    @Inject(method = "makeTreeBase", at = @At("TAIL"))
    private void megacore$boundChoppedBase(Level world, BlockPos chopped, CallbackInfo callback) {
        // Client-side levels keep the base exactly as TreeChop built it.
        if (!(world instanceof ServerLevel level)) return;
        final TreeIndex.Tree tree = TreeProvenance.at(level, chopped);
        // With no known tree at the chopped position, the base is empty rather than TreeChop's.
        if (tree == null) {
            base.clear();
            return;
        }
        // Any position belongs() rejects is dropped, so the base never reaches past the tree found
        // here.
        base.removeIf(pos -> !NativeTreeChop.belongs(level, tree, pos));
    }
}
