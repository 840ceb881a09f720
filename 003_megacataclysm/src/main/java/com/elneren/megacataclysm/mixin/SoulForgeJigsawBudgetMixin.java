package com.elneren.megacataclysm.mixin;

import com.elneren.megacataclysm.worldgen.SoulForgeJigsawBudgetScope;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Deque;
import java.util.List;

import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Holds Cataclysm jigsaw assembly to the Soul Forge budget while a budget scope is open: each
 * placed piece and each piece queued for expansion is counted before it is added (outside a scope
 * the hooks do nothing).
 */
@Mixin(targets = "com.github.L_Ender.cataclysm.structures.jisaw.CataclysmJigsawManager", remap = false)
public abstract class SoulForgeJigsawBudgetMixin {
    @WrapOperation(
            method = "*",
            at = @At(value = "INVOKE", target = "Ljava/util/List;add(Ljava/lang/Object;)Z"),
            require = 0,
            remap = false)
    private static boolean megacataclysm$budgetPiece(List<Object> pieces, Object element, Operation<Boolean> original) {
        if (element instanceof PoolElementStructurePiece) {
            SoulForgeJigsawBudgetScope.beforePieceAdded(pieces.size());
        }
        return original.call(pieces, element);
    }

    @WrapOperation(
            method = "*",
            at = @At(value = "INVOKE", target = "Ljava/util/Deque;addLast(Ljava/lang/Object;)V"),
            require = 0,
            remap = false)
    private static void megacataclysm$budgetPendingPiece(Deque<Object> pending, Object element, Operation<Void> original) {
        SoulForgeJigsawBudgetScope.beforePendingPieceAdded(pending.size());
        original.call(pending, element);
    }
}
