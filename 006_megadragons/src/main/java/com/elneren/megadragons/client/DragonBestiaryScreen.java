/*
 * Renders a bestiary screen with collection tabs in the header: a built-in dragon collection of
 * six fixed dragons, plus any number of generic collections read from ClientBestiaryState. Dragon
 * encounters come from a bitmask and dragon defeats from a count, both read from
 * DragonBestiaryClient on every frame. Each collection shows a scrollable list of rows on the left
 * and a detail pane on the right with a portrait, wrapped text and a progress footer.
 * initFrameContents builds the tab and back buttons, places the tabs horizontally using a scroll
 * offset, then checks the selection and clamps the list scroll. Clicks select a row by its
 * vertical position, and wheel input scrolls the tabs when over the header or the rows when over
 * the list.
 */
package com.elneren.megadragons.client;

import com.elneren.megacore.client.ClientBestiaryState;
import com.elneren.megacore.client.OwnedScreenFrame;
import com.elneren.megacore.client.SharpInWorldScreen;
import com.elneren.megacore.network.BestiarySyncPayload;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public final class DragonBestiaryScreen extends SharpInWorldScreen {
    /**
     * The atlas is 1536 by 1024 with 512-pixel cells, so it holds 3 columns by 2 rows, giving six
     * cells for the six DRAGON_IDS.
     */
    private static final ResourceLocation PORTRAITS = ResourceLocation.fromNamespaceAndPath("megadragons", "textures/gui/dragon_bestiary_portraits.png");
    private static final String DRAGON_COLLECTION = "megadragons:dragons";
    private static final int ATLAS_WIDTH = 1536;
    private static final int ATLAS_HEIGHT = 1024;
    private static final int CELL_SIZE = 512;
    /**
     * Generic portraits are blitted as a whole 512 by 512 texture, with no atlas offset.
     */
    private static final int GENERIC_PORTRAIT_TEXTURE_SIZE = 512;
    private static final int HEADER_HEIGHT = 34;
    /**
     * Serves as the row pitch for drawing, hit-testing and click indexing, and as the scroll step
     * for the list; row backgrounds are 3 pixels shorter, leaving a gap between rows.
     */
    private static final int ENTRY_ROW_HEIGHT = 38;
    /**
     * Order matters: a dragon's index is its bit in encounteredMask, its atlas cell, its colour
     * pair in elementColor and its position in the defeat prefix.
     */
    private static final String[] DRAGON_IDS = {
            "first_omen", "ashen_fang", "white_silence",
            "sapphire_sentinel", "copper_thunder", "black_crown"
    };

    private final Screen previous;
    /**
     * Insertion order is kept so layoutCollectionButtons places the tabs in the order they were
     * added, with the dragon tab first.
     */
    private final Map<Button, String> collectionButtons = new LinkedHashMap<>();
    private Button backButton;
    private String selectedCollection = DRAGON_COLLECTION;
    private int selectedDragonIndex;
    /**
     * Null when the selected generic collection has no entries.
     */
    private String selectedEntryId;
    /**
     * Horizontal pixel shift applied to the tabs, clamped to maxCollectionScrollOffset.
     */
    private int collectionScrollOffset;
    /**
     * Total width of all tabs plus one gap after each tab, measured in initFrameContents.
     */
    private int collectionContentWidth;
    /**
     * Vertical pixel shift of the list, shared by all collections and reset to 0 when the
     * collection changes.
     */
    private int entryScrollOffset;

    public DragonBestiaryScreen(Screen previous) {
        super(Component.translatable("screen.megadragons.bestiary.title"));
        this.previous = previous;
        // Opens on the first encountered dragon, or on index 0 if no dragon has been encountered.
        this.selectedDragonIndex = firstEncounteredDragonIndex();
    }

    @Override
    protected OwnedScreenFrame.Spec frameSpec() {
        return OwnedScreenFrame.Spec.centered(780, 390, 320, 210, HEADER_HEIGHT);
    }

    @Override
    protected int frameAccent() {
        return selectedAccent();
    }

    @Override
    protected void initFrameContents() {
        // Clearing first stops a repeated call from leaving buttons from an earlier build in the
        // map.
        collectionButtons.clear();
        int top = panelTop();
        int x = frame().content().left();
        // The running x only measures the combined tab width; each button is created at x 0 and
        // placed later by layoutCollectionButtons.
        x = addCollectionButton(x, top, DRAGON_COLLECTION, Component.translatable("screen.megadragons.bestiary.entries"));
        for (ClientBestiaryState.Collection collection : ClientBestiaryState.collections()) {
            x = addCollectionButton(x, top, collection.id(), Component.translatable(collection.titleKey()));
        }
        // The back button is anchored to the panel's right edge inside the padding, and its x
        // becomes the right limit of the tab strip.
        backButton = addRenderableWidget(Button.builder(
                Component.translatable("gui.back"),
                button -> onClose()
        ).bounds(panelRight() - frame().padding() - 66, top + 7, 66, 20).build());
        // Example: tabs 80 and 100 wide with a gap of 4 move x from left to left+84 and then
        // left+188, so the content width is 188.
        collectionContentWidth = Math.max(0, x - frame().content().left());
        // Must run after backButton is assigned, because the layout returns early while it is null
        // and uses its x as the right edge.
        layoutCollectionButtons();
        // Falls back to the dragon collection when a synced collection no longer has entries.
        if (!selectedCollection.equals(DRAGON_COLLECTION) && ClientBestiaryState.entries(selectedCollection).isEmpty()) {
            selectedCollection = DRAGON_COLLECTION;
        }
        ensureGenericSelection();
        // Clamped again because the entry count or the content height may have changed since the
        // offset was set.
        entryScrollOffset = Math.clamp(entryScrollOffset, 0, maxEntryScrollOffset());
        refreshButtons();
    }

    private int addCollectionButton(int x, int top, String collection, Component label) {
        int width = buttonWidth(label);
        Button button = addRenderableWidget(Button.builder(label, ignored -> selectCollection(collection))
                .bounds(0, top + 7, width, 20)
                .build());
        collectionButtons.put(button, collection);
        return x + width + frame().gap();
    }

    private int buttonWidth(Component label) {
        // Example: a 40-pixel label plus 16 gives 56, which is raised to the minimum of 64; a
        // 150-pixel label gives 166, which is capped at 132.
        return Math.min(132, Math.max(64, font.width(label) + 16));
    }

    private void selectCollection(String collection) {
        selectedCollection = collection;
        // The list scroll is reset, but the tab scroll is kept.
        entryScrollOffset = 0;
        ensureGenericSelection();
        refreshButtons();
    }

    @Override
    protected void renderFrameContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (selectedCollection.equals(DRAGON_COLLECTION)) {
            renderDragonEntries(graphics, mouseX, mouseY);
        } else {
            renderGenericEntries(graphics, mouseX, mouseY);
        }
    }

    @Override
    protected void renderFrameHeader(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void beforeFrameWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Clips widget drawing to the header rectangle, so a tab that is scrolled partly past the
        // edges is cut off; afterFrameWidgets removes the clip.
        graphics.enableScissor(frame().header().left(), frame().header().top(), frame().header().right(), frame().header().bottom());
    }

    @Override
    protected void afterFrameWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.disableScissor();
    }

    private void renderDragonEntries(GuiGraphics graphics, int mouseX, int mouseY) {
        int listLeft = listLeft();
        int listTop = listTop();
        int listWidth = listWidth();
        // Bit i set means the dragon at DRAGON_IDS[i] has been encountered.
        int encounteredMask = DragonBestiaryClient.encounteredMask();

        for (int index = 0; index < DRAGON_IDS.length; index++) {
            // Example: index 2 with a scroll of 38 gives listTop + 76 - 38, so the row is drawn
            // one row below the top.
            int rowTop = listTop + index * ENTRY_ROW_HEIGHT - entryScrollOffset;
            boolean encountered = (encounteredMask & (1 << index)) != 0;
            boolean selected = index == selectedDragonIndex;
            boolean hovered = insideRow(mouseX, mouseY, rowTop, listLeft, listWidth);
            drawRowBackground(graphics, rowTop, listLeft, listWidth, selected, hovered,
                    encountered ? elementColor(index) : 0xFF4A4B50);

            Component name = encountered
                    ? Component.translatable("entity.megadragons." + DRAGON_IDS[index])
                    : Component.translatable("screen.megadragons.bestiary.unknown", index + 1);
            graphics.drawString(font, name, listLeft + 11, rowTop + 7, encountered ? 0xFFF1E8D2 : 0xFF777980, false);
            Component status = encountered
                    ? Component.translatable(index < DragonBestiaryClient.defeatedCount()
                    ? "screen.megadragons.bestiary.status.defeated"
                    : "screen.megadragons.bestiary.status.alive")
                    : Component.translatable("screen.megadragons.bestiary.status.locked");
            graphics.drawString(font, status, listLeft + 11, rowTop + 21,
                    encountered ? elementColor(index) : 0xFF66686D, false);
        }

        int detailLeft = detailLeft();
        int detailRight = frame().content().right();
        int detailTop = listTop;
        boolean encountered = selectedDragonIndex >= 0
                && (encounteredMask & (1 << selectedDragonIndex)) != 0;
        Portrait portrait = portrait(detailLeft, detailTop);
        drawPortraitFrame(graphics, portrait);
        // Portraits are laid out in a 3-column grid inside the atlas.
        int sourceX = (selectedDragonIndex % 3) * CELL_SIZE;
        // Example: index 4 gives sourceX 512 and sourceY 512, the middle cell of the lower row.
        int sourceY = (selectedDragonIndex / 3) * CELL_SIZE;
        // The full 512-pixel cell is scaled down to the portrait's side length.
        graphics.blit(PORTRAITS, portrait.x(), portrait.y(), portrait.size(), portrait.size(),
                sourceX, sourceY, CELL_SIZE, CELL_SIZE, ATLAS_WIDTH, ATLAS_HEIGHT);
        if (!encountered) {
            // The dark overlay is drawn over the blitted portrait, so a locked dragon's art is
            // hidden.
            drawLockedPortrait(graphics, portrait);
        }

        int textLeft = portrait.x() + portrait.size() + 14;
        // A minimum width of 20 keeps font.split from getting a zero or negative width.
        int textWidth = Math.max(20, detailRight - textLeft);
        int textY = detailTop + 2;
        if (!encountered) {
            drawWrapped(graphics, Component.translatable("screen.megadragons.bestiary.locked_record"),
                    textLeft, textY, textWidth, 0xFF96989E);
            // This early return also skips the progress footer for a locked dragon.
            return;
        }

        graphics.drawString(font, Component.translatable("entity.megadragons." + DRAGON_IDS[selectedDragonIndex]),
                textLeft, textY, 0xFFF0D9A0, true);
        textY += 17;
        Component status = Component.translatable(selectedDragonIndex < DragonBestiaryClient.defeatedCount()
                ? "screen.megadragons.bestiary.status.defeated"
                : "screen.megadragons.bestiary.status.alive");
        graphics.drawString(font, status, textLeft, textY, elementColor(selectedDragonIndex), false);
        textY += 18;
        textY = drawWrapped(graphics, Component.translatable("screen.megadragons.bestiary.entry."
                + DRAGON_IDS[selectedDragonIndex] + ".summary"), textLeft, textY, textWidth, 0xFFC7C9CE) + 9;
        graphics.drawString(font, Component.translatable("screen.megadragons.bestiary.field_tactics"),
                textLeft, textY, 0xFFE1E1E1, true);
        textY += 13;
        drawWrapped(graphics, Component.translatable("screen.megadragons.bestiary.entry."
                + DRAGON_IDS[selectedDragonIndex] + ".tactics"), textLeft, textY, textWidth, 0xFFAEB0B6);

        // Example: a mask of 0b000111 with defeatedCount 2 reads "3/6   •   2/6 " before the
        // translated suffix.
        String progress = Integer.bitCount(encounteredMask) + "/" + DRAGON_IDS.length
                + "   •   " + DragonBestiaryClient.defeatedCount() + "/" + DRAGON_IDS.length + " ";
        graphics.drawString(font,
                Component.literal(progress).append(Component.translatable("screen.megadragons.bestiary.progress_suffix")),
                detailLeft, frame().content().bottom() - 11, 0xFF8F9299, false);
    }

    /**
     * Treats a key sent in the payload as a translation key.
     */
    private Component bestiaryText(String value) {
        return Component.translatable(value);
    }

    private void renderGenericEntries(GuiGraphics graphics, int mouseX, int mouseY) {
        // Entries are read again on every frame, so synced changes appear without rebuilding the
        // screen.
        List<BestiarySyncPayload.Entry> entries = ClientBestiaryState.entries(selectedCollection);
        int listLeft = listLeft();
        int listTop = listTop();
        int listWidth = listWidth();
        int accent = selectedAccent();

        for (int index = 0; index < entries.size(); index++) {
            BestiarySyncPayload.Entry entry = entries.get(index);
            int rowTop = listTop + index * ENTRY_ROW_HEIGHT - entryScrollOffset;
            // Selection is matched by id rather than by index, so it still holds if the entries
            // are reordered.
            boolean selected = entry.id().equals(selectedEntryId);
            boolean hovered = insideRow(mouseX, mouseY, rowTop, listLeft, listWidth);
            drawRowBackground(graphics, rowTop, listLeft, listWidth, selected, hovered,
                    entry.encountered() ? accent : 0xFF4A4B50);

            Component name = entry.encountered()
                    ? bestiaryText(entry.titleKey())
                    : Component.translatable("screen.megacore.bestiary.unknown", index + 1);
            graphics.drawString(font, name, listLeft + 11, rowTop + 7,
                    entry.encountered() ? 0xFFF1E8D2 : 0xFF777980, false);
            Component status = Component.translatable(statusKey(entry));
            graphics.drawString(font, status, listLeft + 11, rowTop + 21,
                    entry.defeatTracked() && entry.defeated()
                            ? 0xFF64C979
                            : entry.encountered() ? accent : 0xFF66686D, false);
        }

        // Returns null only when the entry list is empty, because an unknown id falls back to the
        // first entry.
        BestiarySyncPayload.Entry selected = selectedGenericEntry(entries);
        if (selected == null) {
            drawWrapped(graphics, Component.translatable("screen.megacore.bestiary.locked_record"),
                    detailLeft(), listTop, Math.max(20, frame().content().right() - detailLeft()), 0xFF96989E);
            return;
        }

        int detailLeft = detailLeft();
        int detailRight = frame().content().right();
        Portrait portrait = portrait(detailLeft, listTop);
        drawPortraitFrame(graphics, portrait);
        drawGenericPortrait(graphics, portrait, selected.portrait(), selected.icon(), !selected.encountered());

        int textLeft = portrait.x() + portrait.size() + 14;
        int textWidth = Math.max(20, detailRight - textLeft);
        int textY = listTop + 2;
        if (!selected.encountered()) {
            drawWrapped(graphics, Component.translatable("screen.megacore.bestiary.locked_record"),
                    textLeft, textY, textWidth, 0xFF96989E);
        } else {
            graphics.drawString(font, bestiaryText(selected.titleKey()),
                    textLeft, textY, 0xFFF0D9A0, true);
            textY += 17;
            // Creature entries show a rank key and all other kinds show a kind key, so
            // translations must exist for every rank and kind value received.
            graphics.drawString(font, Component.translatable(selected.kind().equals("creature")
                    ? "screen.megacore.bestiary.rank." + selected.rank()
                    : "screen.megacore.bestiary.kind." + selected.kind()), textLeft, textY, accent, true);
            textY += 14;
            graphics.drawString(font, Component.translatable(statusKey(selected)), textLeft, textY,
                    selected.defeatTracked() && selected.defeated() ? 0xFF64C979 : 0xFFE2B85A, false);
            textY += 18;
            textY = drawWrapped(graphics, bestiaryText(selected.summaryKey()),
                    textLeft, textY, textWidth, 0xFFC7C9CE) + 9;
            graphics.drawString(font, Component.translatable(selected.kind().equals("creature")
                            ? "screen.megacore.bestiary.field_tactics"
                            : "screen.megacore.bestiary.field_notes"),
                    textLeft, textY, 0xFFE1E1E1, true);
            textY += 13;
            drawWrapped(graphics, bestiaryText(selected.detailsKey()),
                    textLeft, textY, textWidth, 0xFFAEB0B6);
        }

        // Unlike the dragon view, the progress footer is drawn even when the selected entry is
        // locked.
        long found = entries.stream().filter(BestiarySyncPayload.Entry::encountered).count();
        long defeated = entries.stream().filter(entry -> entry.defeatTracked() && entry.defeated()).count();
        long defeatTracked = entries.stream().filter(BestiarySyncPayload.Entry::defeatTracked).count();
        // Arguments in order: entries found, total entries, defeated entries, and entries whose
        // defeat is tracked.
        graphics.drawString(font, Component.translatable("screen.megacore.bestiary.progress",
                        found, entries.size(), defeated, defeatTracked), detailLeft,
                frame().content().bottom() - 11, 0xFF8F9299, false);
    }

    private void drawGenericPortrait(GuiGraphics graphics, Portrait portrait, String rawPortraitId, String rawIconId, boolean locked) {
        graphics.fill(portrait.x(), portrait.y(), portrait.x() + portrait.size(),
                portrait.y() + portrait.size(), 0xFF17191D);
        // An unparsable portrait id falls back to the item icon; if there is no icon, a "?" is
        // shown when locked and a "!" when unlocked.
        ResourceLocation texture = ResourceLocation.tryParse(rawPortraitId);
        if (texture == null) {
            // Locked entries never reveal their icon.
            ItemStack icon = locked ? ItemStack.EMPTY : itemIcon(rawIconId);
            if (!icon.isEmpty()) {
                drawScaledItem(graphics, portrait, icon);
            } else {
                graphics.drawCenteredString(font, locked ? "?" : "!",
                        portrait.x() + portrait.size() / 2,
                        portrait.y() + portrait.size() / 2 - 4, locked ? 0xFF777980 : 0xFFE2B85A);
            }
            return;
        }
        graphics.blit(texture, portrait.x(), portrait.y(), portrait.size(), portrait.size(),
                0.0F, 0.0F, GENERIC_PORTRAIT_TEXTURE_SIZE, GENERIC_PORTRAIT_TEXTURE_SIZE,
                GENERIC_PORTRAIT_TEXTURE_SIZE, GENERIC_PORTRAIT_TEXTURE_SIZE);
        // Only the texture path draws the locked overlay; the icon path already hides the icon.
        if (locked) {
            drawLockedPortrait(graphics, portrait);
        }
    }

    private void drawScaledItem(GuiGraphics graphics, Portrait portrait, ItemStack stack) {
        // Example: a portrait of 120 gives 96/16 = 6; a portrait of 48 gives 1.5; anything at or
        // below 40 is held at 1.
        float scale = Math.max(1.0F, Math.min(6.0F, (portrait.size() - 24) / 16.0F));
        graphics.pose().pushPose();
        // Moves the origin to the portrait centre, and the z of 100 lifts the item above the
        // portrait fill.
        graphics.pose().translate(portrait.x() + portrait.size() / 2.0F,
                portrait.y() + portrait.size() / 2.0F, 100.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        // Items render at 16 by 16, so an offset of -8,-8 centres the item on the scaled origin.
        graphics.renderItem(stack, -8, -8);
        graphics.pose().popPose();
    }

    private static ItemStack itemIcon(String rawIconId) {
        ResourceLocation iconId = ResourceLocation.tryParse(rawIconId);
        // Checks that the id is present before calling get, so an id that is not registered yields
        // an empty stack instead of a registry fallback.
        if (iconId != null && BuiltInRegistries.ITEM.containsKey(iconId)) {
            return BuiltInRegistries.ITEM.get(iconId).getDefaultInstance();
        }
        return ItemStack.EMPTY;
    }

    /**
     * Order of checks: locked first, then defeated (only when tracked), then encountered for
     * creatures and studied for other kinds.
     */
    private static String statusKey(BestiarySyncPayload.Entry entry) {
        if (!entry.encountered()) {
            return "screen.megacore.bestiary.status.locked";
        }
        if (entry.defeatTracked() && entry.defeated()) {
            return "screen.megacore.bestiary.status.defeated";
        }
        return entry.kind().equals("creature")
                ? "screen.megacore.bestiary.status.encountered"
                : "screen.megacore.bestiary.status.studied";
    }

    private void drawPortraitFrame(GuiGraphics graphics, Portrait portrait) {
        // Fills a square 2 pixels larger on each side in the accent colour; the portrait drawn
        // over it leaves a 2-pixel border.
        graphics.fill(portrait.x() - 2, portrait.y() - 2, portrait.x() + portrait.size() + 2,
                portrait.y() + portrait.size() + 2, selectedAccent());
    }

    private void drawLockedPortrait(GuiGraphics graphics, Portrait portrait) {
        // The alpha D8 makes the overlay mostly opaque, so only faint traces of the art show
        // through.
        graphics.fill(portrait.x(), portrait.y(), portrait.x() + portrait.size(),
                portrait.y() + portrait.size(), 0xD8101114);
        graphics.drawCenteredString(font, "?", portrait.x() + portrait.size() / 2,
                portrait.y() + portrait.size() / 2 - 4, 0xFF777980);
    }

    private void drawRowBackground(GuiGraphics graphics, int rowTop, int listLeft, int listWidth,
                                   boolean selected, boolean hovered, int accent) {
        // Selected takes priority over hovered for the fill; the row is ENTRY_ROW_HEIGHT - 3 = 35
        // pixels tall.
        graphics.fill(listLeft, rowTop, listLeft + listWidth, rowTop + ENTRY_ROW_HEIGHT - 3,
                selected ? 0xFF3B3023 : hovered ? 0xFF292A2D : 0xFF1C1D20);
        // A 4-pixel stripe on the left edge shows the row's encounter accent.
        graphics.fill(listLeft, rowTop, listLeft + 4, rowTop + ENTRY_ROW_HEIGHT - 3, accent);
    }

    private int drawWrapped(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        // Each wrapped line advances 10 pixels, and the returned y lets callers stack further text
        // below.
        List<FormattedCharSequence> lines = font.split(text, width);
        for (FormattedCharSequence line : lines) {
            graphics.drawString(font, line, x, y, color, false);
            y += 10;
        }
        return y;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks inside the list column, from the list top to the content bottom, select
        // rows.
        if (button == 0 && mouseX >= listLeft() && mouseX < listLeft() + listWidth()
                && mouseY >= listTop() && mouseY < frame().content().bottom()) {
            // Example: mouseY 100, listTop 40 and scroll 38 give (60 + 38) / 38 = 2; a click in
            // the 3-pixel gap counts as the row above it.
            int index = (int) (mouseY - listTop() + entryScrollOffset) / ENTRY_ROW_HEIGHT;
            if (selectedCollection.equals(DRAGON_COLLECTION)) {
                if (index >= 0 && index < DRAGON_IDS.length) {
                    selectedDragonIndex = index;
                    // Indices past the last row fall through to the superclass.
                    return true;
                }
            } else {
                List<BestiarySyncPayload.Entry> entries = ClientBestiaryState.entries(selectedCollection);
                if (index >= 0 && index < entries.size()) {
                    selectedEntryId = entries.get(index).id();
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Horizontal-only scrolling is passed on unchanged.
        if (verticalAmount == 0.0D) return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        if (frame().header().contains(mouseX, mouseY) && maxCollectionScrollOffset() > 0) {
            // Only the sign of the wheel delta is used: each notch moves the tabs 36 pixels, and
            // scrolling up reduces the offset.
            collectionScrollOffset = Math.clamp(collectionScrollOffset
                    - (int) Math.signum(verticalAmount) * 36, 0, maxCollectionScrollOffset());
            layoutCollectionButtons();
            return true;
        }
        if (mouseX >= listLeft() && mouseX < listLeft() + listWidth()
                && mouseY >= listTop() && mouseY < frame().content().bottom()
                && maxEntryScrollOffset() > 0) {
            entryScrollOffset = Math.clamp(entryScrollOffset
                    - (int) Math.signum(verticalAmount) * ENTRY_ROW_HEIGHT, 0, maxEntryScrollOffset());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one, rather than closing straight to the game.
        minecraft.setScreen(previous);
    }

    private void refreshButtons() {
        // The current tab is disabled, which marks it as selected; all other tabs stay clickable.
        collectionButtons.forEach((button, collection) -> button.active = !collection.equals(selectedCollection));
    }

    private void layoutCollectionButtons() {
        if (backButton == null) return;
        int left = frame().header().left() + frame().padding();
        // The visible strip runs from the padded header left to one gap before the back button,
        // and is never narrower than zero.
        int right = Math.max(left, backButton.getX() - frame().gap());
        // The offset is clamped again because the strip width may have changed.
        collectionScrollOffset = Math.clamp(collectionScrollOffset, 0, maxCollectionScrollOffset());
        int x = left - collectionScrollOffset;
        for (Button button : collectionButtons.keySet()) {
            button.setX(x);
            button.setY(frame().header().top() + 7);
            // A tab stays visible if any part of it overlaps the strip; the header clip trims what
            // spills over.
            button.visible = x + button.getWidth() > left && x < right;
            x += button.getWidth() + frame().gap();
        }
    }

    private int maxCollectionScrollOffset() {
        if (backButton == null) return 0;
        int left = frame().header().left() + frame().padding();
        int right = Math.max(left, backButton.getX() - frame().gap());
        // Example: tabs 500 wide in a 300-wide strip allow a scroll of up to 200; tabs that fit
        // allow 0.
        return Math.max(0, collectionContentWidth - (right - left));
    }

    private int maxEntryScrollOffset() {
        int count = selectedCollection.equals(DRAGON_COLLECTION)
                ? DRAGON_IDS.length : ClientBestiaryState.entries(selectedCollection).size();
        // Example: six dragon rows take 228 pixels, so a content height of 200 allows a scroll of
        // up to 28.
        return Math.max(0, count * ENTRY_ROW_HEIGHT - frame().content().height());
    }

    private void ensureGenericSelection() {
        if (selectedCollection.equals(DRAGON_COLLECTION)) return;
        List<BestiarySyncPayload.Entry> entries = ClientBestiaryState.entries(selectedCollection);
        // A selection that still exists is kept; otherwise the first encountered entry is chosen,
        // then the first entry, then null.
        if (entries.stream().noneMatch(entry -> entry.id().equals(selectedEntryId))) {
            selectedEntryId = entries.stream().filter(BestiarySyncPayload.Entry::encountered).findFirst()
                    .or(() -> entries.stream().findFirst())
                    .map(BestiarySyncPayload.Entry::id)
                    .orElse(null);
        }
    }

    private BestiarySyncPayload.Entry selectedGenericEntry(List<BestiarySyncPayload.Entry> entries) {
        return entries.stream().filter(entry -> entry.id().equals(selectedEntryId)).findFirst()
                .orElseGet(() -> entries.isEmpty() ? null : entries.getFirst());
    }

    private int firstEncounteredDragonIndex() {
        int mask = DragonBestiaryClient.encounteredMask();
        for (int index = 0; index < DRAGON_IDS.length; index++) {
            // Returns the lowest set bit among the six dragon bits.
            if ((mask & (1 << index)) != 0) return index;
        }
        return 0;
    }

    private int selectedAccent() {
        if (selectedCollection.equals(DRAGON_COLLECTION)) return 0xFFE2B85A;
        // Looks up the accent of the selected synced collection, falling back to the dragon gold
        // when it is missing.
        return ClientBestiaryState.collections().stream()
                .filter(collection -> collection.id().equals(selectedCollection))
                .map(ClientBestiaryState.Collection::accentColor)
                .findFirst()
                .orElse(0xFFE2B85A);
    }

    private int elementColor(int dragonIndex) {
        // Dragons share colours in pairs: indices 0–1 use case 0, 2–3 use case 1, and 4 and above
        // use the default.
        return switch (dragonIndex / 2) {
            case 0 -> 0xFFE26A42;
            case 1 -> 0xFF69BCEB;
            default -> 0xFFC58AF4;
        };
    }

    private boolean insideRow(double mouseX, double mouseY, int rowTop, int left, int width) {
        // The hit area matches the drawn row, so the 3-pixel gap is excluded from hover.
        return mouseX >= left && mouseX < left + width
                && mouseY >= rowTop && mouseY < rowTop + ENTRY_ROW_HEIGHT - 3;
    }

    private Portrait portrait(int x, int y) {
        int availableWidth = Math.max(1, frame().content().right() - x);
        // 28 pixels are held back from the content height for the progress footer.
        int availableHeight = Math.max(1, frame().content().height() - 28);
        // Example: an available width of 400 and a height of 172 give min(200, 172) = 172; an
        // available width of 60 gives 30, which is raised to 48.
        int size = Math.min(190, Math.max(48, Math.min(availableWidth / 2, availableHeight)));
        return new Portrait(x, y, size);
    }

    private int listLeft() { return frame().content().left(); }
    private int listTop() { return frame().content().top(); }
    /**
     * The list takes a third of the content width, held between 54 and 210.
     */
    private int listWidth() { return Math.min(210, Math.max(54, frame().content().width() / 3)); }
    /**
     * The detail pane starts one frame gap to the right of the list column.
     */
    private int detailLeft() { return listLeft() + listWidth() + frame().gap(); }
    private int panelWidth() { return frame().panel().width(); }
    private int panelHeight() { return frame().panel().height(); }
    private int panelLeft() { return frame().panel().left(); }
    private int panelRight() { return panelLeft() + panelWidth(); }
    private int panelTop() { return frame().panel().top(); }
    private int panelBottom() { return panelTop() + panelHeight(); }

    /**
     * A square portrait area: its top-left corner and its side length in pixels.
     */
    private record Portrait(int x, int y, int size) {
    }
}
