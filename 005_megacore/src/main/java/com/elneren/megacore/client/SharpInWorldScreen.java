/*
 * Base for framed prompt screens that leave the game running while open. init resolves the frame
 * layout from the screen size, the subclass's frameSpec and its content measurement, and then lets
 * the subclass build its widgets. render draws the frame chrome, then the header, content and
 * overlay hooks, each clipped to its own rectangle, and finally the widgets between two hooks.
 * frame() resolves the layout on first use if it is read before init has run.
 */
package com.elneren.megacore.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Framed screen for world prompts that does not pause the game. */
public abstract class SharpInWorldScreen extends Screen {
    /**
     * Cached layout, rebuilt on every init so that it follows the current screen size.
     */
    private OwnedScreenFrame.Layout frame;

    protected SharpInWorldScreen(Component title) { super(title); }

    protected abstract OwnedScreenFrame.Spec frameSpec();
    protected abstract void renderFrameContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    @Override protected final void init() {
        // The frame is resolved before initFrameContents, so subclasses can place widgets from
        // frame() positions.
        frame = resolveFrame();
        initFrameContents();
    }

    private OwnedScreenFrame.Layout resolveFrame() {
        return OwnedScreenFrame.layoutFittedToContent(width, height, frameSpec(), this::measureFrameContent);
    }

    /**
     * Called with a candidate layout while the frame is fitted; the default reports a fixed
     * height. Override it to size the frame to the content.
     */
    protected OwnedScreenFrame.ContentFit measureFrameContent(OwnedScreenFrame.Layout candidate) {
        return OwnedScreenFrame.ContentFit.fixedHeight();
    }

    protected void initFrameContents() { }

    @Override
    public final void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        OwnedScreenFrame.Layout current = frame();
        OwnedScreenFrame.renderChrome(graphics, width, height, current, frameAccent());

        graphics.enableScissor(current.header().left(), current.header().top(),
                current.header().right(), current.header().bottom());
        renderFrameHeader(graphics, mouseX, mouseY, partialTick);
        graphics.disableScissor();

        OwnedScreenFrame.Rect content = current.content();
        // Content drawing is skipped when the content area has no width or height.
        if (content.width() > 0 && content.height() > 0) {
            graphics.enableScissor(content.left(), content.top(), content.right(), content.bottom());
            renderFrameContents(graphics, mouseX, mouseY, partialTick);
            graphics.disableScissor();
        }

        // The overlay hook is clipped to the whole panel, not just the content, so it can draw
        // over the header too.
        graphics.enableScissor(current.panel().left(), current.panel().top(),
                current.panel().right(), current.panel().bottom());
        renderFrameOverlay(graphics, mouseX, mouseY, partialTick);
        graphics.disableScissor();

        beforeFrameWidgets(graphics, mouseX, mouseY, partialTick);
        // super.render draws the widgets, which is why the two hooks around it run before and
        // after them.
        super.render(graphics, mouseX, mouseY, partialTick);
        afterFrameWidgets(graphics, mouseX, mouseY, partialTick);
    }

    protected void renderFrameHeader(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Component frameTitle = frameTitle();
        // A title that renders as an empty string draws nothing.
        if (frameTitle.getString().isEmpty()) return;
        OwnedScreenFrame.Layout current = frame();
        // Centres the text vertically; a 20-pixel header with 9-pixel text gives an offset of 5,
        // and a header shorter than the text gives 0.
        int y = current.header().top() + Math.max(0, (current.header().height() - font.lineHeight) / 2);
        graphics.drawString(font, frameTitle, current.header().left() + current.padding(), y, 0xFFF0D9A0, true);
    }

    protected void renderFrameOverlay(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }
    protected void beforeFrameWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }
    protected void afterFrameWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }
    protected Component frameTitle() { return title; }
    protected int frameAccent() { return 0xFFD6A84B; }
    protected final OwnedScreenFrame.Layout frame() { if (frame == null) frame = resolveFrame(); return frame; }

    protected final void renderFrameScrollbar(GuiGraphics graphics, int contentHeight, int scrollOffset) {
        OwnedScreenFrame.renderScrollbar(graphics, frame().content(), contentHeight, scrollOffset, frameAccent());
    }

    /**
     * The screen draws no backdrop of its own here; anything behind the frame comes from
     * renderChrome and the subclass hooks.
     */
    @Override public final void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }
    /**
     * Returning false keeps the game ticking while the prompt is open.
     */
    @Override public final boolean isPauseScreen() { return false; }
}
