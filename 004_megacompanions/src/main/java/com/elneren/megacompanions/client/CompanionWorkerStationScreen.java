/*
 * Draws the client screen for a soul worker station menu, which acts either as a quarry or as a
 * farm. menu.isQuarry picks the mode list, the button layout, the colors and the translation keys
 * throughout. init builds one button per mode, centered in the panel: three columns at one height
 * for the quarry, or two columns in 24-pixel rows for the farm. Each containerTick refreshes the
 * button labels and enabled states from the menu, and a click sends 10 plus the mode index as a
 * container button id. render overlays an outline on the selected mode's button and an underline
 * on the active one. renderLabels shows the installed worker, the upgrade tier, the activity with
 * its progress, and the active versus queued mode.
 */
package com.elneren.megacompanions.client;

import com.elneren.megacompanions.content.SoulFarmMode;
import com.elneren.megacompanions.content.SoulQuarryMode;
import com.elneren.megacompanions.content.SoulWorkerStationMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class CompanionWorkerStationScreen
    extends AbstractContainerScreen<SoulWorkerStationMenu> {

    private static final int PANEL_WIDTH = 286;
    private static final int PANEL_HEIGHT = 260;
    private static final int MODE_GAP = 4;
    private static final int FARM_MODE_WIDTH = 131;
    private static final int QUARRY_MODE_WIDTH = 86;

    /**
     * Holds up to four mode buttons, one written per mode value in init. Entries that are never
     * filled stay null and are skipped by updateButtons and both overlays.
     */
    private final Button[] modeButtons = new Button[4];

    public CompanionWorkerStationScreen(
        SoulWorkerStationMenu menu,
        Inventory inventory,
        Component title
    ) {
        super(menu, inventory, title);
        imageWidth = PANEL_WIDTH;
        imageHeight = PANEL_HEIGHT;
        titleLabelX = 8;
        titleLabelY = 6;
        inventoryLabelX = 44;
        inventoryLabelY = 167;
    }

    @Override
    protected void init() {
        super.init();
        int modeCount = menu.isQuarry()
            ? SoulQuarryMode.values().length
            : SoulFarmMode.values().length;
        int modeWidth = menu.isQuarry()
            ? QUARRY_MODE_WIDTH
            : FARM_MODE_WIDTH;
        int modeColumns = menu.isQuarry() ? 3 : 2;
        // Centers the button grid. For the farm, two 131-pixel columns plus one 4-pixel gap make
        // 266, leaving (286 − 266) / 2 = 10 pixels on each side. For the quarry, 3 × 86 + 2 × 4 is
        // also 266, giving the same margin of 10.
        int modeX = leftPos
            + (imageWidth - modeColumns * modeWidth - MODE_GAP * (modeColumns - 1)) / 2;
        for (int index = 0; index < modeCount; index++) {
            // Copied into an effectively final local so the lambda can capture this iteration's
            // index.
            int modeIndex = index;
            int column = index % modeColumns;
            int row = index / modeColumns;
            int x = modeX + column * (modeWidth + MODE_GAP);
            // Farm rows are index / 2, 24 pixels apart. With four farm modes, indices 2 and 3 land
            // at y 132 and indices 0 and 1 at y 108.
            int y = menu.isQuarry()
                ? topPos + 116
                : topPos + 108 + row * 24;
            // Mode button ids start at 10.
            modeButtons[index] = addRenderableWidget(
                Button.builder(modeButtonName(index), ignored -> press(10 + modeIndex))
                    .bounds(x, y, modeWidth, 20)
                    .build()
            );
        }
        updateButtons();
    }

    @Override
    public void containerTick() {
        super.containerTick();
        updateButtons();
    }

    @Override
    public void render(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        float partialTicks
    ) {
        super.render(graphics, mouseX, mouseY, partialTicks);
        // The overlays are drawn after super.render so they sit on top of the buttons, and before
        // renderTooltip so tooltips stay above them.
        renderSelectedModeOutline(graphics);
        renderActiveModeMarker(graphics);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public void renderBackground(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        float partialTicks
    ) {
        graphics.fill(0, 0, width, height, 0xA8000000);
        renderBg(graphics, partialTicks, mouseX, mouseY);
    }

    @Override
    protected void renderBg(
        GuiGraphics graphics,
        float partialTicks,
        int mouseX,
        int mouseY
    ) {
        // The rail color marks the station kind, brown for quarry and green for farm. It is reused
        // for the border, the top strip, the card stripe and the progress bar.
        int railColor = menu.isQuarry() ? 0xFFB78958 : 0xFF6FA65C;
        graphics.fill(leftPos - 3, topPos - 3,
            leftPos + imageWidth + 3, topPos + imageHeight + 3, railColor);
        graphics.fill(leftPos, topPos,
            leftPos + imageWidth, topPos + imageHeight, 0xFF17151A);
        graphics.fill(leftPos, topPos,
            leftPos + imageWidth, topPos + 3, railColor);

        graphics.fill(leftPos + 8, topPos + 22,
            leftPos + imageWidth - 8, topPos + 98, 0xFF211E25);
        graphics.fill(leftPos + 8, topPos + 22,
            leftPos + 12, topPos + 98, railColor);
        // A one-pixel vertical divider separates the info column from the output area on the
        // right, where renderLabels centers the output title at x 226.
        graphics.fill(leftPos + 178, topPos + 28,
            leftPos + 179, topPos + 92, 0xFF403943);

        graphics.fill(leftPos + 8, topPos + 102,
            leftPos + imageWidth - 8, topPos + 164, 0xFF1D1A20);

        for (Slot slot : menu.slots) {
            drawSlot(graphics, slot.x, slot.y);
        }

        int progress = menu.progressPercent();
        graphics.fill(leftPos + 42, topPos + 88,
            leftPos + 170, topPos + 94, 0xFF302B34);
        // The 128-pixel bar fills in proportion to progressPercent: 50 gives 128 × 50 / 100 = 64
        // pixels. Multiplying before dividing keeps integer precision, and 0 gives a zero-width
        // fill.
        graphics.fill(leftPos + 42, topPos + 88,
            leftPos + 42 + 128 * progress / 100, topPos + 94, railColor);
    }

    @Override
    protected void renderLabels(
        GuiGraphics graphics,
        int mouseX,
        int mouseY
    ) {
        graphics.drawCenteredString(font, title, imageWidth / 2, 7, 0xFFEDE6F0);
        // A null installedDefinition selects the no_seal text. Otherwise the companion's own name
        // key is used.
        Component worker = menu.installedDefinition() == null
            ? Component.translatable("screen.megacompanions.station.no_seal")
            : Component.translatable(menu.installedDefinition().nameKey());
        drawTruncated(graphics, worker, 42, 30, 128, 0xFFE9E5EC);
        // Tier 0 means no upgrade. Any other tier is passed as the translation argument.
        Component upgrade = menu.upgradeTier() == 0
            ? Component.translatable(
                "screen.megacompanions.station.no_upgrade")
            : Component.translatable(
                "screen.megacompanions.station.upgrade",
                menu.upgradeTier());
        graphics.drawString(font, upgrade, 42, 55, 0xFFC8B8D1, false);
        // Until the structure is complete, the structure_incomplete text replaces the activity.
        // Otherwise the activity key, such as working, is appended to the status prefix, with the
        // progress percent as its argument.
        Component activity = menu.structureComplete()
            ? Component.translatable(
                "screen.megacompanions.station.status." + menu.activityKey(),
                menu.progressPercent())
            : Component.translatable(
                "screen.megacompanions.station.status.structure_incomplete");
        // The color comes from activityKey even when the structure-incomplete text is shown.
        drawTruncated(graphics, activity, 42, 78,
            128, activityColor(menu.activityKey()));
        int activeMode = menu.activeModeIndex();
        int selectedMode = menu.selectedModeIndex();
        // Different active and selected indices mean a change is queued, and both names appear.
        // For example, active 0 with selected 2 gives the mode_queued text naming both modes.
        Component modeName = activeMode == selectedMode
            ? Component.translatable(
                "screen.megacompanions.station.mode_current",
                modeName(activeMode))
            : Component.translatable(
                "screen.megacompanions.station.mode_queued",
                modeName(activeMode), modeName(selectedMode));
        graphics.drawCenteredString(font, modeName,
            imageWidth / 2, 97, 0xFF79D4E6);
        graphics.drawCenteredString(font,
            Component.translatable(menu.isQuarry()
                ? "screen.megacompanions.quarry.output"
                : "screen.megacompanions.farm.output"),
            226, 29, 0xFFB9AFBE);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX,
            inventoryLabelY, 0xFFB9AFBE, false);
    }

    /**
     * A button is clickable only when the player can manage the station, the structure is
     * complete, and its mode is not already selected. Labels are reset on each refresh because
     * modeButtonName depends on the selection and the unlock state.
     */
    private void updateButtons() {
        for (int index = 0; index < modeButtons.length; index++) {
            if (modeButtons[index] == null) {
                continue;
            }
            modeButtons[index].active = menu.canManageStation()
                && menu.structureComplete()
                && index != menu.selectedModeIndex();
            modeButtons[index].setMessage(modeButtonName(index));
        }
    }

    private void press(
        int buttonId
    ) {
        if (minecraft == null || minecraft.gameMode == null) {
            return;
        }
        minecraft.gameMode.handleInventoryButtonClick(
            menu.containerId,
            buttonId
        );
    }

    /**
     * Indexes the mode enum's values() directly, so mode must lie within that enum's range.
     */
    private Component modeName(
        int mode
    ) {
        String key = menu.isQuarry()
            ? SoulQuarryMode.values()[mode].key()
            : SoulFarmMode.values()[mode].key();
        return Component.translatable(
            menu.isQuarry()
                ? "screen.megacompanions.quarry.mode." + key
                : "screen.megacompanions.farm.mode." + key
        );
    }

    /**
     * The selected mode always shows the mode_selected wrapper, even if it is locked. Only farm
     * modes check modeUnlocked; quarry modes skip the unlock check.
     */
    private Component modeButtonName(
        int mode
    ) {
        Component name = modeName(mode);
        if (mode == menu.selectedModeIndex()) {
            return Component.translatable(
                "screen.megacompanions.station.mode_selected",
                name
            );
        }
        if (!menu.isQuarry() && !menu.modeUnlocked(mode)) {
            return Component.translatable(
                "screen.megacompanions.station.mode_requires_sample",
                name
            );
        }
        return name;
    }

    private void renderSelectedModeOutline(
        GuiGraphics graphics
    ) {
        int selectedMode = menu.selectedModeIndex();
        // Skips a selected index that has no button, such as a negative index or one past the
        // buttons that were created.
        if (selectedMode < 0
            || selectedMode >= modeButtons.length
            || modeButtons[selectedMode] == null) {
            return;
        }
        Button button = modeButtons[selectedMode];
        int color = menu.isQuarry()
            ? 0xFFFFC46B
            : 0xFF9BDF78;
        int left = button.getX() - 2;
        int top = button.getY() - 2;
        int right = button.getX() + button.getWidth() + 2;
        int bottom = button.getY() + button.getHeight() + 2;
        // Four 2-pixel strips frame the button 2 pixels outside its bounds. The side strips are
        // trimmed by 2 at each end so the corners are not filled twice.
        graphics.fill(left, top, right, top + 2, color);
        graphics.fill(left, bottom - 2, right, bottom, color);
        graphics.fill(left, top + 2, left + 2, bottom - 2, color);
        graphics.fill(right - 2, top + 2, right, bottom - 2, color);
    }

    private void renderActiveModeMarker(
        GuiGraphics graphics
    ) {
        int activeMode = menu.activeModeIndex();
        if (activeMode < 0
            || activeMode >= modeButtons.length
            || modeButtons[activeMode] == null) {
            return;
        }
        Button button = modeButtons[activeMode];
        // A 2-pixel line, inset 4 pixels from each side and ending 2 pixels above the button's
        // bottom, marks the running mode. It uses the same cyan as the mode line in renderLabels.
        int left = button.getX() + 4;
        int right = button.getX() + button.getWidth() - 4;
        int bottom = button.getY() + button.getHeight() - 2;
        graphics.fill(left, bottom - 2, right, bottom, 0xFF79D4E6);
    }

    private void drawSlot(
        GuiGraphics graphics,
        int x,
        int y
    ) {
        graphics.fill(leftPos + x - 1, topPos + y - 1,
            leftPos + x + 17, topPos + y + 17, 0xFF4D4652);
        graphics.fill(leftPos + x, topPos + y,
            leftPos + x + 16, topPos + y + 16, 0xFF100E12);
    }

    private void drawTruncated(
        GuiGraphics graphics,
        Component text,
        int x,
        int y,
        int maxWidth,
        int color
    ) {
        String truncated = font.plainSubstrByWidth(
            text.getString(), maxWidth);
        graphics.drawString(font, truncated, x, y, color, false);
    }

    /**
     * Working and completed map to green, and starting and moving to amber. Every other key,
     * including ones not listed here, falls to red.
     */
    private static int activityColor(
        String activity
    ) {
        return switch (activity) {
            case "working",
                "completed" -> 0xFF88D47B;
            case "starting",
                "moving" -> 0xFFF0C66F;
            default -> 0xFFE37B75;
        };
    }
}
