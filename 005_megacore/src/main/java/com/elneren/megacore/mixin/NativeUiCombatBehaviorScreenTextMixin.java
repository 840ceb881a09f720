/*
 * Redirects the first Component.literal call in CombatBehaviorScreen's constructor. The animation
 * label key becomes a translatable component, and any other string stays a literal as before.
 */
package com.elneren.megacore.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Translates the animation label in Epic Fight's combat-behavior datapack screen. */
@Pseudo
@Mixin(targets = "yesman.epicfight.client.gui.datapack.screen.CombatBehaviorScreen", remap = false)
public abstract class NativeUiCombatBehaviorScreenTextMixin {

	@Redirect(
			method = "<init>(Lnet/minecraft/client/gui/screens/Screen;Lnet/minecraft/nbt/CompoundTag;Lyesman/epicfight/api/asset/AssetAccessor;Lyesman/epicfight/api/asset/AssetAccessor;Z)V",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;",
					ordinal = 0),
			require = 1, allow = 1, remap = false
	)
	private static MutableComponent megacore$nativeText0(String name) {
		// Only an exact string match is translated. Because only ordinal 0 is redirected, with
		// require and allow at 1, every other literal in the constructor is untouched.
		return name.equals("datapack_edit.mob_patch.combat_behavior.animation") ? Component.translatable("native.megacore.ui.8f59f1081340") : Component.literal(name);
	}

}
