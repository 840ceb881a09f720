/*
 * Keeps one shared variant index for JEI's recipe screen and lets callers pick an element from any
 * list with it. register must be called once to attach the three screen listeners. Opening the
 * recipe screen resets the index to 0, Alt plus a mouse scroll steps it by one, and every frame a
 * translated hint is drawn centred along the bottom edge. The screen is recognised by its class
 * name alone, so no JEI type is needed here.
 */
package com.elneren.megacore.client.jei;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class JeiRecipeVariants {
    /**
     * Unbounded and may go negative; selected wraps it into range, so it is never clamped here.
     */
    private static int index;

    private JeiRecipeVariants() {
    }

    /**
     * floorMod keeps the pick in range for negative indexes: with index -1 and three choices,
     * floorMod(-1, 3) is 2, so the last choice is chosen. A null element yields an empty Optional,
     * as an empty list does.
     */
    public static <T> Optional<T> selected(List<T> choices) {
        return choices.isEmpty()
                ? Optional.empty()
                : Optional.ofNullable(choices.get(Math.floorMod(index, choices.size())));
    }

    public static void step(int direction) {
        // signum limits each call to one step, whatever the magnitude passed.
        index += Integer.signum(direction);
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(JeiRecipeVariants::scroll);
        NeoForge.EVENT_BUS.addListener(JeiRecipeVariants::render);
        NeoForge.EVENT_BUS.addListener(JeiRecipeVariants::opened);
    }

    private static boolean isRecipeScreen(Screen screen) {
        return screen != null && screen.getClass().getName().equals("mezz.jei.gui.recipes.RecipesGui");
    }

    private static void opened(ScreenEvent.Opening event) {
        if (isRecipeScreen(event.getNewScreen())) index = 0;
    }

    private static void scroll(ScreenEvent.MouseScrolled.Pre event) {
        if (isRecipeScreen(event.getScreen()) && Screen.hasAltDown() && event.getScrollDeltaY() != 0) {
            step(event.getScrollDeltaY() > 0 ? 1 : -1);
            // Cancelling the Pre event stops the screen from also handling this scroll.
            event.setCanceled(true);
        }
    }

    private static void render(ScreenEvent.Render.Post event) {
        if (!isRecipeScreen(event.getScreen())) return;
        Font font = Minecraft.getInstance().font;
        MutableComponent hint = Component.translatable("gui.megacore.recipe_variants");
        // Wraps the hint to the screen width less 16 pixels; max(1, …) keeps the width positive on
        // very narrow screens.
        List<FormattedCharSequence> lines = font.split(hint, Math.max(1, event.getScreen().width - 16));
        // Each wrapped line takes 10 pixels, so the block ends 3 pixels above the bottom: two
        // lines on a 240-high screen start at y = 240 - 3 - 20 = 217.
        int y = event.getScreen().height - 3 - lines.size() * 10;
        for (FormattedCharSequence line : lines) {
            event.getGuiGraphics().drawString(font, line, (event.getScreen().width - font.width(line)) / 2, y, 0xFFF0D9A0);
            y += 10;
        }
    }
}
