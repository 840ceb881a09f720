/*
 * Within getDisplayName of each listed nested class, every Component.literal call is swapped for
 * NativeHabitatText.localize on the same string. These classes belong to items, blocks, entities
 * and click procedures across several mods, so their titles come from the localizer instead of
 * fixed text. This mirrors the block-entity variant but only touches getDisplayName, since these
 * classes are not redirected for getDefaultName.
 */
package com.elneren.megabic.mixin;

import com.elneren.megabic.habitat.NativeHabitatText;

import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = {
        "net.mcreator.desertsanddunes.item.DesertGuideBookItem$1",
        "net.mcreator.desertsanddunes.block.AlchemyTableBlock$1",
        "net.mcreator.pinguin.item.PodsumokItem$1",
        "net.mcreator.pinguin.entity.AskimosTraderEntity$2",
        "net.mcreator.pinguin.entity.IslEntity$3", "net.mcreator.pinguin.entity.FisherEntity$3",
        "net.mcreator.pinguin.procedures.BuildblockPriShchielchkiePKMPoBlokuProcedure$1",
        "net.mcreator.pinguin.procedures.Sund1PriShchielchkiePKMPoBlokuProcedure$1",
        "net.mcreator.desertsanddunes.procedures.DGBLeftArrowclickedProcedure$1",
        "net.mcreator.desertsanddunes.procedures.DGBLeftArrowclickedProcedure$2",
        "net.mcreator.desertsanddunes.procedures.DGBLeftArrowclickedProcedure$3",
        "net.mcreator.desertsanddunes.procedures.DGBLeftArrowclickedProcedure$4",
        "net.mcreator.desertsanddunes.procedures.DGBLeftArrowclickedProcedure$5",
        "net.mcreator.desertsanddunes.procedures.DGBLeftArrowclickedProcedure$6",
        "net.mcreator.desertsanddunes.procedures.DGBLeftArrowclickedProcedure$7",
        "net.mcreator.desertsanddunes.procedures.DGBRightArrowclickedProcedure$1",
        "net.mcreator.desertsanddunes.procedures.DGBRightArrowclickedProcedure$2",
        "net.mcreator.desertsanddunes.procedures.DGBRightArrowclickedProcedure$3",
        "net.mcreator.desertsanddunes.procedures.DGBRightArrowclickedProcedure$4",
        "net.mcreator.desertsanddunes.procedures.DGBRightArrowclickedProcedure$5",
        "net.mcreator.desertsanddunes.procedures.DGBRightArrowclickedProcedure$6",
        "net.mcreator.desertsanddunes.procedures.DGBRightArrowclickedProcedure$7"
}, remap = false)
public abstract class NativeHabitatGetDisplayNameTextMixin {
    // Without an ordinal, every literal call in getDisplayName is redirected. A title built from
    // several literal pieces gets each piece localized on its own. require = 1 fails loading if no
    // matching call is found.
    @Redirect(method = "getDisplayName", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;"),
            require = 1, remap = false)
    private MutableComponent megabic$nativeText(String text) {
        // The string passed to literal is forwarded unchanged; which component comes back is
        // decided entirely inside localize.
        return NativeHabitatText.localize(text);
    }
}
