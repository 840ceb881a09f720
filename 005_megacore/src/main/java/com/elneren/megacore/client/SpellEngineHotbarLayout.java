package com.elneren.megacore.client;

/**
 * Where the spell hotbar row sits on the HUD. Spell Engine's own row is hidden, so its place is the
 * row directly above the item hotbar, centred on the screen, the same row the technique HUD uses.
 */
public final class SpellEngineHotbarLayout {
    private SpellEngineHotbarLayout() {
    }

    /**
     * The centre of the row. For example, a 427x240 GUI gives (213.5, 204): 240 - 22 - 3 - 11.
     */
    public static ContextualControlHudLayout.Anchor currentAnchor(int guiWidth, int guiHeight) {
        float top = guiHeight - ClassTechniqueHudOverlay.ITEM_HOTBAR_HEIGHT - ClassTechniqueHudOverlay.HOTBAR_GAP
                - ClassTechniqueHudOverlay.SLOT_SIZE;
        return new ContextualControlHudLayout.Anchor(guiWidth / 2.0F, top + ClassTechniqueHudOverlay.SLOT_SIZE / 2.0F);
    }
}
