package com.elneren.megacore.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;

/**
 * The key that triggers each slot of the spell hotbar. The slots are driven by the class skill
 * keys; a skill key the player unbound falls back to the vanilla hotbar key of the same slot.
 */
public final class SpellEngineHotbarKeyMappings {
    private SpellEngineHotbarKeyMappings() {
    }

    /** Slot indexes outside the skill row are clamped, as ClientEvents.classSkillMapping does. */
    public static KeyMapping resolve(Options options, int slot) {
        KeyMapping skill = ClientEvents.classSkillMapping(slot);
        if (skill.isUnbound() && slot >= 0 && slot < options.keyHotbarSlots.length) {
            return options.keyHotbarSlots[slot];
        }
        return skill;
    }
}
