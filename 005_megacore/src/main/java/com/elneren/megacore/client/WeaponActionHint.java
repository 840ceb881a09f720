/*
 * Maps a held stack to the key hint shown for it. action decides whether the stack counts as a
 * weapon and, if so, whether it shoots or attacks; key turns that into the use or attack binding;
 * label turns a binding into text.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.skills.SkillHotbarContext;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;

/**
 * Chooses which key hint to show for a weapon: the use key for projectile
 * weapons, the attack key otherwise.
 */
public final class WeaponActionHint {
    public enum Action { NONE, ATTACK, SHOOT }

    private WeaponActionHint() {
    }

    public static Action action(ItemStack weapon) {
        // SkillHotbarContext decides what counts as a weapon; anything it rejects gets no hint at
        // all.
        if (!SkillHotbarContext.weapon(weapon)) return Action.NONE;
        return weapon.getItem() instanceof ProjectileWeaponItem ? Action.SHOOT : Action.ATTACK;
    }

    public static KeyMapping key(Action action, KeyMapping attack, KeyMapping use) {
        // NONE and ATTACK both fall back to the attack binding, so a caller that needs to hide the
        // hint for NONE must check that itself.
        return action == Action.SHOOT ? use : attack;
    }

    public static Component label(KeyMapping key) {
        // The three mouse buttons are matched by their saved key name to get their own HUD
        // strings; every other binding is labelled by ClassTechniqueHudOverlay.
        return switch (key.saveString()) {
            case "key.mouse.left" -> Component.translatable("hud.megacore.weapon_mouse_left");
            case "key.mouse.right" -> Component.translatable("hud.megacore.weapon_mouse_right");
            case "key.mouse.middle" -> Component.translatable("hud.megacore.weapon_mouse_middle");
            default -> ClassTechniqueHudOverlay.physicalKeyLabel(key);
        };
    }
}
