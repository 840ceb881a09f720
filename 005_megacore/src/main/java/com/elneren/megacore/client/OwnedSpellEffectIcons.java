/*
 * Registers client rendering overrides on the mod event bus for the HUNTERS_MARK and
 * HUNTERS_MARK_STASH effects. Both in inventory effect lists and in the HUD, these effects are
 * drawn with the hunters_mark skill icon in place of the default effect sprite.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.archery.ArcheryContent;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** Draws the hunter's mark effects with the owned skill icon. */
public final class OwnedSpellEffectIcons {
    private OwnedSpellEffectIcons() {}

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterClientExtensionsEvent event) -> event.registerMobEffect(new IClientMobEffectExtensions() {
            @Override public boolean renderInventoryIcon(MobEffectInstance effect,
                    EffectRenderingInventoryScreen<?> screen, GuiGraphics graphics,
                    int x, int y, int blitOffset) {
                // Draws the icon at 16 pixels, one pixel into the slot. draw returns true because
                // its fixed id passes the checks in OwnedSkillIcons.render.
                return draw(graphics, x + 1, y + 1);
            }

            @Override public boolean renderGuiIcon(MobEffectInstance effect, Gui gui,
                    GuiGraphics graphics, int x, int y, float z, float alpha) {
                // The HUD's alpha is applied through the shader colour and reset to opaque
                // afterwards, so later GUI drawing is not faded.
                graphics.setColor(1f, 1f, 1f, alpha);
                final boolean handled = draw(graphics, x + 1, y + 1);
                graphics.setColor(1f, 1f, 1f, 1f);
                return handled;
            }

            private boolean draw(GuiGraphics graphics, int x, int y) {
                return OwnedSkillIcons.render(graphics,
                        ResourceLocation.parse("megacore:skill_icon/hunters_mark"),
                        x, y, 16, true);
            }
        }, ArcheryContent.HUNTERS_MARK, ArcheryContent.HUNTERS_MARK_STASH));
    }
}
