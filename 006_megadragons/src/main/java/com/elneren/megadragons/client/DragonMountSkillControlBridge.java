/*
 * Chooses the key mapping for each dragon action. On an eligible mount it uses the resolved hotbar
 * mapping for slots 0, 1 and 2; otherwise it falls back to the Ice and Fire mappings. It also
 * reports when a hotbar slot press coincides with such a contextual key.
 */
package com.elneren.megadragons.client;

import com.iafenvoy.iceandfire.registry.IafKeyMappings;
import com.elneren.megacore.client.SpellEngineHotbarKeyMappings;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class DragonMountSkillControlBridge {
  static final int ATTACK_SLOT = 0;
  static final int BREATH_SLOT = 1;
  static final int DESCEND_SLOT = 2;

  private DragonMountSkillControlBridge() {
  }

  public static KeyMapping attackKey() {
    return contextualKey(ATTACK_SLOT, IafKeyMappings.DRAGON_STRIKE);
  }

  public static KeyMapping breathKey() {
    return contextualKey(BREATH_SLOT, IafKeyMappings.DRAGON_BREATH);
  }

  public static KeyMapping descendKey() {
    return contextualKey(DESCEND_SLOT, IafKeyMappings.DRAGON_DOWN);
  }

  public static boolean suppressesHotbarSelection(Minecraft minecraft, int requestedSlot) {
    // Only slots 0 to DESCEND_SLOT are checked; this range also keeps the index into
    // keyHotbarSlots valid.
    if (!DragonMountControlHints.eligibleMount(minecraft) || requestedSlot < 0
        || requestedSlot > DESCEND_SLOT) {
      return false;
    }
    KeyMapping contextual = SpellEngineHotbarKeyMappings.resolve(minecraft.options, requestedSlot);
    KeyMapping vanillaHotbar = minecraft.options.keyHotbarSlots[requestedSlot];
    // The result is true only when the contextual key is bound, shares its key with the vanilla
    // hotbar slot, and is held down.
    return !contextual.isUnbound() && contextual.same(vanillaHotbar) && contextual.isDown();
  }

  private static KeyMapping contextualKey(int slot, KeyMapping fallback) {
    // This reads the global client instance, not a passed one, so the key depends on the current
    // riding state each time it is called.
    Minecraft minecraft = Minecraft.getInstance();
    return DragonMountControlHints.eligibleMount(minecraft)
        ? SpellEngineHotbarKeyMappings.resolve(minecraft.options, slot)
        : fallback;
  }
}
