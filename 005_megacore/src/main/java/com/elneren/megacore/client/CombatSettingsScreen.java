/*
 * A two-column options screen that edits the shared CombatClientSettings object in place and saves
 * it after every change. The toggle and slider helpers build widgets that close over a read and
 * write pair for one field, so each widget changes exactly one setting. Rows are 20 px apart, with
 * the left column at x and the right column at x + columnWidth + 6. Players with permission level
 * 2 also get a button that opens the data editor.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.text.SafeTranslation;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.ControlsScreen;
import net.minecraft.network.chat.Component;

public final class CombatSettingsScreen extends SharpInWorldScreen {
    private final Screen parent;
    /**
     * Set at each init before any helper runs, because toggle and slider read it for their widths.
     */
    private int columnWidth;
    public CombatSettingsScreen(Screen parent) { super(Component.translatable("screen.megacore.combat_settings")); this.parent = parent; }
    @Override protected OwnedScreenFrame.Spec frameSpec() { return OwnedScreenFrame.Spec.centered(380, 240, 280, 160, 30); }
    @Override protected void initFrameContents() {
        CombatClientSettings s = CombatClientSettings.get(); OwnedScreenFrame.Rect rect = frame().content(); int y = rect.top(), x = rect.left();
        // Halves the content width after a 6 px gap. For example, 300 px gives 147 per column, and
        // the right column starts at x + 153.
        columnWidth = (rect.width() - 6) / 2;
        toggle(x, y, "first_person", () -> s.animatedFirstPerson, value -> s.animatedFirstPerson = value);
        toggle(x + columnWidth + 6, y, "body", () -> s.firstPersonBody, value -> s.firstPersonBody = value); y += 20;
        toggle(x, y, "trails", () -> s.trails, value -> s.trails = value);
        toggle(x + columnWidth + 6, y, "camera", () -> s.cameraAction, value -> s.cameraAction = value); y += 20;
        toggle(x, y, "fall", () -> s.fallAnimation, value -> s.fallAnimation = value);
        toggle(x + columnWidth + 6, y, "lock", () -> s.lockTurnsCamera, value -> s.lockTurnsCamera = value); y += 20;
        toggle(x, y, "aim", () -> s.aimCamera, value -> s.aimCamera = value);
        toggle(x + columnWidth + 6, y, "hold_guard", () -> s.holdGuard, value -> s.holdGuard = value); y += 20;
        // The aim offsets range from -2 to 2, zoom from 0 to 3, and turn smoothing from 0.01 to 1.
        // The lower bound keeps smoothing above zero.
        slider(x, y, "aim_horizontal", s.aimHorizontal, -2, 2, v -> s.aimHorizontal = v);
        slider(x + columnWidth + 6, y, "aim_vertical", s.aimVertical, -2, 2, v -> s.aimVertical = v); y += 20;
        slider(x, y, "aim_zoom", s.aimZoom, 0, 3, v -> s.aimZoom = v);
        slider(x + columnWidth + 6, y, "turn_smoothing", s.turnSmoothing, 0.01F, 1, v -> s.turnSmoothing = v); y += 20;
        toggle(x, y, "debug", () -> s.debugHitboxes, value -> s.debugHitboxes = value);
        // Sits one row below the debug toggle in the left column, level with Back.
        if (minecraft.player != null && minecraft.player.hasPermissions(2)) addRenderableWidget(Button.builder(Component.translatable("screen.megacore.combat_editor"), b -> minecraft.setScreen(new CombatDataEditorScreen(this))).bounds(x, y + 20, columnWidth, 18).build());
        // Placed on the same row as the debug toggle, in the right column.
        addRenderableWidget(Button.builder(Component.translatable("options.controls"), b -> minecraft.setScreen(new ControlsScreen(this, minecraft.options))).bounds(x + columnWidth + 6, y, columnWidth, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose()).bounds(x + columnWidth + 6, y + 20, columnWidth, 18).build());
    }
    /**
     * The slider position is (value - min) / (max - min), and it maps back as min + position *
     * (max - min). For example, aimZoom 1.5 on 0 to 3 starts at 0.5. The initializer block sets
     * the label once at creation. The label uses Locale.ROOT, so the number always shows a dot as
     * the decimal separator. Every move writes the value and saves.
     */
    private void slider(int x, int y, String id, float value, float min, float max, Consumer<Float> write) { addRenderableWidget(new AbstractSliderButton(x, y, columnWidth, 18, Component.empty(), (value - min) / (max - min)) { { updateMessage(); } @Override protected void updateMessage() { setMessage(SafeTranslation.component("option.megacore.combat." + id).append(": " + String.format(Locale.ROOT, "%.2f", min + this.value * (max - min)))); } @Override protected void applyValue() { write.accept((float) (min + this.value * (max - min))); CombatClientSettings.save(); } }); }
    private void toggle(int x, int y, String id, BooleanSupplier read, Consumer<Boolean> write) {
        // The new value is the negation of what the supplier reads now, and the label is rebuilt
        // after the write, so the button always shows the stored value.
        String key = "option.megacore.combat." + id; addRenderableWidget(Button.builder(label(key, read.getAsBoolean()), b -> { write.accept(!read.getAsBoolean()); b.setMessage(label(key, read.getAsBoolean())); CombatClientSettings.save(); }).bounds(x, y, columnWidth, 18).build());
    }
    /**
     * Builds a label such as "name: On" from the option key and the vanilla on and off keys.
     */
    private static Component label(String key, boolean value) { return SafeTranslation.component(key).append(": ").append(SafeTranslation.component(value ? "options.on" : "options.off")); }
    /**
     * Nothing to draw here, because every element is a widget.
     */
    @Override protected void renderFrameContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
    @Override public void onClose() { minecraft.setScreen(parent); }
}
