/*
 * Inside getDefaultName and getDisplayName of the listed block-entity classes, each
 * Component.literal call is replaced by NativeHabitatText.localize applied to the same string. The
 * names those methods return are therefore built by the localizer rather than from the hard-coded
 * text.
 */
package com.elneren.megabic.mixin;

import com.elneren.megabic.habitat.NativeHabitatText;

import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Targets are given as strings with remap = false, so the names are used exactly as written.
 */
@Pseudo
@Mixin(targets = {
        "net.mcreator.desertsanddunes.block.entity.AlchemyTableBlockEntity",
        "net.mcreator.desertsanddunes.block.entity.RedSandstoneFatigueTrapBlockEntity",
        "net.mcreator.desertsanddunes.block.entity.SandstoneFatigueTrapBlockEntity",
        "net.mcreator.pinguin.block.entity.Sund1BlockEntity",
        "net.mcreator.pinguin.block.entity.Yiefpu2BlockEntity",
        "net.mcreator.pinguin.block.entity.Mstage1BlockEntity",
        "net.mcreator.borninchaosv.block.entity.PuddleofintoxicationBlockEntity",
        "net.mcreator.borninchaosv.block.entity.PuddleofStimulationBlockEntity",
        "net.mcreator.borninchaosv.block.entity.DarkIceBlockEntity",
        "net.mcreator.borninchaosv.block.entity.FelSoilDestructibleBlockEntity",
        "net.unusual.block_factorys_bosses.block.entity.PrisonDoorBlockEntity",
        "net.unusual.block_factorys_bosses.block.entity.RustyPrisonDoorBlockEntity"
}, remap = false)
public abstract class NativeHabitatGetDefaultNameGetDisplayNameTextMixin {
    // A single handler serves both method names, and every literal call in them is replaced, not
    // just the first. require = 1 fails loading if no matching call is found.
    @Redirect(method = {"getDefaultName", "getDisplayName"}, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;"),
            require = 1, remap = false)
    private MutableComponent megabic$nativeText(String text) {
        // The literal's string is localize's only input, and whatever it returns becomes the
        // component the name method goes on to use.
        return NativeHabitatText.localize(text);
    }
}
