/*
 * Shows an apothecary table screen that lists every batch recipe as a card, with a Brew button
 * that sends BrewApothecaryPayload for that recipe. The water level, clamped to 0 to 8, comes from
 * the server and is updated in place by updateWater. Ingredient counts are read each time from the
 * local player's inventory. Buttons are rebuilt in recipe order, positioned by layoutButtons
 * whenever the scroll offset changes, and refreshed every tick. The screen closes itself once the
 * player is more than 8 blocks away or the block is no longer an apothecary table.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.alchemy.ApothecaryTableBlock;
import com.elneren.megacore.network.BrewApothecaryPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ApothecaryScreen extends SharpInWorldScreen {
    /**
     * Card, row and scroll sizes in pixels; renderRecipe, layoutButtons and contentHeight all
     * depend on CARD_HEIGHT, so these three must stay in step.
     */
    private static final int CARD_HEIGHT = 52;
    private static final int WATER_ROW_HEIGHT = 18;
    private static final int SCROLL_STEP = 34;
    private static final int PANEL_EDGE = 0xFF7A4C2A; // #7A4C2A
    private static final int CARD = 0xE9221812;
    private static final int CARD_READY = 0xE92D2417;
    private static final int TEXT = 0xFFEAD9B8; // #EAD9B8
    private static final int MUTED = 0xFFB59C79; // #B59C79
    private static final int GREEN = 0xFF78B66B; // #78B66B
    private static final int RED = 0xFFD46A5C; // #D46A5C
    private static final int WATER = 0xFF4F9EC7; // #4F9EC7

    private final BlockPos pos;
    private final List<Button> brewButtons = new ArrayList<>();
    private int water;
    /**
     * Pixel distance the content is scrolled up, kept within 0 to maxScrollOffset().
     */
    private int scrollOffset;

    public ApothecaryScreen(BlockPos pos, int water) {
        super(Component.translatable("screen.megacore.apothecary.title"));
        this.pos = pos.immutable();
        // Water is clamped to 0 to 8 here and again in updateWater, so the bar fraction water/8
        // never leaves 0 to 1.
        this.water = Math.max(0, Math.min(8, water));
    }

    public boolean isFor(BlockPos other) {
        return pos.equals(other);
    }

    public void updateWater(int water) {
        this.water = Math.max(0, Math.min(8, water));
        refreshButtons();
    }

    @Override
    protected OwnedScreenFrame.Spec frameSpec() {
        return OwnedScreenFrame.Spec.centered(380, 258, 260, 190, 38);
    }

    @Override
    protected int frameAccent() {
        return PANEL_EDGE;
    }

    @Override
    protected void initFrameContents() {
        // Buttons are rebuilt on every init, one for each recipe in the same order, so
        // brewButtons.get(i) always belongs to recipes.get(i).
        brewButtons.clear();
        List<ApothecaryTableBlock.BatchRecipe> recipes = ApothecaryTableBlock.recipes();
        for (int index = 0; index < recipes.size(); index++) {
            ApothecaryTableBlock.BatchRecipe recipe = recipes.get(index);
            // The bounds are placeholders that layoutButtons replaces; the lambda captures pos and
            // the recipe id to send to the server when pressed.
            Button button = Button.builder(Component.translatable("screen.megacore.apothecary.brew"), pressed -> PacketDistributor.sendToServer(new BrewApothecaryPayload(pos, recipe.id()))).bounds(0, 0, 74, 20).build();
            brewButtons.add(addRenderableWidget(button));
        }
        // Re-clamping after a resize keeps an earlier offset from pointing past the end of content
        // that is now shorter.
        scrollOffset = Math.clamp(scrollOffset, 0, maxScrollOffset());
        layoutButtons();
        refreshButtons();
    }

    private void refreshButtons() {
        List<ApothecaryTableBlock.BatchRecipe> recipes = ApothecaryTableBlock.recipes();
        // Guarding both sizes avoids an index error if the recipe list no longer matches the
        // number of buttons.
        for (int i = 0; i < brewButtons.size() && i < recipes.size(); i++) {
            ApothecaryTableBlock.BatchRecipe recipe = recipes.get(i);
            Button button = brewButtons.get(i);
            button.active = canBrew(recipe);
            button.setMessage(brewButtonMessage(recipe));
        }
    }

    @Override
    public void tick() {
        super.tick();
        // The squared distance to the block centre is compared with 64, so the screen closes
        // beyond 8 blocks. It also closes when the world or player is gone, or when the block has
        // changed.
        if (minecraft == null || minecraft.player == null || minecraft.level == null || minecraft.player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > 64.0D || !(minecraft.level.getBlockState(pos).getBlock() instanceof ApothecaryTableBlock)) {
            onClose();
            return;
        }
        // Refreshing every tick keeps the button state and labels current as the inventory or
        // water level changes.
        refreshButtons();
    }

    @Override
    protected void renderFrameContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        OwnedScreenFrame.Rect content = frame().content();
        int left = content.left();
        // All drawing is shifted up by scrollOffset, and the frame is expected to clip anything
        // outside the content area.
        int top = content.top() - scrollOffset;
        graphics.drawCenteredString(font, Component.translatable("screen.megacore.apothecary.subtitle"), (content.left() + content.right()) / 2, top, MUTED);

        int waterLeft = left;
        int waterTop = top + WATER_ROW_HEIGHT;
        graphics.drawString(font, Component.translatable("screen.megacore.apothecary.water", water, 8), waterLeft, waterTop, water == 0 ? RED : WATER, false);
        // The bar starts 112 pixels in but at least 58 pixels before the right edge. With content
        // 300 wide, barLeft is left+112 and barWidth is 188.
        int barLeft = Math.min(content.right() - 58, waterLeft + 112);
        int barWidth = Math.max(40, content.right() - barLeft);
        graphics.fill(barLeft, waterTop + 1, barLeft + barWidth, waterTop + 9, 0xFF211B17);
        // The inner fill is (barWidth-2)*water/8 wide; a 60-pixel bar at 4 water fills 29 pixels.
        graphics.fill(barLeft + 1, waterTop + 2, barLeft + 1 + (barWidth - 2) * water / 8, waterTop + 8, WATER);

        List<ApothecaryTableBlock.BatchRecipe> recipes = ApothecaryTableBlock.recipes();
        // The 36-pixel header plus the gap must match the offsets in layoutButtons and
        // contentHeight, so buttons line up with their cards.
        int recipesTop = top + 36 + frame().gap();
        for (int index = 0; index < recipes.size(); index++) {
            renderRecipe(graphics, recipes.get(index), index, left, recipesTop, mouseX, mouseY);
        }
    }

    @Override
    protected void renderFrameOverlay(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderFrameScrollbar(graphics, contentHeight(), scrollOffset);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (verticalAmount != 0.0D && frame().content().contains(mouseX, mouseY) && maxScrollOffset() > 0) {
            // Only the sign of the wheel delta is used, so each notch moves 34 pixels; scrolling
            // up gives a positive amount, which lowers the offset.
            scrollOffset = Math.clamp(scrollOffset - (int) Math.signum(verticalAmount) * SCROLL_STEP, 0, maxScrollOffset());
            layoutButtons();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void renderRecipe(GuiGraphics graphics, ApothecaryTableBlock.BatchRecipe recipe, int index, int left, int top, int mouseX, int mouseY) {
        // Each card is CARD_HEIGHT plus one frame gap below the previous card.
        int y = top + index * (CARD_HEIGHT + frame().gap());
        int right = frame().content().right();
        graphics.fill(left, y, right, y + CARD_HEIGHT, canBrew(recipe) ? CARD_READY : CARD);
        ItemStack output = new ItemStack(recipe.output().get(), recipe.outputCount());
        graphics.renderItem(output, left + 7, y + 8);
        graphics.renderItemDecorations(font, output, left + 7, y + 8);
        graphics.drawString(font, output.getHoverName(), left + 29, y + 7, TEXT, false);
        // Every recipe output is a HealingFlaskItem. The healing value is rounded for display.
        graphics.drawString(font, Component.translatable("screen.megacore.apothecary.effect", Math.round(recipe.output().get().healing()), recipe.water()), left + 29, y + 19, water >= recipe.water() ? WATER : RED, false);
        int ingredientX = left + 29;
        int ingredientY = y + 32;
        for (ApothecaryTableBlock.Ingredient ingredient : recipe.ingredients()) {
            ingredientX = renderIngredient(graphics, new ItemStack(ingredient.item().get()), ingredient.count(), ingredientX, ingredientY, mouseX, mouseY);
        }
        // The tooltip hit box is the 16x16 area of the output icon.
        if (mouseX >= left + 7 && mouseX < left + 23 && mouseY >= y + 8 && mouseY < y + 24) {
            graphics.renderTooltip(font, output, mouseX, mouseY);
        }
    }

    private int renderIngredient(GuiGraphics graphics, ItemStack stack, int required, int x, int y, int mouseX, int mouseY) {
        graphics.renderItem(stack, x, y - 4);
        int held = count(stack.getItem());
        Component count = Component.literal(held + "/" + required);
        graphics.drawString(font, count, x + 17, y, held >= required ? GREEN : RED, false);
        if (mouseX >= x && mouseX < x + 16 && mouseY >= y - 4 && mouseY < y + 12) {
            graphics.renderTooltip(font, stack, mouseX, mouseY);
        }
        // Returns the x position for the next ingredient. A count text 20 wide at x=100 puts the
        // next ingredient at 100+17+20+9=146.
        return x + 17 + font.width(count) + 9;
    }

    private void layoutButtons() {
        OwnedScreenFrame.Rect content = frame().content();
        int recipesTop = content.top() - scrollOffset + 36 + frame().gap();
        for (int index = 0; index < brewButtons.size(); index++) {
            Button button = brewButtons.get(index);
            // The 6-pixel offset sets the button inside its card, so it follows the card's
            // scrolled y.
            int y = recipesTop + index * (CARD_HEIGHT + frame().gap()) + 6;
            // The button is a third of the content width, kept between 42 and 74: 150 gives 50,
            // 300 gives 74, and 90 gives 42.
            int buttonWidth = Math.min(74, Math.max(42, content.width() / 3));
            button.setX(content.right() - buttonWidth - 5);
            button.setY(y);
            button.setWidth(buttonWidth);
            // A button is hidden once it is wholly above or below the content area, so clicks
            // cannot land on a button that has scrolled out of view.
            button.visible = y + button.getHeight() > content.top() && y < content.bottom();
        }
    }

    private int contentHeight() {
        int recipes = ApothecaryTableBlock.recipes().size();
        // With 3 recipes and a gap of 4, the recipes take 3*52+2*4=164 and the total is
        // 36+4+164=204.
        int recipeHeight = recipes == 0 ? 0 : recipes * CARD_HEIGHT + (recipes - 1) * frame().gap();
        return 36 + frame().gap() + recipeHeight;
    }

    private int maxScrollOffset() {
        // Stays at zero when everything fits, which is what turns scrolling off in mouseScrolled.
        return Math.max(0, contentHeight() - frame().content().height());
    }

    private boolean canBrew(ApothecaryTableBlock.BatchRecipe recipe) {
        return water >= recipe.water() && hasIngredients(recipe);
    }

    private boolean hasIngredients(ApothecaryTableBlock.BatchRecipe recipe) {
        return recipe.hasIngredients(this::count);
    }

    private Component brewButtonMessage(ApothecaryTableBlock.BatchRecipe recipe) {
        // The water shortage is checked first, so it is the message shown when both water and
        // ingredients are short.
        if (water < recipe.water()) {
            return Component.translatable("screen.megacore.apothecary.blocked.water");
        }
        if (!hasIngredients(recipe)) {
            return Component.translatable("screen.megacore.apothecary.blocked.ingredients");
        }
        return Component.translatable("screen.megacore.apothecary.brew");
    }

    /**
     * Adds up matching stacks in every slot the inventory reports, and returns 0 with no player,
     * which makes every recipe show as short.
     */
    private int count(Item item) {
        if (minecraft == null || minecraft.player == null) {
            return 0;
        }
        int found = 0;
        for (int slot = 0; slot < minecraft.player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = minecraft.player.getInventory().getItem(slot);
            if (stack.is(item)) {
                found += stack.getCount();
            }
        }
        return found;
    }
}
