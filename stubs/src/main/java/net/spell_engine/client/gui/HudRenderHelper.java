// Stand-in for Spell Engine's HUD helper: its render entry point and hotbar key view model.
package net.spell_engine.client.gui;

public class HudRenderHelper {
    /** Draws Spell Engine's HUD; the project cancels this, so it draws nothing of its own here. */
    public static void render(net.minecraft.client.gui.GuiGraphics graphics, float tickDelta, boolean config) {
    }

    public static class SpellHotBarWidget {
        /** How a key binding is shown on the spell hotbar: its label, and an icon when Spell Engine has one. */
        public record KeyBindingViewModel(String label, Drawable drawable) {
            /** Keys get their translated name; no key icons are bundled here, so drawable is null. */
            public static KeyBindingViewModel from(net.minecraft.client.KeyMapping key) {
                return new KeyBindingViewModel(key.getTranslatedKeyMessage().getString(), null);
            }
        }
    }
}
