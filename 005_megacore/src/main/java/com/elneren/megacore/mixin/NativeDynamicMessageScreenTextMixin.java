/*
 * Replaces Component.literal calls inside four MessageScreen constructors with
 * NativeDynamicText.localize, passing the screen's class name and the literal string. Each
 * redirect names one constructor descriptor and one literal ordinal. The constructor taking a
 * Consumer and a DataBindingComponent has two literals, which are redirected separately as
 * ordinals 0 and 1. With require = 1 and allow = 1, each redirect must match exactly one call
 * site, so a changed constructor makes mixin application fail instead of leaving text unlocalized.
 * @Pseudo lets the mixin name its target only by string.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.text.NativeDynamicText;

import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Localizes the literal message lines built by Epic Fight's MessageScreen constructors. */
@Pseudo
@Mixin(targets = "yesman.epicfight.client.gui.datapack.screen.MessageScreen", remap = false)
public abstract class NativeDynamicMessageScreenTextMixin {

	/**
	 * Ordinal 0 is the first Component.literal call in this constructor. The handler receives the
	 * string that literal would have received and must return a MutableComponent in its place.
	 */
	@Redirect(
			method = "<init>(Ljava/lang/String;Ljava/lang/String;Lnet/minecraft/client/gui/screens/Screen;Lnet/minecraft/client/gui/components/Button$OnPress;II)V",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;",
					ordinal = 0),
			require = 1, allow = 1, remap = false
	)
	private static MutableComponent megacore$dynamicText0(String name) {
		// Every handler passes the same class-name string together with the original literal text.
		return NativeDynamicText.localize("yesman.epicfight.client.gui.datapack.screen.MessageScreen", name);
	}

	/**
	 * This overload adds a second Button.OnPress; again only its first literal call is redirected.
	 */
	@Redirect(
			method = "<init>(Ljava/lang/String;Ljava/lang/String;Lnet/minecraft/client/gui/screens/Screen;Lnet/minecraft/client/gui/components/Button$OnPress;Lnet/minecraft/client/gui/components/Button$OnPress;II)V",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;",
					ordinal = 0),
			require = 1, allow = 1, remap = false
	)
	private static MutableComponent megacore$dynamicText1(String name) {
		return NativeDynamicText.localize("yesman.epicfight.client.gui.datapack.screen.MessageScreen", name);
	}

	/**
	 * Unlike the two overloads above, this one takes its second argument as a Component; ordinal 0
	 * still means the first literal call in its body.
	 */
	@Redirect(
			method = "<init>(Ljava/lang/String;Lnet/minecraft/network/chat/Component;Lnet/minecraft/client/gui/screens/Screen;Lnet/minecraft/client/gui/components/Button$OnPress;Lnet/minecraft/client/gui/components/Button$OnPress;II)V",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;",
					ordinal = 0),
			require = 1, allow = 1, remap = false
	)
	private static MutableComponent megacore$dynamicText2(String name) {
		return NativeDynamicText.localize("yesman.epicfight.client.gui.datapack.screen.MessageScreen", name);
	}

	@Redirect(
			method = "<init>(Ljava/lang/String;Ljava/lang/String;Lnet/minecraft/client/gui/screens/Screen;Ljava/util/function/Consumer;Lnet/minecraft/client/gui/components/Button$OnPress;Lyesman/epicfight/client/gui/datapack/widgets/DataBindingComponent;II)V",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;",
					ordinal = 0),
			require = 1, allow = 1, remap = false
	)
	private static MutableComponent megacore$dynamicText3(String name) {
		return NativeDynamicText.localize("yesman.epicfight.client.gui.datapack.screen.MessageScreen", name);
	}

	/**
	 * Same constructor as the previous redirect; ordinal 1 picks its second literal call, so both
	 * of its literal strings go through localize.
	 */
	@Redirect(
			method = "<init>(Ljava/lang/String;Ljava/lang/String;Lnet/minecraft/client/gui/screens/Screen;Ljava/util/function/Consumer;Lnet/minecraft/client/gui/components/Button$OnPress;Lyesman/epicfight/client/gui/datapack/widgets/DataBindingComponent;II)V",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/network/chat/Component;literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;",
					ordinal = 1),
			require = 1, allow = 1, remap = false
	)
	private static MutableComponent megacore$dynamicText4(String name) {
		return NativeDynamicText.localize("yesman.epicfight.client.gui.datapack.screen.MessageScreen", name);
	}

}
